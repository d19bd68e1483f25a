/*
 * Resolves an EAI id to the name of the Nacos service whose metadata lists it, caching hits in
 * eaiIdCache and, when enabled, misses in unregistedCache. On a miss it pages through the group's
 * service list and queries each service's metadata until one matches. The hit is cached and its
 * service is watched once; any later naming event for that service drops every cache entry
 * pointing to it, so the next call searches again. Both caches must be built with the init methods
 * before getServiceId runs.
 */
package com.drarenor.loadbalance.esp;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.listener.NamingEvent;
import com.alibaba.nacos.api.naming.pojo.ListView;
import com.alibaba.nacos.api.naming.pojo.Service;
import com.alibaba.nacos.client.naming.net.NamingProxy;
import com.drarenor.loadbalance.loadbalancer.DWClientTenantRoundLoadBalancer;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.CollectionUtils;

public class ESPServerNameCacheUtil {
    /**
     * Logs under the load balancer's category rather than this class.
     */
    private static Log log = LogFactory.getLog(DWClientTenantRoundLoadBalancer.class);
    /**
     * Holds services already watched; add returns true only the first time, so each service gets
     * one watcher even when lookups run concurrently.
     */
    private static Set<String> appNameSet = new CopyOnWriteArraySet<>();
    /**
     * The older name-only cache; lookups now go through eaiIdCache, which the metadata poller
     * keeps too.
     */
    private static Cache<String, String> serviceNameCache = CacheBuilder.newBuilder().
            initialCapacity(2000).maximumSize(6000).build();

    /**
     * EAI id to the names of the services whose metadata lists it.
     */
    public static Cache<String, List<String>> eaiIdCache;

    /**
     * Marks of EAI ids that no service listed, keyed by getUnCachekey.
     */
    public static Cache<String, Boolean> unregistedCache;

    /**
     * Entries expire a fixed time after being written, so a resolved id is searched again after
     * expireMillis even without a naming event.
     */
    public static void initRegiestedCache(int initialCapacity, long maximumSize, long expireMillis) {
        eaiIdCache = CacheBuilder.newBuilder().initialCapacity(initialCapacity).maximumSize(maximumSize)
                .expireAfterWrite(expireMillis, TimeUnit.MILLISECONDS).build();
    }

    public static void initUnRegiestedCache(int initialCapacity, long maximumSize, long expireMillis) {
        unregistedCache = CacheBuilder.newBuilder().initialCapacity(initialCapacity).maximumSize(maximumSize)
                .expireAfterWrite(expireMillis, TimeUnit.MILLISECONDS).build();
    }

    public static String getUnCachekey(String serviceName, String eaiId) {
        return serviceName + "@@" + eaiId;
    }


    public static String getServiceId(String serviceName) {

        // Only the first cached name is used, and an empty list counts as a miss.
        List<String> cachedAppNames = eaiIdCache.getIfPresent(serviceName);
        String appName = CollectionUtils.isEmpty(cachedAppNames) ? null : cachedAppNames.get(0);
        try {
            if (StringUtils.isBlank(appName)) {
                // An id that no service listed is not searched again while its unregistered mark
                // lasts, when unregistered services are cached.
                if (ESPLoadBalanceUtil.isCacheUnregisteredService()
                        && Objects.nonNull(unregistedCache.getIfPresent(getUnCachekey("", serviceName)))) {
                    return null;
                }
                //缓存未命中查询nacos 根据metadata中的api-id数据
                appName = searchAppNameByEAIId(serviceName);
            }
            // A null result is cached only as the unregistered mark above.
            if (StringUtils.isBlank(appName) && ESPLoadBalanceUtil.isCacheUnregisteredService()) {
                unregistedCache.put(getUnCachekey("", serviceName), Boolean.TRUE);
            }
            if (StringUtils.isNotBlank(appName)) {
                //添加缓存
                eaiIdCache.put(serviceName, Collections.singletonList(appName));
                //监听服务的注册
                //将新的服务名称添加到缓存集合中
                if (appNameSet.add(appName)) {
                    // The watch is registered after the hit is cached; if it throws
                    // NacosException, the set entry is removed below and null is returned even
                    // though eaiIdCache already holds the name.
                    ESPLoadBalanceUtil.getNacosServerListWatcher().watch(appName, event -> {
                        if (event instanceof NamingEvent) {
                            log.info("nacos NamingEvent ServiceName:" + ((NamingEvent) event).getServiceName()
                                    + ",clusters:" + ((NamingEvent) event).getClusters());
                            // Event names look like DEFAULT_GROUP@@order; the last part, order, is
                            // matched against cached lists, and a name without @@ is used whole.
                            String[] groupServiceName = ((NamingEvent) event).getServiceName().split("@@");
                            String eventAppName = groupServiceName[groupServiceName.length - 1]; // 分组名称@@服务名称
                            // Invalidating through the cache while streaming its concurrent map
                            // view does not throw, and the iteration is weakly consistent.
                            eaiIdCache.asMap().entrySet().stream().forEach(entry -> {
                                //对服务信息进行删除 ，下次调用应用服务重新查询加载服务信息
                                if (entry.getValue().contains(eventAppName))
                                    eaiIdCache.invalidate(entry.getKey());
                            });

                        }
                    });
                }
            }
            return appName;

        } catch (NacosException e) {
            //将服务名称从集合中移除，下次调用服务会重新监听
            appNameSet.remove(appName);
            log.error("NacosException fail to find watch nacos serviceName:" + serviceName, e);
        }
        return null;
    }


    /**
     * Matches an id that the metadata holds as a key, as the library's own metadata update writes
     * it, or as a value of api-info.0.api-id, api-info.1.api-id, and so on, stopping at the first
     * missing index. With keys 0 and 2 only, index 2 is never checked. eaiId must not be null.
     */
    public static boolean serviceMatchEaiId(Map<String, String> serviceMetadata, String eaiId) {
        if (CollectionUtils.isEmpty(serviceMetadata))
            return false;
        if (serviceMetadata.containsKey(eaiId))
            return true;
        // Example: with api-info.0.api-id=a and api-info.1.api-id=b, id b matches at index 1, and
        // id c stops the loop when api-info.2.api-id is absent.
        int index = 0;
        while (true) {
            String key = getEaiServiceNameKey(index++);
            if (!serviceMetadata.containsKey(key))
                break;
            String metadataApi = serviceMetadata.get(key);
            if (eaiId.equals(metadataApi))
                return true;
        }


        return false;
    }

    public static String getEaiServiceNameKey(int index) {
        return String.format("api-info.%d.api-id", index);
    }

    /**
     * A true result may cost a full Nacos search on the first call for an id; with the flag off,
     * no lookup happens.
     */
    public static boolean dapLoadRoute(String serviceName) {
        //获取是否开启负载状态
        if (ESPLoadBalanceUtil.getloadBalanceEnable() && StringUtils.isNotBlank(ESPServerNameCacheUtil.getServiceId(serviceName))) {
            return true;
        }
        return false;
    }


    private static String searchAppNameByEAIId(String eaiId) {
        NacosDiscoveryProperties discoveryProperties = ESPLoadBalanceUtil.getDiscoveryProperties();
        NamingProxy namingProxy = ESPLoadBalanceUtil.getNamingProxy();
        List<String> nameList = null;
        // Pages of 30 are read starting at page 1, and the loop ends on the first empty page,
        // which a listing error also produces, so an error ends the search early.
        Integer pageSize = 30;
        Integer pageNo = 1;
        do {
            nameList = getServiceList(pageNo, pageSize);
            if (!CollectionUtils.isEmpty(nameList)) {
                // A service whose metadata query fails counts as no match, and the search stops at
                // a match from the current page.
                Optional<String> anyService = nameList.stream().filter(serviceName -> {
                    try {
                        Service service = namingProxy.queryService(serviceName, discoveryProperties.getGroup());
                        return serviceMatchEaiId(service.getMetadata(), eaiId);
                    } catch (NacosException e) {
                        log.error("query service metadata fail ", e);
                    }
                    return false;
                }).findAny();
                if (anyService.isPresent())
                    return anyService.get();
            }
            pageNo++;
            if (CollectionUtils.isEmpty(nameList)) {
                break;
            }
        } while (true);
        return null;
    }

    /**
     * Errors and null or empty pages all come back as an empty, modifiable list rather than null.
     */
    private static List<String> getServiceList(Integer pageNo, Integer pageSize) {
        NacosDiscoveryProperties discoveryProperties = ESPLoadBalanceUtil.getDiscoveryProperties();
        ListView<String> serviceListView = null;
        try {
            serviceListView = ESPLoadBalanceUtil.getNamingProxy().getServiceList(pageNo, pageSize, discoveryProperties.getGroup());
        } catch (NacosException e) {
            log.error("get serviceListView fail namespace:" + discoveryProperties.getNamespace() + ",group:" + discoveryProperties.getGroup(), e);
        }
        if (Objects.isNull(serviceListView) || CollectionUtils.isEmpty(serviceListView.getData())) {
            return new ArrayList<>();
        }

        return serviceListView.getData();
    }
}
