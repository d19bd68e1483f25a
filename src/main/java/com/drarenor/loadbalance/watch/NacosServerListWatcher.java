/*
 * Subscribes to Nacos naming changes for one service, limited to the configured group and cluster,
 * and forwards each NamingEvent to a DWDiscoveryEventCallback. The naming service comes from the
 * NacosServiceManager built from the discovery properties. A failed subscription is logged and
 * then rethrown to the caller.
 */
package com.drarenor.loadbalance.watch;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.NacosServiceManager;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.listener.NamingEvent;
import com.drarenor.loadbalance.discovery.DWDiscoveryEventCallback;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NacosServerListWatcher {
    private static Log log = LogFactory.getLog(NacosServerListWatcher.class);

    NacosServiceManager nacosServiceManager;
    private NacosDiscoveryProperties nacosDiscoveryProperties;
    public NacosServerListWatcher(NacosServiceManager nacosServiceManager, NacosDiscoveryProperties nacosDiscoveryProperties){
        this.nacosServiceManager = nacosServiceManager;
        this.nacosDiscoveryProperties = nacosDiscoveryProperties;
    }
    public void watch(String serviceName, DWDiscoveryEventCallback eventCallback) throws NacosException{
        try {
            log.info("watch app:"+serviceName+",nacosDiscoveryProperties:"+nacosDiscoveryProperties);
            nacosServiceManager.getNamingService(nacosDiscoveryProperties.getNacosProperties()).subscribe(serviceName,
                    nacosDiscoveryProperties.getGroup(),Arrays.asList(nacosDiscoveryProperties.getClusterName()), event -> {
                        // Other event types reaching the listener are ignored.
                        if (event instanceof NamingEvent) {
                            eventCallback.run(event);
                        }
                    });
        }catch (Exception e){
            log.error("fail to subscribe serviceInstances serviceName:"+serviceName,e);
            // Java's precise rethrow lets this catch-all pass the exception on under the declared
            // NacosException.
            throw e;
        }
    }

}
