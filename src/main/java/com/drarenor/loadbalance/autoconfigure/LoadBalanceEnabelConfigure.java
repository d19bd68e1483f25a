/*
 * An ImportSelector that imports no classes and is used only for its side effect: it adds a
 * highest-priority property source built from dwloadBalanceEnable. When that value is not "true",
 * it switches off Spring Cloud discovery, Nacos discovery and the flag that gates both DW
 * load-balancer configurations. When it is "true", it maps the dwdiscovery* properties onto the
 * spring.cloud.nacos.discovery keys and switches all three on.
 */
package com.drarenor.loadbalance.autoconfigure;

import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.type.AnnotationMetadata;

/**
* <p>Title: LoadBalanceEnabelConfigure</p>
* <p>Description: 根据客户配置加在负载的配置</p>
*
*/
// First of the auto-configurations, so the flags it writes are in place before their conditions are read.
@AutoConfigureOrder(Ordered.HIGHEST_PRECEDENCE)
public class LoadBalanceEnabelConfigure implements ImportSelector, EnvironmentAware{

	/**
	 * Name of the property source added to the environment.
	 */
	private static final String LOAD_BALANCE_PROPERTY_SOURCE_NAME = "drarenor.service.load.balance.enable.property";
	
	private Environment environment;

	@Override
	public String[] selectImports(AnnotationMetadata importingClassMetadata) {
		// Only a ConfigurableEnvironment can take a new property source; with any other kind,
		// nothing is written.
		if (ConfigurableEnvironment.class.isInstance(environment)) {
			ConfigurableEnvironment configEnv = (ConfigurableEnvironment) environment;
			LinkedHashMap<String, Object> propertyMap = new LinkedHashMap<>();
			String dwloadBalanceEnable = configEnv.getProperty("dwloadBalanceEnable"); 
			// Any value other than a case-insensitive "true", including a missing one, disables
			// discovery.
			if(!"true".equalsIgnoreCase(dwloadBalanceEnable)) {
				propertyMap.put("spring.cloud.discovery.enabled", "false");
				propertyMap.put("drarenor.load.balance.autoCongiguration.flage", "false");
				propertyMap.put("spring.cloud.nacos.discovery.enabled", "false");
			}else {
				// When a dwdiscovery property is missing, the map holds null for its key, and
				// property lookup then moves on to the next source instead of using that entry.
				propertyMap.put("spring.cloud.nacos.discovery.watchDelay", configEnv.getProperty("dwdiscoveryWatchDelay"));
				propertyMap.put("spring.cloud.nacos.discovery.server-addr", configEnv.getProperty("dwdiscoveryServer"));
				// Credentials are added only when non-blank, so blank values don't hide
				// credentials set elsewhere.
				if(StringUtils.isNotBlank(configEnv.getProperty("dwdiscoveryUsername"))) {
					propertyMap.put("spring.cloud.nacos.discovery.username", configEnv.getProperty("dwdiscoveryUsername"));
				}
				if(StringUtils.isNotBlank(configEnv.getProperty("dwdiscoveryPassword"))) {
					propertyMap.put("spring.cloud.nacos.discovery.password", configEnv.getProperty("dwdiscoveryPassword"));
				}
				propertyMap.put("spring.cloud.discovery.enabled", "true");
				propertyMap.put("drarenor.load.balance.autoCongiguration.flage", "true");
				propertyMap.put("spring.cloud.nacos.discovery.enabled", "true");
				
			}
			MapPropertySource propertySource = new MapPropertySource(LOAD_BALANCE_PROPERTY_SOURCE_NAME,propertyMap);
			// addFirst puts this source ahead of all others, so these values override the same
			// keys in application properties.
			configEnv.getPropertySources().addFirst(propertySource);
		}
		// The empty array means no configuration classes are imported.
		return new String[0];
	}

	@Override
	public void setEnvironment(Environment environment) {
		this.environment = environment;
		
	}

}
