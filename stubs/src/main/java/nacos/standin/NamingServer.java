/*
 * Answers the naming HTTP API from in-memory maps. handle merges the query and form-body
 * parameters, routes each call by method and path under one lock, and sends every reply as UTF-8
 * with a JSON content type. A background task that runs once a second drops ephemeral instances
 * whose last beat is older than the expiry time. Unlike a real Nacos server, it keeps nothing
 * across restarts, runs as a single node with no cluster sync, and listens only on the loopback
 * address.
 */
package nacos.standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a Nacos naming server: a small in-memory server for the HTTP calls that
 * nacos-client 1.4.2 makes (instance register, deregister and beat, instance list, service
 * create, update and query, paged service list, service name search and the health call).
 * Instances that stop beating expire; there is no UDP push, so clients see changes by polling.
 * Start it with: java nacos.standin.NamingServer (port from -Dnacos.port, default 8848).
 */
public class NamingServer {

	static final String BASE = "/nacos/v1/ns";

	static final String DEFAULT_GROUP = "DEFAULT_GROUP";

	static final long BEAT_INTERVAL_MILLIS = 5000;

	static final long EXPIRE_MILLIS = 15000;

	static final long CACHE_MILLIS = 1000;

	private static final Gson GSON = new Gson();

	private static final Type STRING_MAP = new TypeToken<Map<String, String>>() {
	}.getType();

	/** namespace, then group@@name, then the service record */
	private final Map<String, Map<String, ServiceRecord>> namespaces = new TreeMap<>();

	private final HttpServer server;

	private final ScheduledExecutorService expirer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "naming-standin-expirer");
		thread.setDaemon(true);
		return thread;
	});

	public NamingServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext(BASE, this::handle);
	}

	public static void main(String[] args) throws IOException {
		NamingServer namingServer = new NamingServer(Integer.getInteger("nacos.port", 8848));
		namingServer.start();
		System.out.println("Nacos naming stand-in listening on 127.0.0.1:" + namingServer.getPort());
	}

	public void start() {
		server.start();
		expirer.scheduleWithFixedDelay(this::expire, 1, 1, TimeUnit.SECONDS);
	}

	public void stop() {
		expirer.shutdownNow();
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
			params.putAll(parseForm(readBody(exchange.getRequestBody())));
			String path = exchange.getRequestURI().getPath().substring(BASE.length());
			String method = exchange.getRequestMethod();
			Reply reply;
			synchronized (this) {
				reply = route(method, path, params);
			}
			send(exchange, reply.status, reply.body);
		} catch (RuntimeException e) {
			send(exchange, 500, "server error: " + e);
		}
	}

	private Reply route(String method, String path, Map<String, String> params) {
		switch (method + " " + path) {
			case "POST /instance":
				return registerInstance(params);
			case "DELETE /instance":
				return deregisterInstance(params);
			case "PUT /instance/beat":
				return beat(params);
			case "GET /instance/list":
				return listInstances(params);
			case "POST /service":
				return createService(params);
			case "PUT /service":
				return updateService(params);
			case "GET /service":
				return queryService(params);
			case "GET /service/list":
				return listServices(params);
			case "GET /service/names":
				return searchServiceNames(params);
			case "GET /operator/metrics":
				return new Reply(200, "{\"status\":\"UP\"}");
			default:
				return new Reply(404, "no such API: " + method + " " + path);
		}
	}

	private Reply registerInstance(Map<String, String> params) {
		ServiceRecord service = serviceOf(params, true);
		InstanceRecord instance = new InstanceRecord();
		instance.ip = params.get("ip");
		instance.port = Integer.parseInt(params.get("port"));
		instance.weight = Double.parseDouble(params.getOrDefault("weight", "1.0"));
		instance.enabled = Boolean.parseBoolean(params.getOrDefault("enable", "true"));
		instance.healthy = Boolean.parseBoolean(params.getOrDefault("healthy", "true"));
		instance.ephemeral = Boolean.parseBoolean(params.getOrDefault("ephemeral", "true"));
		instance.clusterName = params.getOrDefault("clusterName", "DEFAULT");
		instance.metadata = metadataOf(params);
		instance.lastBeat = System.currentTimeMillis();
		service.instances.put(addressOf(params), instance);
		return new Reply(200, "ok");
	}

	private Reply deregisterInstance(Map<String, String> params) {
		ServiceRecord service = serviceOf(params, false);
		if (service != null) {
			service.instances.remove(addressOf(params));
		}
		return new Reply(200, "ok");
	}

	private Reply beat(Map<String, String> params) {
		ServiceRecord service = serviceOf(params, false);
		InstanceRecord instance = service == null ? null : service.instances.get(addressOf(params));
		JsonObject result = new JsonObject();
		result.addProperty("clientBeatInterval", BEAT_INTERVAL_MILLIS);
		result.addProperty("lightBeatEnabled", true);
		if (instance == null) {
			// the client registers the instance again on this code
			result.addProperty("code", 20404);
		} else {
			instance.lastBeat = System.currentTimeMillis();
			result.addProperty("code", 10200);
		}
		return new Reply(200, result.toString());
	}

	private Reply listInstances(Map<String, String> params) {
		ServiceRecord service = serviceOf(params, false);
		String clusters = params.getOrDefault("clusters", "");
		List<String> clusterList = clusters.isEmpty() ? new ArrayList<>() : Arrays.asList(clusters.split(","));
		boolean healthyOnly = Boolean.parseBoolean(params.get("healthyOnly"));
		List<Map<String, Object>> hosts = new ArrayList<>();
		if (service != null) {
			for (InstanceRecord instance : service.instances.values()) {
				if ((clusterList.isEmpty() || clusterList.contains(instance.clusterName))
						&& (!healthyOnly || instance.healthy)) {
					hosts.add(instance.toJson(service));
				}
			}
		}
		Map<String, Object> serviceInfo = new LinkedHashMap<>();
		serviceInfo.put("name", groupedName(params));
		serviceInfo.put("groupName", groupOf(params));
		serviceInfo.put("clusters", clusters);
		serviceInfo.put("cacheMillis", CACHE_MILLIS);
		serviceInfo.put("hosts", hosts);
		serviceInfo.put("lastRefTime", System.currentTimeMillis());
		serviceInfo.put("checksum", Integer.toHexString(hosts.toString().hashCode()));
		serviceInfo.put("allIPs", false);
		serviceInfo.put("reachProtectionThreshold", false);
		return new Reply(200, GSON.toJson(serviceInfo));
	}

	private Reply createService(Map<String, String> params) {
		if (serviceOf(params, false) != null) {
			return new Reply(400, "specified service already exists, serviceName : " + groupedName(params));
		}
		ServiceRecord service = serviceOf(params, true);
		service.protectThreshold = Float.parseFloat(params.getOrDefault("protectThreshold", "0"));
		service.metadata = metadataOf(params);
		return new Reply(200, "ok");
	}

	private Reply updateService(Map<String, String> params) {
		ServiceRecord service = serviceOf(params, false);
		if (service == null) {
			return new Reply(404, "service not found: " + groupedName(params));
		}
		service.protectThreshold = Float.parseFloat(params.getOrDefault("protectThreshold", "0"));
		service.metadata = metadataOf(params);
		return new Reply(200, "ok");
	}

	private Reply queryService(Map<String, String> params) {
		ServiceRecord service = serviceOf(params, false);
		if (service == null) {
			return new Reply(404, "service not found: " + groupedName(params));
		}
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("name", service.name);
		result.put("groupName", service.group);
		result.put("protectThreshold", service.protectThreshold);
		result.put("metadata", service.metadata);
		return new Reply(200, GSON.toJson(result));
	}

	private Reply listServices(Map<String, String> params) {
		String group = groupOf(params);
		List<String> names = new ArrayList<>();
		for (ServiceRecord service : namespace(params).values()) {
			if (service.group.equals(group)) {
				names.add(service.name);
			}
		}
		int pageNo = Math.max(1, Integer.parseInt(params.getOrDefault("pageNo", "1")));
		int pageSize = Math.max(1, Integer.parseInt(params.getOrDefault("pageSize", "10")));
		int from = Math.min(names.size(), (pageNo - 1) * pageSize);
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("count", names.size());
		result.put("doms", names.subList(from, Math.min(names.size(), from + pageSize)));
		return new Reply(200, GSON.toJson(result));
	}

	private Reply searchServiceNames(Map<String, String> params) {
		String namespaceId = params.getOrDefault("namespaceId", "");
		String group = params.getOrDefault("groupName", "");
		String expr = params.getOrDefault("expr", "");
		Map<String, List<String>> services = new TreeMap<>();
		int count = 0;
		for (Map.Entry<String, Map<String, ServiceRecord>> namespace : namespaces.entrySet()) {
			if (!namespaceId.isEmpty() && !namespaceId.equals(namespace.getKey())) {
				continue;
			}
			for (ServiceRecord service : namespace.getValue().values()) {
				if ((group.isEmpty() || group.equals(service.group)) && service.name.contains(expr)) {
					services.computeIfAbsent(namespace.getKey(), key -> new ArrayList<>()).add(service.groupedName());
					count++;
				}
			}
		}
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("count", count);
		result.put("services", services);
		return new Reply(200, GSON.toJson(result));
	}

	private void expire() {
		long deadline = System.currentTimeMillis() - EXPIRE_MILLIS;
		synchronized (this) {
			for (Map<String, ServiceRecord> services : namespaces.values()) {
				for (ServiceRecord service : services.values()) {
					service.instances.values().removeIf(instance -> instance.ephemeral && instance.lastBeat < deadline);
				}
			}
		}
	}

	private Map<String, ServiceRecord> namespace(Map<String, String> params) {
		String namespaceId = params.get("namespaceId");
		return namespaces.computeIfAbsent(namespaceId == null || namespaceId.isEmpty() ? "public" : namespaceId,
				key -> new TreeMap<>());
	}

	private ServiceRecord serviceOf(Map<String, String> params, boolean create) {
		Map<String, ServiceRecord> services = namespace(params);
		String key = groupedName(params);
		ServiceRecord service = services.get(key);
		if (service == null && create) {
			service = new ServiceRecord();
			service.group = groupOf(params);
			service.name = key.substring(service.group.length() + 2);
			services.put(key, service);
		}
		return service;
	}

	/** the service name as group@@name, whether the client sent it grouped or not */
	private static String groupedName(Map<String, String> params) {
		String serviceName = params.getOrDefault("serviceName", "");
		return serviceName.contains("@@") ? serviceName : groupOf(params) + "@@" + serviceName;
	}

	private static String groupOf(Map<String, String> params) {
		String serviceName = params.getOrDefault("serviceName", "");
		if (serviceName.contains("@@")) {
			return serviceName.substring(0, serviceName.indexOf("@@"));
		}
		String group = params.get("groupName");
		return group == null || group.isEmpty() ? DEFAULT_GROUP : group;
	}

	private static String addressOf(Map<String, String> params) {
		return params.get("ip") + ":" + params.get("port");
	}

	private static Map<String, String> metadataOf(Map<String, String> params) {
		String metadata = params.get("metadata");
		Map<String, String> parsed = metadata == null || metadata.isEmpty() ? null : GSON.fromJson(metadata, STRING_MAP);
		return parsed == null ? new HashMap<>() : parsed;
	}

	private static Map<String, String> parseForm(String form) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<>();
		if (form == null || form.isEmpty()) {
			return params;
		}
		for (String pair : form.split("&")) {
			int split = pair.indexOf('=');
			String name = split < 0 ? pair : pair.substring(0, split);
			String value = split < 0 ? "" : pair.substring(split + 1);
			params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return params;
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, read);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static class Reply {
		final int status;

		final String body;

		Reply(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	private static class ServiceRecord {
		String group;

		String name;

		float protectThreshold;

		Map<String, String> metadata = new HashMap<>();

		final Map<String, InstanceRecord> instances = new TreeMap<>();

		String groupedName() {
			return group + "@@" + name;
		}
	}

	private static class InstanceRecord {
		String ip;

		int port;

		double weight;

		boolean enabled;

		boolean healthy;

		boolean ephemeral;

		String clusterName;

		Map<String, String> metadata;

		long lastBeat;

		Map<String, Object> toJson(ServiceRecord service) {
			Map<String, Object> json = new LinkedHashMap<>();
			json.put("instanceId", ip + "#" + port + "#" + clusterName + "#" + service.groupedName());
			json.put("ip", ip);
			json.put("port", port);
			json.put("weight", weight);
			json.put("healthy", healthy);
			json.put("enabled", enabled);
			json.put("ephemeral", ephemeral);
			json.put("clusterName", clusterName);
			json.put("serviceName", service.groupedName());
			json.put("metadata", metadata);
			return json;
		}
	}
}
