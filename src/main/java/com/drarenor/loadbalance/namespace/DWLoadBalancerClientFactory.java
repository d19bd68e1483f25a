/*
 * Keeps one Spring child context per client name through NamedContextFactory, building each from
 * the configuration class given to the constructor (DWClientLoadBlanceConfigure by default). It
 * hands out the ServiceInstanceChooser bean from the context named after the requested service id.
 * Each child context sees its own name under the property loadbalancer.client.name.
 */
package com.drarenor.loadbalance.namespace;

import com.drarenor.loadbalance.client.config.DWClientLoadBlanceConfigure;

import org.springframework.cloud.client.loadbalancer.ServiceInstanceChooser;
import org.springframework.cloud.context.named.NamedContextFactory;
import org.springframework.core.env.Environment;

/**
 * An implementation of {@link DWLoadBalancerFactory} that provides a {@link ServiceInstanceChooser} per client.
 *
 */
public class DWLoadBalancerClientFactory extends NamedContextFactory<LoadBalancerClientSpecification> implements DWLoadBalancerFactory{
	
	public static final String NAMESPACE = "loadbalancer";

	/**
	 * The property name for client name.
	 */
	public static final String PROPERTY_NAME = NAMESPACE + ".client.name";

	/**
	 * Constructor sets default configurations.
	 */
	public DWLoadBalancerClientFactory() {
		super(DWClientLoadBlanceConfigure.class, NAMESPACE, PROPERTY_NAME);
	}

	public DWLoadBalancerClientFactory(Class<?> configurationClass, String nameSpace, String propertyName) {
		super(configurationClass, nameSpace, propertyName);
	}

	/**
	 * Reads the name from the environment of a child context, where the factory stored it under
	 * PROPERTY_NAME; gives null when the property is unset.
	 */
	public String getName(Environment environment) {
		return environment.getProperty(PROPERTY_NAME);
	}

	@Override
	public ServiceInstanceChooser getInstance(String serviceId) {
		// Finds the chooser bean in the child context named by serviceId; NamedContextFactory
		// creates that context on its first request and reuses it afterwards.
		return getInstance(serviceId, ServiceInstanceChooser.class);
	}

}
