package com.drarenor.loadbalance.discovery;

import com.alibaba.nacos.api.naming.listener.Event;

/**
 * Receives the naming events of a watched service.
 */
@FunctionalInterface
public interface DWDiscoveryEventCallback {
    void run(Event event);
}
