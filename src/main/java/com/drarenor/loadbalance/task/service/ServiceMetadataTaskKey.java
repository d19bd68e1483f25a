/*
 * Value key for one service metadata poll, usable in hash maps and sets. Two keys are equal only
 * when all five fields match.
 */
package com.drarenor.loadbalance.task.service;

import java.util.Objects;

/**
 * Identifies one service metadata poll.
 */
public class ServiceMetadataTaskKey {

    private final String namespace;

    private final String group;

    private final String clusterName;

    private final String serviceName;

    /**
     * dap takes part in identity, so two keys that differ only in dap are different keys.
     */
    private final boolean dap;

    public ServiceMetadataTaskKey(String namespace, String group, String clusterName, String serviceName, boolean dap) {
        this.namespace = namespace;
        this.group = group;
        this.clusterName = clusterName;
        this.serviceName = serviceName;
        this.dap = dap;
    }

    public String getServiceName() {
        return serviceName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServiceMetadataTaskKey)) return false;
        ServiceMetadataTaskKey that = (ServiceMetadataTaskKey) o;
        // Objects.equals tolerates null strings and treats two nulls as equal.
        return dap == that.dap && Objects.equals(namespace, that.namespace) && Objects.equals(group, that.group)
                && Objects.equals(clusterName, that.clusterName) && Objects.equals(serviceName, that.serviceName);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, which keeps the equals/hashCode
        // contract.
        return Objects.hash(namespace, group, clusterName, serviceName, dap);
    }
}
