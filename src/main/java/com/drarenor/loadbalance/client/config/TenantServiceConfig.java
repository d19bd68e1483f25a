package com.drarenor.loadbalance.client.config;

/**
 * Tells which service version a tenant uses.
 */
public interface TenantServiceConfig {
    String getServiceVersion(String tenantId);
}
