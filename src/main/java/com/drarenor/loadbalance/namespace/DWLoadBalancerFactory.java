package com.drarenor.loadbalance.namespace;

import org.springframework.cloud.client.loadbalancer.ServiceInstanceChooser;

/**
 * Gives the instance chooser of a service.
 */
public interface DWLoadBalancerFactory {
	ServiceInstanceChooser getInstance(String serviceId);
}
