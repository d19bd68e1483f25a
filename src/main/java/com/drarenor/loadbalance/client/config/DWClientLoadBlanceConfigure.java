/*
 * Builds the tenant-aware chooser for the service named by loadbalancer.client.name. It makes a
 * tenant-to-version config for that name and the EAI matchers, then a
 * DWClientTenantRoundLoadBalancer that receives discovery, the version config, the Nacos watcher
 * and all DWMatcher beans in sorted order.
 */
package com.drarenor.loadbalance.client.config;

import com.alibaba.nacos.api.exception.NacosException;
import com.drarenor.loadbalance.loadbalancer.DWClientTenantRoundLoadBalancer;
import com.drarenor.loadbalance.matcher.DWMatcher;
import com.drarenor.loadbalance.matcher.EAICallBackMatcher;
import com.drarenor.loadbalance.matcher.EAIMatcher;
import com.drarenor.loadbalance.watch.NacosServerListWatcher;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.loadbalancer.ServiceInstanceChooser;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.OrderComparator;
import org.springframework.core.env.Environment;

@Configuration
public class DWClientLoadBlanceConfigure {

    @Bean
    TenantServiceConfig defaultTenantServiceConfig(Environment environment){
        // A missing property gives a null name, so the Apollo namespace becomes
        // null_TenantVersion.
        String serviceName=environment.getProperty("loadbalancer.client.name");
        return new DWDefaultTenantServiceConfig(serviceName);
    }

    /**
     * Made only when no other ServiceInstanceChooser bean exists.
     */
    @Bean
    @ConditionalOnMissingBean
    public ServiceInstanceChooser reactorServiceInstanceLoadBalancer(Environment environment, DiscoveryClient discoveryClient,
                                                                     TenantServiceConfig tenantServiceConfig,
                                                                     NacosServerListWatcher nacosServerListWatcher,
                                                                     List<DWMatcher> matchers) throws NacosException {
        // Sorts the injected list in place using the Ordered interface only, not @Order
        // annotations; matchers that do not implement Ordered go last.
        OrderComparator.sort(matchers);
        String name = environment.getProperty("loadbalancer.client.name");
        return new DWClientTenantRoundLoadBalancer(discoveryClient,tenantServiceConfig,name,nacosServerListWatcher,matchers);
    }


    /**
     * eaiMatcher, eaiCallBackMatcher and the client configuration's urlPathMatcher make up the
     * matcher list when all are registered.
     */
    @Bean
    DWMatcher eaiMatcher(NacosServerListWatcher nacosServerListWatcher, Environment environment, DiscoveryClient discoveryClient){
        return new EAIMatcher(nacosServerListWatcher,environment,discoveryClient);
    }

    @Bean
    DWMatcher eaiCallBackMatcher(){
        return new EAICallBackMatcher();
    }
}
