/*
 * Under the same enable property as the client configuration, registers a tenant id service if
 * none exists. It also exposes DWHttpLoadbalanceRoute as an HttpRoutePlanner bean over the chooser
 * factory, so HttpClient routing resolves tenants before picking instances.
 */
package com.drarenor.loadbalance.client.autoconfigure;

import static com.drarenor.loadbalance.constant.DWLoadbalanceConstant.DWLOAD_BALANCE_CONFIGURE_ENABLE_FLAGE;

import com.drarenor.loadbalance.client.DWHttpLoadbalanceRoute;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.drarenor.loadbalance.service.TenantIdService;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = DWLOAD_BALANCE_CONFIGURE_ENABLE_FLAGE,
        matchIfMissing = false)
/**
 * tenantid 参数自动配置
 */
public class DWTenantAutoConfiguration {
    @Bean
    @ConditionalOnMissingBean
    public TenantIdService tenantIdService(){return new TenantIdService();}
    /**
     * Created only when HttpClient is on the classpath, and it needs a DWLoadBalancerClientFactory
     * bean such as the one the client configuration registers.
     */
    @ConditionalOnClass(HttpClient.class)
    @Bean
    HttpRoutePlanner dwHttpLoadbalanceRoute(DWLoadBalancerClientFactory loadBalancerClientFactory) {
        return new DWHttpLoadbalanceRoute(loadBalancerClientFactory);
    }
}
