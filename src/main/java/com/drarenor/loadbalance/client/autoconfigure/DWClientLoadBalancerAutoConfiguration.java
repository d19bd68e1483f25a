/*
 * Registers the load-balancing client beans only when the drarenor enable property is set to a
 * value other than false; if it is missing, nothing here is created. It supplies the chooser
 * factory, a tenant id service, the default route planner built on that factory, and a URL path
 * matcher.
 */
package com.drarenor.loadbalance.client.autoconfigure;

import static com.drarenor.loadbalance.constant.DWLoadbalanceConstant.DWLOAD_BALANCE_CONFIGURE_ENABLE_FLAGE;

import com.drarenor.loadbalance.client.httpclient.DWDefaultHttpLoadbalanceRoute;
import com.drarenor.loadbalance.matcher.DWMatcher;
import com.drarenor.loadbalance.matcher.UrlPathMatcher;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.drarenor.loadbalance.service.TenantIdService;

import org.apache.http.client.HttpClient;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = DWLOAD_BALANCE_CONFIGURE_ENABLE_FLAGE,
        matchIfMissing = false)
public class DWClientLoadBalancerAutoConfiguration {
    @Bean
    @ConditionalOnClass(HttpClient.class)
    public DWLoadBalancerClientFactory loadBalancerClientFactory() {
        return new DWLoadBalancerClientFactory();
    }
    /**
     * DWTenantAutoConfiguration declares the same bean, so whichever is processed later is
     * skipped.
     */
    @Bean
    @ConditionalOnMissingBean
    public TenantIdService tenantIdService(){return new TenantIdService();}
    @ConditionalOnClass(HttpClient.class)
    @Bean
    DWDefaultHttpLoadbalanceRoute dwDefaultHttpLoadbalanceRoute(DWLoadBalancerClientFactory loadBalancerClientFactory) {
        return new DWDefaultHttpLoadbalanceRoute(loadBalancerClientFactory);
    }

    /**
     * Joins the DWMatcher list that DWClientLoadBlanceConfigure sorts and hands to the tenant
     * round load balancer.
     */
    @Bean
    DWMatcher urlPathMatcher(){
        return new UrlPathMatcher();
    }
}
