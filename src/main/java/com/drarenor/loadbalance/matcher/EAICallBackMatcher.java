package com.drarenor.loadbalance.matcher;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;

/**
 * Its order value lies between those of EAIMatcher and UrlPathMatcher.
 */
@Order(Ordered.LOWEST_PRECEDENCE - 1000)
public class EAICallBackMatcher implements DWMatcher {
    //callback path
    private static final String EAIPATH_PATTERN_CALLBACK = "/eai/**/callback";
    AntPathMatcher antPathMatcher = new AntPathMatcher();

    private boolean pathMatches(String pattern, String path) {
        return antPathMatcher.match(pattern, path);
    }
    @Override
    public String prefix() {
        return "EAI";
    }

    @Override
    public boolean canApply(HttpUriRequest request) {
        Header callbackHeader = request.getFirstHeader("digi-callback-callback");
        if (null != callbackHeader && StringUtils.hasText(callbackHeader.getValue()) && pathMatches(EAIPATH_PATTERN_CALLBACK, request.getURI().getPath())) {
            return true;
        }
        return false;
    }

    @Override
    public String getCacheKey(HttpUriRequest request) {
        // Reads the last header while canApply checks the first; with a single header the two are
        // the same. When the header is absent this throws NullPointerException, so it must be
        // called only after canApply.
        Header callbackHeader = request.getLastHeader("digi-callback-callback");
        return callbackHeader.getValue();
    }

    @Override
    public boolean match(String pattern, HttpUriRequest request) {
        //key = matchertype | cachekey
        String apiId = prefix() + "|" + getCacheKey(request);
        // For example, header value cb1 gives "EAI|cb1", compared by exact equality rather than as
        // a pattern.
        return apiId.equals(pattern);
    }
}
