package com.drarenor.loadbalance.util;

import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Holds the request being routed and its tenant id for the current thread, so the balancer can
 * read them while it chooses an instance.
 */
public class DWLoadBalanceRequestUtils {

    private static final ThreadLocal<HttpUriRequest> REQUEST = new ThreadLocal<>();

    private static final ThreadLocal<String> TENANT_ID = new ThreadLocal<>();

    public static void setRequest(HttpRequestWrapper request) {
        REQUEST.set(request);
    }

    public static HttpUriRequest getRequest() {
        return REQUEST.get();
    }

    public static void setTenantId(String tenantId) {
        TENANT_ID.set(tenantId);
    }

    public static String getTenantId() {
        return TENANT_ID.get();
    }
}
