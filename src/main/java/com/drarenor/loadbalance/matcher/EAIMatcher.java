/*
 * Matches EAI service requests. It applies when the request has a non-blank digi-service header
 * and its path fits either the EAI restful path or the callback path. The cache key is the "name"
 * field of that header's JSON, and an instance pattern is accepted when it equals "EAI|" plus that
 * name. Both paths are volatile fields written in the constructor and in the watch callback and
 * read on each canApply, so request threads see updates without locking.
 */
package com.drarenor.loadbalance.matcher;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.listener.NamingEvent;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.drarenor.app.eai.DWEAIProperties;
import com.drarenor.loadbalance.watch.NacosServerListWatcher;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * It has the lowest order value of the three matchers.
 */
@Order(Ordered.LOWEST_PRECEDENCE - 2000)
public class EAIMatcher implements DWMatcher {
    private static Log log = LogFactory.getLog(EAIMatcher.class);
    private Gson gson = new Gson();
    /**
     * Both paths are volatile because the watch callback writes them while request threads read
     * them.
     */
    private volatile String eaiPath;
    private volatile String eaiCallbackPath;
    AntPathMatcher antPathMatcher = new AntPathMatcher();
    NacosServerListWatcher nacosServerListWatcher;
    Environment environment;
    DiscoveryClient discoveryClient;

    private boolean pathMatches(String pattern, String path) {
        // A path that neither the instance nor the local EAI properties hold matches nothing.
        return pattern != null && antPathMatcher.match(pattern, path);
    }

    @Override
    public String prefix() {
        return "EAI";
    }

    public EAIMatcher(NacosServerListWatcher nacosServerListWatcher, Environment environment, DiscoveryClient discoveryClient) {
        this.nacosServerListWatcher = nacosServerListWatcher;
        this.environment = environment;
        this.discoveryClient = discoveryClient;
        // The paths start from the local EAI properties. They are replaced by the metadata of the
        // first instance of the service named by loadbalancer.client.name, when it holds them.
        DWEAIProperties eaiProperties = DWEAIProperties.getProperties();
        this.eaiPath = eaiProperties.getRestfulServicePath();
        this.eaiCallbackPath = eaiProperties.getRestfulServiceCallbackPath();
        // The same service name drives both the startup lookup and the watch below.
        String serviceName = environment.getProperty("loadbalancer.client.name");
        List<ServiceInstance> instances = discoveryClient.getInstances(serviceName);
        if (!CollectionUtils.isEmpty(instances)) {
            ServiceInstance serviceInstance = instances.get(0);
            String eaiRestfulPath = serviceInstance.getMetadata().getOrDefault("eai.restfulPath", this.eaiPath);
            String eaiRestfulCallbackPath = serviceInstance.getMetadata().getOrDefault("eai.callbackPath", this.eaiCallbackPath);
            this.eaiPath = eaiRestfulPath;
            this.eaiCallbackPath = eaiRestfulCallbackPath;
        }

        try {
            // Each naming event with instances re-reads both paths from the first instance, so
            // later requests use those values. An event with no instances, or a path the instance
            // does not hold, keeps the current paths.
            nacosServerListWatcher.watch(serviceName, (event) -> {
                if (event instanceof NamingEvent) {
                    List<Instance> nameInstances = ((NamingEvent) event).getInstances();
                    if (!CollectionUtils.isEmpty(nameInstances)) {
                        Instance instance = nameInstances.get(0);
                        String eaiRestfulPath = instance.getMetadata().getOrDefault("eai.restfulPath", this.eaiPath);
                        String eaiRestfulCallbackPath = instance.getMetadata().getOrDefault("eai.callbackPath", this.eaiCallbackPath);
                        // The two fields are written one after the other, so for a moment a reader
                        // may see the new restful path with the old callback path.
                        this.eaiPath = eaiRestfulPath;
                        this.eaiCallbackPath = eaiRestfulCallbackPath;
                    }
                }
            });
        } catch (NacosException e) {
            // If the watch cannot be registered, the matcher keeps its startup paths for its whole
            // lifetime.
            log.error("EAIMatcher watch service fail serviceName:" + serviceName, e);
        }
    }

    @Override
    public boolean canApply(HttpUriRequest request) {
        Header firstHeader = request.getFirstHeader("digi-service");
        // A match on either path is enough, provided the header is present and non-blank.
        if (null != firstHeader && StringUtils.hasText(firstHeader.getValue()) && (pathMatches(this.eaiPath, request.getURI().getPath()) || pathMatches(this.eaiCallbackPath, request.getURI().getPath()))) {
            return true;
        }
        return false;
    }

    @Override
    public String getCacheKey(HttpUriRequest request) {
        //digi-service header holds JSON with a "name" entry
        Header firstHeader = request.getLastHeader("digi-service");
        // A missing header, or a value that is not a JSON object, fails here. When the object has
        // no "name" entry the key is null, and the balancer then bypasses its cache.
        Map<String, String> map = gson.fromJson(firstHeader.getValue(), Map.class);
        return map.get("name");
    }

    @Override
    public boolean match(String pattern, HttpUriRequest request) {
        //key = matchertype | cachekey
        String apiId = prefix() + "|" + getCacheKey(request);
        // For example, a header of {"name":"order.create"} gives "EAI|order.create".
        // EAICallBackMatcher uses the same "EAI|" form, so instance metadata of that form can be
        // matched by either.
        return apiId.equals(pattern);
    }
}
