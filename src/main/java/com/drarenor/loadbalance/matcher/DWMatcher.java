package com.drarenor.loadbalance.matcher;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Decides which requests it handles, the cache key of their instance choice, and whether an
 * instance's versioned path pattern matches them.
 */
public interface DWMatcher {
    boolean canApply(HttpUriRequest request);

    String getCacheKey(HttpUriRequest request);

    boolean match(String pattern, HttpUriRequest request);

    default String prefix() {
        return "";
    }
}
