/*
 * Exercises the HTTP route planners end to end: local HttpServer instances that reply with their
 * version string are registered in the naming registry with version metadata, a Spring context is
 * started against them, and each check asks a planner for the target host of a GET built from a
 * service name, a path and header pairs. Routing is checked by tenant route key or token, by
 * versioned path patterns, by EAI names and callbacks, by round robin, by scheme and by the
 * per-thread load-balance flag. Servers, ports and context are static and shared across tests, so
 * instances added inside one test stay registered for the later ones.
 */
package com.drarenor.loadbalance;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.drarenor.http.context.DWLoadBalanceUtils;
import com.drarenor.loadbalance.client.DWHttpLoadbalanceRoute;
import com.drarenor.loadbalance.client.httpclient.DWAttemptHttpLoadbalanceRoute;
import com.drarenor.loadbalance.client.httpclient.DWDefaultHttpLoadbalanceRoute;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.drarenor.loadbalance.util.DWInstanceUtils;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

class RoutingTest extends NacosTestSupport {

    /**
     * Every server started by register, kept so stop can shut each one down after the context
     * closes.
     */
    static final List<HttpServer> SERVERS = new ArrayList<>();

    static ConfigurableApplicationContext context;

    /**
     * The planner bean taken from the context; tests that need the older or the attempt planner
     * build and autowire their own.
     */
    static DWDefaultHttpLoadbalanceRoute planner;

    /**
     * Port of the demo instance tagged default, expected whenever no version applies to a request.
     */
    static int defaultPort;

    /**
     * Port of the demo instance tagged v2, the only demo instance with versioned path patterns and
     * EAI entries.
     */
    static int v2Port;

    @BeforeAll
    static void registerInstancesAndStart() throws Exception {
        // Instances are registered before the context starts, so the registry already lists them
        // when the beans come up.
        defaultPort = register("demo", "default", null);
        v2Port = register("demo", "v2", "/hello/**");
        // Two rr instances with the same version give the round-robin test a pair to alternate
        // between.
        register("rr", "default", null);
        register("rr", "default", null);
        // The properties name the app and the token file that the token-based routing below
        // depends on.
        context = start("appId=router", "iam.token.file=example/iam-tokens.properties");
        planner = context.getBean("dwDefaultHttpLoadbalanceRoute", DWDefaultHttpLoadbalanceRoute.class);
    }

    @AfterAll
    static void stop() {
        context.close();
        SERVERS.forEach(server -> server.stop(0));
    }

    /** an instance answering its version, registered (not ephemeral) in the stand-in */
    static int register(String service, String version, String versionPath) throws Exception {
        // Port 0 lets the operating system pick a free port, which is read back below for the
        // registration and the return value.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 200 with the version as the body, so a client can tell which instance
        // served it.
        server.createContext("/", exchange -> {
            byte[] body = version.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        SERVERS.add(server);
        Map<String, String> metadata = new HashMap<>();
        metadata.put("version", version);
        metadata.put("eai.restfulPath", "/eai/rest/**");
        // Only a versioned instance gets the numbered dw-version-info keys: one path pattern, then
        // an EAI name and a callback name, each after an EAI| prefix.
        if (versionPath != null) {
            metadata.put("dw-version-info.0.path", versionPath);
            metadata.put("dw-version-info.1.path", "EAI|orderSync");
            metadata.put("dw-version-info.2.path", "EAI|cb-1");
        }
        addInstance(service, server.getAddress().getPort(), new Gson().toJson(metadata));
        return server.getAddress().getPort();
    }

    /** an instance of the service at the port, registered (not ephemeral) with the metadata JSON */
    static void addInstance(String service, int port, String metadata) throws Exception {
        // The service name carries the DEFAULT_GROUP@@ prefix, and the metadata JSON is
        // URL-encoded so its braces and quotes survive the query string.
        nacos("POST", "/instance?serviceName=DEFAULT_GROUP@@" + service + "&ip=127.0.0.1&ephemeral=false&port="
                + port + "&metadata=" + URLEncoder.encode(metadata, "UTF-8"));
    }

    /**
     * Routes with a fresh context and keeps only the port of the chosen host.
     */
    static int routedPort(HttpRoutePlanner routePlanner, String service, String path, String... headers) throws HttpException {
        return route(routePlanner, service, path, new BasicHttpContext(), headers).getPort();
    }

    /**
     * headers must hold an even count of entries, read as name, value pairs.
     */
    static HttpHost route(HttpRoutePlanner routePlanner, String service, String path, HttpContext httpContext, String... headers) throws HttpException {
        HttpGet request = new HttpGet("http://" + service + path);
        for (int i = 0; i < headers.length; i += 2) {
            request.addHeader(headers[i], headers[i + 1]);
        }
        // The planner gets the bare service name as the target host and may replace it with the
        // address of a registered instance.
        return routePlanner.determineRoute(new HttpHost(service), request, httpContext).getTargetHost();
    }

    @Test
    void anHttpClientOnThePlannerReachesTheInstanceOfTheTenantsVersion() throws Exception {
        // The planner is plugged into a real client, so each request reaches the server it picks
        // and the body names that server's version.
        try (CloseableHttpClient client = HttpClients.custom().setRoutePlanner(planner).build()) {
            HttpGet byRouteKey = new HttpGet("http://demo/hello/version");
            byRouteKey.addHeader("routerKey", "tenant-v2");
            HttpGet byToken = new HttpGet("http://demo/hello/version");
            byToken.addHeader("token", "token-v2");
            assertThat(EntityUtils.toString(client.execute(byRouteKey).getEntity())).isEqualTo("v2");
            assertThat(EntityUtils.toString(client.execute(byToken).getEntity())).isEqualTo("v2");
            // With neither a route key nor a token the request lands on the default instance.
            assertThat(EntityUtils.toString(client.execute(new HttpGet("http://demo/hello/version")).getEntity())).isEqualTo("default");
        }
    }

    @Test
    void theRouteKeyWinsOverTheTokenAndTheOlderPlannerReadsItsTokenHeaders() throws Exception {
        // The header name Routerkey differs only in case and is still read as the route key;
        // tenant-other wins over token-v2 and ends on the default instance.
        assertThat(routedPort(planner, "demo", "/hello/version", "Routerkey", "tenant-other", "token", "token-v2")).isEqualTo(defaultPort);
        // A blank route key is passed over, so the token decides and picks v2.
        assertThat(routedPort(planner, "demo", "/hello/version", "routerKey", " ", "token", "token-v2")).isEqualTo(v2Port);
        // The older planner is built by hand and then autowired so its injected fields are filled
        // as a bean's would be.
        DWHttpLoadbalanceRoute older = new DWHttpLoadbalanceRoute(context.getBean(DWLoadBalancerClientFactory.class));
        context.getAutowireCapableBeanFactory().autowireBean(older);
        // This planner reads the token from the digi-middleware-auth-user header.
        assertThat(routedPort(older, "demo", "/hello/version", "digi-middleware-auth-user", "token-v2")).isEqualTo(v2Port);
    }

    @Test
    void aPathTheVersionDoesNotCoverFallsBackToEveryInstanceWithoutAPatternForIt() throws Exception {
        Set<Integer> ports = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            ports.add(routedPort(planner, "demo", "/other", "routerKey", "tenant-v2"));
        }
        assertThat(ports).containsExactlyInAnyOrder(defaultPort, v2Port);
    }

    @Test
    void eaiRequestsAndCallbacksAreMatchedByTheirNames() throws Exception {
        // The name orderSync in the digi-service JSON matches v2's EAI|orderSync entry once the
        // tenant resolves to v2.
        assertThat(routedPort(planner, "demo", "/eai/rest/x", "routerKey", "tenant-v2", "digi-service", "{\"name\":\"orderSync\"}")).isEqualTo(v2Port);
        // Without a tenant the same EAI call stays on the default instance.
        assertThat(routedPort(planner, "demo", "/eai/rest/x", "digi-service", "{\"name\":\"orderSync\"}")).isEqualTo(defaultPort);
        // A callback path is matched by the digi-callback-callback value against v2's EAI|cb-1
        // entry.
        assertThat(routedPort(planner, "demo", "/eai/x/callback", "routerKey", "tenant-v2", "digi-callback-callback", "cb-1")).isEqualTo(v2Port);
    }

    @Test
    void anInstanceWithoutEaiPathsTakesEaiRequestsLikeAnyOther() throws Exception {
        // plain reuses the default port but has no eai.restfulPath key, so an EAI request is
        // routed to it like any other path.
        addInstance("plain", defaultPort, "{\"version\":\"default\"}");
        assertThat(routedPort(planner, "plain", "/eai/rest/x", "digi-service", "{\"name\":\"orderSync\"}")).isEqualTo(defaultPort);
    }

    @Test
    void everyPlannerKeepsAnHttpsSchemeAndTakesHttpsForASecureInstance() throws Exception {
        // The secure metadata flag marks this instance as served over https.
        addInstance("secure", defaultPort, "{\"version\":\"default\",\"secure\":\"true\"}");
        DWHttpLoadbalanceRoute older = new DWHttpLoadbalanceRoute(context.getBean(DWLoadBalancerClientFactory.class));
        DWAttemptHttpLoadbalanceRoute attempt = new DWAttemptHttpLoadbalanceRoute(context.getBean(DWLoadBalancerClientFactory.class));
        context.getAutowireCapableBeanFactory().autowireBean(older);
        context.getAutowireCapableBeanFactory().autowireBean(attempt);
        // All three planners must give the same answers.
        for (HttpRoutePlanner routePlanner : new HttpRoutePlanner[]{planner, older, attempt}) {
            // An https target host with port -1 keeps its scheme, and the route comes out secure.
            HttpRoute byHost = routePlanner.determineRoute(new HttpHost("demo", -1, "https"), new HttpGet("https://demo/a"), new BasicHttpContext());
            assertThat(byHost.getTargetHost().getSchemeName()).isEqualTo("https");
            assertThat(byHost.isSecure()).isTrue();
            assertThat(route(routePlanner, "secure", "/a", new BasicHttpContext()).getSchemeName()).isEqualTo("https");
            // An instance without the secure flag stays on http.
            assertThat(route(routePlanner, "demo", "/a", new BasicHttpContext()).getSchemeName()).isEqualTo("http");
        }
    }

    @Test
    void instancesOfOneVersionAreTakenInTurn() throws Exception {
        Set<Integer> ports = new HashSet<>();
        // With two rr instances each call must differ from the one before, so over five calls the
        // planner alternates and both ports are seen.
        int previous = routedPort(planner, "rr", "/a");
        for (int i = 0; i < 4; i++) {
            int next = routedPort(planner, "rr", "/a");
            assertThat(next).isNotEqualTo(previous);
            ports.add(previous = next);
        }
        assertThat(ports).hasSize(2);
    }

    @Test
    void withTheFlagOffTheHostIsKeptAndTheRequestIsNotDecentralized() throws Exception {
        // The flag is thread-local and covers only the next route on this thread; the call two
        // lines down is balanced again.
        DWLoadBalanceUtils.setLoadBalanceFlag(false);
        HttpContext httpContext = new BasicHttpContext();
        assertThat(route(planner, "demo", "/hello/version", httpContext).getHostName()).isEqualTo("demo");
        // The planner records in the context that this request was not decentralized.
        assertThat(httpContext.getAttribute(DWLoadBalanceUtils.DECENTRALIZED)).isEqualTo(false);
        assertThat(routedPort(planner, "demo", "/hello/version")).isEqualTo(defaultPort);
    }

    @Test
    void withoutServiceOrInstanceTheDefaultPlannerFailsAndTheAttemptPlannerKeepsTheHost() throws Exception {
        // The default planner throws for an unknown service and also for a tenant whose version
        // has no instance.
        assertThatThrownBy(() -> routedPort(planner, "unknown", "/a")).isInstanceOf(HttpException.class).hasMessage("Service not found");
        assertThatThrownBy(() -> routedPort(planner, "demo", "/hello/version", "routerKey", "tenant-v3")).hasMessage("Service not found");
        // The attempt planner returns the host unchanged in both of those cases.
        DWAttemptHttpLoadbalanceRoute attempt = new DWAttemptHttpLoadbalanceRoute(context.getBean(DWLoadBalancerClientFactory.class));
        context.getAutowireCapableBeanFactory().autowireBean(attempt);
        assertThat(route(attempt, "unknown", "/a", new BasicHttpContext()).getHostName()).isEqualTo("unknown");
        assertThat(route(attempt, "demo", "/hello/version", new BasicHttpContext(), "routerKey", "tenant-v3").getHostName()).isEqualTo("demo");
    }

    @Test
    void filterVersionedPathGivesTheValuesOfTheVersionPathKeys() {
        Map<String, String> metadata = new HashMap<>();
        metadata.put("dw-version-info.0.path", "/a/**");
        metadata.put("dw-version-info.12.path", "/b");
        metadata.put("api-info.0.api-id", "/c");
        // Only keys of the form dw-version-info.<n>.path count, whatever the number of digits;
        // api-info keys are left out.
        assertThat(DWInstanceUtils.filterVersionedPath(metadata)).containsExactlyInAnyOrder("/a/**", "/b");
    }
}
