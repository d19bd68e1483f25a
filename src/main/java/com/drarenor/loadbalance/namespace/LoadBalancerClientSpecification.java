/*
 * Pairs a client name with configuration classes, the shape NamedContextFactory reads when it
 * builds the child context of that name.
 */
package com.drarenor.loadbalance.namespace;

import org.springframework.cloud.context.named.NamedContextFactory;

/**
 * Extra configuration classes of the child context of one client.
 */
public class LoadBalancerClientSpecification implements NamedContextFactory.Specification {

	private final String name;

	/**
	 * The array is returned as given, without a copy.
	 */
	private final Class<?>[] configuration;

	public LoadBalancerClientSpecification(String name, Class<?>[] configuration) {
		this.name = name;
		this.configuration = configuration;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Class<?>[] getConfiguration() {
		return configuration;
	}
}
