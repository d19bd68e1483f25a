/*
 * The fallback matcher, keyed on the request path. It applies to any request whose path parses as
 * a URI, uses the raw path as the cache key, and matches instance path metadata against that path
 * as Ant patterns.
 */
package com.drarenor.loadbalance.matcher;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpUriRequest;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.util.AntPathMatcher;

/**
 * It has the highest order value of the three matchers.
 */
@Order(Ordered.LOWEST_PRECEDENCE)
public class UrlPathMatcher implements DWMatcher {
    AntPathMatcher antPathMatcher = new AntPathMatcher();

    @Override
    public boolean canApply(HttpUriRequest request) {
        return isValidUrl(request.getURI().getPath());
    }

    @Override
    public String getCacheKey(HttpUriRequest request) {
        return request.getURI().getPath();
    }

    @Override
    public boolean match(String pattern, HttpUriRequest request) {
        return antPathMatcher.match(pattern, request.getURI().getPath());
    }

    /**
     * Parsing is the only check. A null path makes the URI constructor throw NullPointerException,
     * which is not caught, so the method does not return false in that case.
     */
    public static boolean isValidUrl(String urlString) {
        try {
            new URI(urlString);
            return true;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
