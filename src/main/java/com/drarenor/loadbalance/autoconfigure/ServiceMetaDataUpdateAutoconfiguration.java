/*
 * Declares one UpdateMetadataService bean, a DefaultUpdateMetadataService wired from the Nacos
 * registration, Nacos service registry, Nacos discovery properties, naming proxy and the DW
 * discovery properties.
 */
package com.drarenor.loadbalance.autoconfigure;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.registry.NacosRegistration;
import com.alibaba.cloud.nacos.registry.NacosServiceRegistry;
import com.alibaba.nacos.client.naming.net.NamingProxy;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.drarenor.loadbalance.service.DefaultUpdateMetadataService;
import com.drarenor.loadbalance.service.UpdateMetadataService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Loaded only when drarenor.load.balance.autoCongiguration.flage is set to a value other than
 * false. If the property is absent, no metadata update bean is created.
 */
@Configuration
@ConditionalOnProperty(value = {"drarenor.load.balance.autoCongiguration.flage"}, matchIfMissing = false)
public class ServiceMetaDataUpdateAutoconfiguration {

	// Spring resolves every parameter from the application context. Once the property enables this
	// class, a missing one of these five beans fails startup instead of just skipping this bean.
	@Bean
	public UpdateMetadataService updateMetadataService(NacosRegistration nacosRegistration,
													   NacosServiceRegistry nacosServiceRegistry,
													   NacosDiscoveryProperties nacosDiscoveryProperties,
													   NamingProxy namingProxy,
													   DWDiscoveryProperties dwDiscoveryProperties){
		// The constructor takes the DW properties before the naming proxy, the reverse of this
		// method's parameter order.
		return new DefaultUpdateMetadataService(nacosRegistration,nacosServiceRegistry, nacosDiscoveryProperties,
			dwDiscoveryProperties,namingProxy);
	}
	

}
