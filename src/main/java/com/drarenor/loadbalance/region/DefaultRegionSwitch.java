/*
 * Builds a per-tenant filter for service instances, using two Apollo config namespaces derived
 * from the service name and each instance's image. The first namespace maps the image to its
 * active region, from which a reserved region is derived. The second lists tenants per region. A
 * tenant listed under the reserved region is routed there; everyone else goes to the active
 * region.
 */
package com.drarenor.loadbalance.region;

import com.ctrip.framework.apollo.Config;
import com.ctrip.framework.apollo.ConfigService;
import com.drarenor.loadbalance.util.DWInstanceUtils;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.context.ApplicationContext;

public class DefaultRegionSwitch  implements RegionSwitch{
	
	
	private static Log log = LogFactory.getLog(DefaultRegionSwitch.class);
	ApplicationContext applicationContext;
	/**
	 * Prefix for both namespace names, e.g. "order" gives "order_ar".
	 */
	private String serviceName;
	
	public DefaultRegionSwitch(String serviceName, ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
		this.serviceName = serviceName;
	}
	
	@Override
	public Optional<Predicate<? super ServiceInstance>> getRegionPredicate(String tenantId) {
		return Optional.of(serviceInstance->{
			
			String instanceImage = serviceInstance.getMetadata().get("APPIMAGENAME");
			String instanceRegion = serviceInstance.getMetadata().get("STATEMODE");
			// Instances without image metadata bypass region routing entirely.
			if(StringUtils.isBlank(instanceImage)) {
				return true;
			}
			//设置默认区域
			String targetRegion = null;
			
			String arNameSpace = new StringBuilder().append(serviceName).append("_").append("ar").toString();// region and image
			Config arConfig = ConfigService.getConfig(arNameSpace);
			String activeRegion = arConfig.getProperty(instanceImage, "");
			//返回预留区域,如果没有则返回""
			String preRegion = DWInstanceUtils.getPreRegion(activeRegion);
			// E.g. service "order" and image "img1" give "order_img1_tr".
			String trNameSpace = new StringBuilder().append(serviceName).append("_").append(instanceImage).append("_").append("tr").toString();// region and tenant
			Config trConfig = ConfigService.getConfig(trNameSpace);
			// The tenant namespace must hold exactly two keys, otherwise the instance is rejected.
			if (StringUtils.isBlank(preRegion) || trConfig.getPropertyNames().size() != 2) {
				// 如果不存在预留节点则返回false
				return false;
			}
			String preTenantList = trConfig.getProperty(preRegion, "");
			
			// Tenant entries are split on commas without trimming, so " t1" does not match "t1".
			if(StringUtils.isNotBlank(tenantId) && Arrays.stream(preTenantList.split(","))
				.filter(configTenantId->configTenantId.equals(tenantId)).findAny().isPresent()) {
				targetRegion = preRegion;
			}else {
				targetRegion = activeRegion;
			}
			
			// targetRegion is never null because activeRegion defaults to "", so a missing
			// STATEMODE simply fails.
			if(targetRegion.equals(instanceRegion)) {
				return true;
			}
			return false;
		});
		
	}

}
