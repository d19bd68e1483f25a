/*
 * Keeps process-wide static settings and collaborators for the ESP load-balancing path, so static
 * helpers can reach them without injection. Each value is written by a setter and read through its
 * getter. The fields are plain statics with no synchronization, so getters return null, false or 0
 * until the matching setter runs. ESPServerNameCacheUtil reads the enable flag, watcher, discovery
 * properties, naming proxy and unregistered-cache switch from here when resolving EAI ids.
 */
package com.drarenor.loadbalance.esp;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.nacos.client.naming.net.NamingProxy;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.drarenor.loadbalance.service.TenantIdService;
import com.drarenor.loadbalance.watch.NacosServerListWatcher;
import com.drarenor.loadbalance.watch.ServiceMetadataReactor;

import org.apache.http.conn.routing.HttpRoutePlanner;
import org.springframework.cloud.client.discovery.DiscoveryClient;

public class ESPLoadBalanceUtil {
    /**
     * 服务发现工具
     */
    private static DiscoveryClient discoveryClient;
    /**
     * 是否开启负载均衡
     */
    private static boolean loadBalanceEnable;
    /**
     * 访问eai host 失败重试间隔
     */
    private static int eaiHostRetryInterval;
    /**
     * 重试次数
     */
    private static int eaiHostRetryTimes;
    /**
     * 默认httpclient route工具
     */
    private static HttpRoutePlanner dwRoutePlanner;

    /**
     * Used by ESPServerNameCacheUtil.getServiceId to watch each newly resolved service, so it must
     * be set before the first lookup that finds a match.
     */
    private static NacosServerListWatcher nacosServerListWatcher;

    /**
     * Its group scopes both the Nacos service listing and the per-service metadata queries in the
     * EAI id search.
     */
    private static NacosDiscoveryProperties discoveryProperties;

    private static String eaiRestfulPath;

    private static String eaiCallbackPath;
    /**
     * 线程池配置
     */
    private static ESPExecutorPoolProperties espExecutorPoolProperties;
    /**
     * Pages through service names and reads each service's metadata during the EAI id search.
     */
    private static NamingProxy namingProxy;
    /**
     * 是否缓存未注册服务的解析结果
     */
    private static boolean cacheUnregisteredService = true;

    private static DWDiscoveryProperties dwDiscoveryProperties;

    private static ServiceMetadataReactor serviceMetadataReactor;

    private static TenantIdService tenantIdService;

    /**
     * 获取服务发现工具
     * @return
     */
    public static DiscoveryClient getDiscoveryClient() {
        // Null until setDiscoveryClient runs.
        return discoveryClient;
    }
    /**
     * 设置服务发现工具
     * @param discoveryClient
     */
    public static void setDiscoveryClient(DiscoveryClient discoveryClient) {
        ESPLoadBalanceUtil.discoveryClient = discoveryClient;
    }
    /**
     * 获取是否开启负载均衡
     * @return
     */
    public static boolean getloadBalanceEnable() {
        // False until set, so dapLoadRoute answers false and never reaches the EAI lookup.
        return loadBalanceEnable;
    }
    /**
     * 设置是否开启负载均衡
     * @param loadBalanceEnable
     */
    public static void setLoadBalanceEnable(boolean loadBalanceEnable) {
        ESPLoadBalanceUtil.loadBalanceEnable = loadBalanceEnable;
    }
    /**
     * 获取重试间隔
     * @return
     */
    public static int getEaiHostRetryInterval() {
        // Zero until setEaiHostRetryInterval runs.
        return eaiHostRetryInterval;
    }
    /**
     * 设置重试间隔
     * @param eaiHostRetryInterval
     */
    public static void setEaiHostRetryInterval(int eaiHostRetryInterval) {
        ESPLoadBalanceUtil.eaiHostRetryInterval = eaiHostRetryInterval;
    }
    /**
     * 获取重试次数
     * @return
     */
    public static int getEaiHostRetryTimes() {
        // Zero until setEaiHostRetryTimes runs.
        return eaiHostRetryTimes;
    }

    /**
     * 设置重试次数
     * @param eaiHostRetryTimes
     */
    public static void setEaiHostRetryTimes(int eaiHostRetryTimes) {
        ESPLoadBalanceUtil.eaiHostRetryTimes = eaiHostRetryTimes;
    }
    /**
     * 获取dw router工具类
     * @return dw router route
     */
    public static HttpRoutePlanner getDwRoutePlanner() {
        // Null until setDwRoutePlanner runs; no default planner is supplied here.
        return dwRoutePlanner;
    }

    /**
     * 设置router 路由剂
     */
    public static void setDwRoutePlanner(HttpRoutePlanner dwRoutePlanner) {
        ESPLoadBalanceUtil.dwRoutePlanner = dwRoutePlanner;
    }

    public static NacosServerListWatcher getNacosServerListWatcher() {
        return nacosServerListWatcher;
    }

    public static void setNacosServerListWatcher(NacosServerListWatcher nacosServerListWatcher) {
        ESPLoadBalanceUtil.nacosServerListWatcher = nacosServerListWatcher;
    }

    public static NacosDiscoveryProperties getDiscoveryProperties() {
        return discoveryProperties;
    }

    public static void setDiscoveryProperties(NacosDiscoveryProperties discoveryProperties) {
        ESPLoadBalanceUtil.discoveryProperties = discoveryProperties;
    }

    public static String getEaiRestfulPath() {
        return eaiRestfulPath;
    }

    public static void setEaiRestfulPath(String eaiRestfulPath) {
        ESPLoadBalanceUtil.eaiRestfulPath = eaiRestfulPath;
    }

    public static String getEaiCallbackPath() {
        return eaiCallbackPath;
    }

    public static void setEaiCallbackPath(String eaiCallbackPath) {
        ESPLoadBalanceUtil.eaiCallbackPath = eaiCallbackPath;
    }

    public static ESPExecutorPoolProperties getEspExecutorPoolProperties() {
        return espExecutorPoolProperties;
    }

    public static void setEspExecutorPoolProperties(ESPExecutorPoolProperties espExecutorPoolProperties) {
        ESPLoadBalanceUtil.espExecutorPoolProperties = espExecutorPoolProperties;
    }

    public static NamingProxy getNamingProxy() {
        return namingProxy;
    }

    public static void setNamingProxy(NamingProxy namingProxy) {
        ESPLoadBalanceUtil.namingProxy = namingProxy;
    }

    /**
     * Read on each cache miss in getServiceId; when true, a failed search leaves an unregistered
     * mark that short-circuits repeat searches for that id until the mark expires.
     */
    public static boolean isCacheUnregisteredService() {
        return cacheUnregisteredService;
    }

    public static void setCacheUnregisteredService(boolean cacheUnregisteredService) {
        ESPLoadBalanceUtil.cacheUnregisteredService = cacheUnregisteredService;
    }

    public static void setDwDiscoveryProperties(DWDiscoveryProperties dwDiscoveryProperties) {
        ESPLoadBalanceUtil.dwDiscoveryProperties = dwDiscoveryProperties;
    }

    public static void setServiceMetadataReactor(ServiceMetadataReactor serviceMetadataReactor) {
        ESPLoadBalanceUtil.serviceMetadataReactor = serviceMetadataReactor;
    }

    public static void setTenantIdService(TenantIdService tenantIdService) {
        ESPLoadBalanceUtil.tenantIdService = tenantIdService;
    }
}
