package com.drarenor.loadbalance.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published when the registry no longer knows a polled service.
 */
public class ServiceNotExistEvent extends ApplicationEvent {

    private final String serviceName;

    public ServiceNotExistEvent(Object source, String serviceName) {
        super(source);
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
