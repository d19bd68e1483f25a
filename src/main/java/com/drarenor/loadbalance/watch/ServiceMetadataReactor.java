/*
 * Polls a Nacos naming server on a pool of daemon threads for each requested app's service
 * metadata, adds any locally known API ids the registry lacks, and prunes two local caches against
 * that metadata. addServiceMetadataTask records a key once in a concurrent map and schedules a
 * first run after 60 seconds. Each run then reschedules itself every 3 minutes until the server
 * answers NOT_FOUND or SERVER_ERROR. At that point the key is dropped and a ServiceNotExistEvent
 * is published. checkServiceExist is a separate one-off name search. destroy shuts the pool down.
 */
package com.drarenor.loadbalance.watch;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.pojo.Service;
import com.alibaba.nacos.api.selector.NoneSelector;
import com.alibaba.nacos.client.naming.net.NamingProxy;
import com.alibaba.nacos.client.naming.utils.UtilAndComs;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.drarenor.loadbalance.dto.SearchServiceResultDto;
import com.drarenor.loadbalance.esp.ESPServerNameCacheUtil;
import com.drarenor.loadbalance.event.ServiceNotExistEvent;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;
import com.drarenor.loadbalance.task.service.ServiceMetadataTaskKey;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.util.CollectionUtils;

public class ServiceMetadataReactor implements ApplicationEventPublisherAware, DisposableBean{

    private Log log = LogFactory.getLog(ServiceMetadataReactor.class);

    /**
     * One polling thread per available processor, never fewer than one: 8 processors give 8
     * threads, 1 gives 1.
     */
    public static final int DEFAULT_SERVICE_POLLING_THREAD_COUNT = Runtime.getRuntime().availableProcessors() > 1 ?
			Runtime.getRuntime().availableProcessors() :
            1;

    private final ScheduledExecutorService executor;
    /**
     * Injected by Spring through setApplicationEventPublisher; used only when a polled service
     * turns out to be missing.
     */
    ApplicationEventPublisher applicationEventPublisher;
    NamingProxy namingProxy;
    DWDiscoveryProperties dwDiscoveryProperties;
    /**
     * Used as a set: key and value are the same object. A present key means a polling chain is
     * running for it. The key is removed when polling stops, so a later addServiceMetadataTask for
     * the same app can start a new chain.
     */
    private ConcurrentHashMap<ServiceMetadataTaskKey, ServiceMetadataTaskKey> serviceMetadataPollingMap = new ConcurrentHashMap<>();

    public ServiceMetadataReactor(DWDiscoveryProperties dwDiscoveryProperties, NamingProxy namingProxy) {
        this.dwDiscoveryProperties = dwDiscoveryProperties;
        this.namingProxy = namingProxy;
        // Daemon threads keep pending polls from holding the JVM open; all threads share one name.
        this.executor = new ScheduledThreadPoolExecutor(DEFAULT_SERVICE_POLLING_THREAD_COUNT, r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            thread.setName("com.drarenor.loadbalance.client.service.checker");
            return thread;
        });
    }

    public void addServiceMetadataTask(String appId){
        // Only the app id varies per call; namespace, group and cluster always come from the
        // discovery properties.
        ServiceMetadataTaskKey serviceMetadataTaskKey = new ServiceMetadataTaskKey(dwDiscoveryProperties.getNamespace(),
                dwDiscoveryProperties.getGroup(),
                dwDiscoveryProperties.getClusterName(),
                appId,true);
        // computeIfAbsent runs the lambda only for a key not yet in the map, so repeated calls for
        // one app schedule a single chain. The first run comes after 60 seconds, passed as 60000
        // ms.
        this.serviceMetadataPollingMap.computeIfAbsent(serviceMetadataTaskKey,taskKey ->{
            this.executor.schedule(new ServiceMetadataExecuteTask(serviceMetadataTaskKey), TimeUnit.SECONDS
                            .toMillis(60),
                    TimeUnit.MILLISECONDS);
            return taskKey;
        });
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * Self-rescheduling poll for one service; the same instance is handed back to the executor
     * after every run.
     */
    class ServiceMetadataExecuteTask implements Runnable {
        ServiceMetadataTaskKey serviceMetadataTaskKey;
        private String name;

        public ServiceMetadataExecuteTask(ServiceMetadataTaskKey serviceMetadataTaskKey) {
            if (Objects.isNull(serviceMetadataTaskKey)){
                throw new IllegalArgumentException("serviceMetadataTaskKey must not be null");
            }
            this.serviceMetadataTaskKey = serviceMetadataTaskKey;
            // The service name is used both for the remote query and for matching against cached
            // lists.
            name = serviceMetadataTaskKey.getServiceName();
        }

        @Override
        public void run() {
            // Read in finally: it stays false on success and on any error except the two stop
            // codes, so those cases keep polling.
            boolean needStop = false;
            try {
                //1. 获取最新的服务信息
                Service remoteService = namingProxy.queryService(name, dwDiscoveryProperties.getGroup());
                // This map is changed in place below and, when needed, sent back with the service.
                Map<String, String> remoteServiceMetadata = remoteService.getMetadata();
                //2. 如果是dap,且远程servicescan 中没有本地应该存在eai-api metadata ，更新到远程
                if (name.equals(dwDiscoveryProperties.getRegisterName())){
                    Set<DWAPiMetadata> eaiSetV2 = dwDiscoveryProperties.getEaiSetV2();
                    boolean metadataChanged = false;
                    // One missing id is enough to justify an update, so the scan stops at the
                    // first.
                    for (DWAPiMetadata eaiApi:eaiSetV2){
                        //nacos 服务端metadata 更新包含兼容处理， 不存在的才将知道执行更新，存在的不修改
                        if (!remoteServiceMetadata.containsKey(eaiApi.getAPIid())){
                            //存在更新,不会影响
                            metadataChanged = true;
                            break;
                        }
                    }
                    if (metadataChanged){
                        // putIfAbsent leaves existing entries alone, and each new entry maps an id
                        // to itself. Remote {a=x} plus local {a, b} becomes {a=x, b=b}.
                        eaiSetV2.stream().forEach(eaiMetadata -> {
                            //不会进行绝对覆盖的修改
                            remoteServiceMetadata.putIfAbsent(eaiMetadata.getAPIid(), eaiMetadata.getAPIid());
                        });
                        remoteService.setMetadata(remoteServiceMetadata);
                        // 同步元数据
                        namingProxy.updateService(remoteService, new NoneSelector());
                    }
                }

                // Removing through the asMap view removes from the cache itself. ConcurrentMap
                // iteration tolerates removal during forEach.
                ConcurrentMap<String, List<String>> eaiSnapshotMap = ESPServerNameCacheUtil.eaiIdCache.asMap();
                //3. 判断eai 是否下线
                eaiSnapshotMap.forEach((k, list) -> {
                    // Null or empty lists are skipped, so their entries are never removed here.
                    if (CollectionUtils.isEmpty(list)){
                        return;
                    }
                    //todo 保存有服务名的instance
                    if (list.contains(name) ){
                        //servicescan 已经存在本地已 不会再重复清理缓存信息
                        if (!remoteServiceMetadata.containsKey(k)){
                            eaiSnapshotMap.remove(k);
                        }
                    }
                });

                //4. 清理eai 缓存
                remoteServiceMetadata.forEach((k,v) ->{
                    String unCachekey = ESPServerNameCacheUtil.getUnCachekey(name, k);
                    if (Objects.nonNull(ESPServerNameCacheUtil.unregistedCache.getIfPresent(unCachekey))){
                        ESPServerNameCacheUtil.unregistedCache.invalidate(unCachekey);
                    }
                    String unCachekeyWithEmptyName = ESPServerNameCacheUtil.getUnCachekey("",k);
                    if (Objects.nonNull(ESPServerNameCacheUtil.unregistedCache.getIfPresent(unCachekeyWithEmptyName))){
                        ESPServerNameCacheUtil.unregistedCache.invalidate(unCachekeyWithEmptyName);
                    }
                });
            }catch (Exception e){
                log.error("dap pull service metadata fail , does not affect business ",e);
                // Only these two error codes end polling. Any other exception is logged and the
                // task is rescheduled.
                if (e instanceof NacosException && (((NacosException) e).getErrCode()==NacosException.NOT_FOUND || ((NacosException) e).getErrCode()==NacosException.SERVER_ERROR)){
                    needStop = true;
                    log.info("serice :" + name + " not exist stop pull");
                    // Removing the key lets a later addServiceMetadataTask restart polling for
                    // this service.
                    serviceMetadataPollingMap.remove(serviceMetadataTaskKey);
                    applicationEventPublisher.publishEvent(new ServiceNotExistEvent(this,name));
                }
            }finally {
                //再次旋转加入，到达周期轮训
                if (!needStop){
                    // The next run starts 3 minutes (180000 ms) after this one finishes, giving a
                    // fixed delay rather than a fixed rate.
                    executor.schedule(this,TimeUnit.MINUTES.toMillis(3),TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    /**
     * true service exist , false service not exist
     */
    public boolean checkServiceExist(String serviceName) {
        // @@ 模糊匹配
        Map<String, String> params = new HashMap<>(4);
        // Asks the server's service-name search for names matching expr within the configured
        // namespace and group.
        params.put("namespaceId", dwDiscoveryProperties.getNamespace());
        params.put("groupName", dwDiscoveryProperties.getGroup());
        params.put("expr", serviceName);
        params.put("responsibleOnly", "true");
        String serviceSearch = null;
        try {
            serviceSearch = namingProxy.reqApi(UtilAndComs.nacosUrlService + "/names", params, "GET");
        } catch (NacosException e) {
            log.error("search service namespace:" + dwDiscoveryProperties.getNamespace() + "group:" + dwDiscoveryProperties.getGroup() + "service:" + serviceName +"error:" ,e);
        }

        // serviceSearch is still null when reqApi threw or itself returned null.
        if (null == serviceSearch){
            // 远程调用出问题，默认存在
            return true;
        }

        SearchServiceResultDto searchServiceResultDto = DWGsonProvider.getGson().fromJson(serviceSearch, SearchServiceResultDto.class);
        Map<String, String[]> serviceMap = searchServiceResultDto.getServices();
        // A response without a services map counts as not existing.
        if (null == serviceMap){
            return false;
        }
        // The result is indexed by the proxy's own namespace id, not by the namespace from the
        // properties.
        String[] nameSpaceServiceArray = serviceMap.get(namingProxy.getNamespaceId());
        if (nameSpaceServiceArray != null){
            List<String> collect = Arrays.stream(nameSpaceServiceArray).filter(
                    groupServiceName -> {
                        // Entries look like group@@service: "DEFAULT_GROUP@@orders" splits into
                        // ["DEFAULT_GROUP", "orders"]. Anything that doesn't split into exactly
                        // two parts is rejected.
                        String[] groupServiceStr = groupServiceName.split("@@");
                        if (groupServiceStr.length == 2){
                            // group@@serviceName 限定查询条件，必须匹配group + serviceName
                            return groupServiceStr[0].equals(dwDiscoveryProperties.getGroup()) && groupServiceStr[1].equals(serviceName);
                        }
                        return false;
                    }
            ).collect(Collectors.toList());
            // Only exactly one exact match counts; zero or several give false.
            if (collect.size() == 1){
                return true;
            }
        }
        return false;
    }

    @Override
    public void destroy() throws Exception {
        // After shutdown the pool refuses new schedules, so no poll chain can continue once a run
        // tries to reschedule itself.
        executor.shutdown();
    }
}
