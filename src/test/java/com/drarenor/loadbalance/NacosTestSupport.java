/*
 * Shared base for the integration tests. A static block starts one in-process Nacos naming server
 * when the class first loads; it is built with port 0 and its real port is read back through
 * getPort. start boots TestApplication pointed at that server, and instanceMetadata and nacos read
 * registrations back over the server's v1 naming HTTP API. The server lives for the whole test
 * JVM, so registrations from every test land in the same registry.
 */
package com.drarenor.loadbalance;

import com.drarenor.loadbalance.testapp.TestApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nacos.standin.NamingServer;
import org.apache.commons.io.IOUtils;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the Nacos naming stand-in once for all tests, and the test app against it.
 */
public abstract class NacosTestSupport {

    protected static final NamingServer NAMING_SERVER;

    static {
        try {
            // A start failure is rethrown unchecked, which fails class initialization and with it
            // every subclass's tests.
            NAMING_SERVER = new NamingServer(0);
            NAMING_SERVER.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static ConfigurableApplicationContext start(String... properties) {
        // Defaults come first and the caller's properties after, so a later entry with the same
        // key wins, e.g. start("dwloadBalanceEnable=yes") replaces the switch. server.port=0 lets
        // each app take a free port.
        List<String> all = new ArrayList<>(Arrays.asList("dwloadBalanceEnable=true",
                "dwdiscoveryServer=127.0.0.1:" + NAMING_SERVER.getPort(), "dwdiscoveryIp=127.0.0.1",
                "server.port=0", "loadbalance_version=test-version", "spring.application.name=test-app"));
        all.addAll(Arrays.asList(properties));
        return new SpringApplicationBuilder(TestApplication.class).properties(all.toArray(new String[0])).run();
    }

    protected static List<Map<String, String>> instanceMetadata(String service) throws IOException {
        return instanceMetadata("DEFAULT_GROUP", service);
    }

    /** the metadata of each instance of the service, as the stand-in lists them */
    @SuppressWarnings("unchecked")
    protected static List<Map<String, String>> instanceMetadata(String group, String service) throws IOException {
        // Nacos names a service as group@@name, e.g. DEFAULT_GROUP@@switch.
        Map<String, Object> serviceInfo = nacos("GET", "/instance/list?serviceName=" + group + "@@" + service);
        List<Map<String, String>> metadata = new ArrayList<>();
        for (Map<String, Object> host : (List<Map<String, Object>>) serviceInfo.get("hosts")) {
            metadata.add((Map<String, String>) host.get("metadata"));
        }
        return metadata;
    }

    /** calls the stand-in; null for an answer other than 200 or JSON */
    protected static Map<String, Object> nacos(String method, String pathAndQuery) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + NAMING_SERVER.getPort()
                + "/nacos/v1/ns" + pathAndQuery).openConnection();
        connection.setRequestMethod(method);
        // Checked first because HttpURLConnection.getInputStream throws on error statuses.
        if (connection.getResponseCode() != 200) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            String body = IOUtils.toString(in, StandardCharsets.UTF_8);
            // Only a body starting with "{" is parsed, as a JSON object into a string-keyed map.
            return body.startsWith("{") ? new Gson().fromJson(body, new TypeToken<Map<String, Object>>() {
            }.getType()) : null;
        }
    }
}
