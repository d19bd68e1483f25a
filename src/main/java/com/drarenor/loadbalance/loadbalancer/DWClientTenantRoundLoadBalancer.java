/*
 * Chooses a service instance for each outgoing request according to the caller's tenant. It reads
 * the tenant id and current HTTP request from DWLoadBalanceRequestUtils, takes the first matcher
 * that applies to the request, and looks up the tenant's service version. It then narrows the
 * discovered instances to those tagged with that version whose path metadata matches the request,
 * falling back to instances whose metadata matches nothing. Candidate lists are cached per version
 * and per matcher cache key, and all caches are dropped on any naming event for the service. The
 * final pick is round robin over one shared counter.
 */
package com.drarenor.loadbalance.loadbalancer;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.listener.NamingEvent;
import com.drarenor.loadbalance.client.config.TenantServiceConfig;
import com.drarenor.loadbalance.matcher.DWMatcher;
import com.drarenor.loadbalance.util.DWLoadBalanceRequestUtils;
import com.drarenor.loadbalance.watch.NacosServerListWatcher;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.HttpUriRequest;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.loadbalancer.ServiceInstanceChooser;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class DWClientTenantRoundLoadBalancer implements ServiceInstanceChooser {
    private static Log log = LogFactory.getLog(DWClientTenantRoundLoadBalancer.class);
    /**
     * Starts at a random value from 0 to 999 and is incremented on every pick, across all tenants
     * and versions.
     */
    private final AtomicInteger position;
    private DiscoveryClient discoveryClient;
    /**
     * Maps a tenant service version to a cache from matcher cache key to candidate list.
     */
    private Map<String, Cache<String, List<ServiceInstance>>> servicePathCacheMap;
    private TenantServiceConfig tenantServiceConfig;
    private String serviceId;
    private List<DWMatcher> matchers;

    public DWClientTenantRoundLoadBalancer(DiscoveryClient discoveryClient, TenantServiceConfig tenantServiceConfig, String serviceId,
                                           NacosServerListWatcher nacosServerListWatcher, List<DWMatcher> matchers) throws NacosException {
        this.discoveryClient = discoveryClient;
        this.tenantServiceConfig = tenantServiceConfig;
        this.servicePathCacheMap = new ConcurrentHashMap<>();
        this.serviceId = serviceId;
        this.position = new AtomicInteger(new Random().nextInt(1000));
        this.matchers = matchers;
        // Any naming event for this service empties every cache, so the next choose rebuilds its
        // lists from discovery. If registering the watch fails, the constructor throws
        // NacosException.
        nacosServerListWatcher.watch(serviceId, event -> {
            if (event instanceof NamingEvent) {
                this.servicePathCacheMap.clear();
            }
        });
    }

    @Override
    public ServiceInstance choose(String serviceId) {

        String tenantId = this.getTenantId();
        HttpUriRequest request = DWLoadBalanceRequestUtils.getRequest();
        // getMatcher throws NoSuchElementException when no matcher applies to the request.
        DWMatcher matcher = this.getMatcher(request);
        String cacheKey = matcher.getCacheKey(request);
        String tenantServiceVersion = this.tenantServiceConfig.getServiceVersion(tenantId);
        List<ServiceInstance> targetInstances = null;
        Cache<String, List<ServiceInstance>> pathListCache = this.servicePathCacheMap.get(tenantServiceVersion);
        if (Objects.isNull(pathListCache)) {
            // A bounded cache of at most 600 keys is created lazily for each version seen.
            pathListCache = CacheBuilder.newBuilder().initialCapacity(300).maximumSize(600).build();
            this.servicePathCacheMap.put(tenantServiceVersion, pathListCache);
        }
        try {
            // A blank or null cache key bypasses the cache, so the list is recomputed on every
            // call.
            if (StringUtils.hasText(cacheKey)) {
                // On a miss, Guava runs the loader and stores its result; an exception from the
                // loader arrives wrapped in ExecutionException.
                targetInstances = pathListCache.get(cacheKey, () -> {
                    return getInstances(tenantServiceVersion, request, matcher);
                });
            } else {
                targetInstances = getInstances(tenantServiceVersion, request, matcher);
            }
        } catch (ExecutionException e) {
            // After this error targetInstances stays null, so selectInstance returns null.
            log.error("fail to find serviceInstances tenantId:" + tenantId + " cacheKey:" + cacheKey + " serviceId:" + serviceId + " version:" + tenantServiceVersion, e);
        }

        return selectInstance(targetInstances, tenantId);
    }

    /**
     * For a version other than "default", keeps instances whose "version" metadata equals it and
     * whose path metadata matches the request. Otherwise it falls back to every instance whose
     * path metadata matches nothing. For example, with version v2, A (v2, matching path) and B
     * (v1, no path keys), the result is [A]. If A's path did not match, the result would be [B].
     */
    List<ServiceInstance> getInstances(String tenantServiceVersion, HttpUriRequest request, DWMatcher matcher) {
        List<ServiceInstance> discoverInstances = null;
        if (!"default".equals(tenantServiceVersion)) {
            discoverInstances = this.discoveryClient.getInstances(this.serviceId).stream().filter((instance) -> {
                return tenantServiceVersion.equals(instance.getMetadata().get("version"));
            }).collect(Collectors.toList());
            // When no instance carries the version, an empty list is returned at once without the
            // fallback, and that empty list is cached.
            if (CollectionUtils.isEmpty(discoverInstances)) {
                return new ArrayList<>();
            }
            discoverInstances = discoverInstances.stream().filter((instance) -> {
                return instancePathMatch(instance, request, matcher);
            }).collect(Collectors.toList());
        }
        if (CollectionUtils.isEmpty(discoverInstances)) {
            discoverInstances = this.discoveryClient.getInstances(this.serviceId).stream().filter((instance) -> {
                return !instancePathMatch(instance, request, matcher);
            }).collect(Collectors.toList());
        }
        return discoverInstances;
    }

    /**
     * Checks the keys dw-version-info.0.path, dw-version-info.1.path and so on, stopping at the
     * first missing index, and returns true on the first pattern the matcher accepts. For example,
     * with keys 0 and 2 but not 1, only key 0 is checked. An instance with no such keys gives
     * false.
     */
    public boolean instancePathMatch(ServiceInstance serviceInstance, HttpUriRequest request, DWMatcher matcher) {
        Map<String, String> metadata = serviceInstance.getMetadata();
        int index = 0;
        while (true) {
            String key = String.format("dw-version-info.%d.path", index);
            if (!metadata.containsKey(key)) {
                return false;
            }
            String pathRegex = metadata.get(key);
            if (matcher.match(pathRegex, request)) {
                return true;
            }
            index++;
        }
    }

    private ServiceInstance selectInstance(List<ServiceInstance> serviceInstanceList, String tenantId) {

        // A null or empty list gives null, so the caller receives no instance.
        if (CollectionUtils.isEmpty(serviceInstanceList)) {
            return null;
        }
        // Masking with Integer.MAX_VALUE clears the sign bit, so the index stays non-negative
        // after the counter overflows. For example, Integer.MIN_VALUE masks to 0 and picks index
        // 0.
        int pos = this.position.incrementAndGet() & Integer.MAX_VALUE;
        return serviceInstanceList.get(pos % serviceInstanceList.size());
    }

    private String getTenantId() {
        return DWLoadBalanceRequestUtils.getTenantId();
    }

    private DWMatcher getMatcher(HttpUriRequest request) {
        // The first applicable matcher in the list wins, so the order of the list decides which
        // matcher handles a request.
        return this.matchers.stream().filter(matcher -> matcher.canApply(request)).findFirst().get();
    }

}
