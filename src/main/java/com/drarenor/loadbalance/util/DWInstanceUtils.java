/*
 * Gathers metadata key names and limits as constants, plus a helper that pulls versioned paths out
 * of a metadata map.
 */
package com.drarenor.loadbalance.util;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DWInstanceUtils {
    public static final String INSTANCE_VERSION = "version";
    public static final String VERSION_INFO_PREFIX = "dw-version-info";
    public static final String API_INFO_PREFIX = "api-info";
    public static final String VERSION_PATH = "path";
    public static final String API_ID = "api-id";
    public static final String EAI_RETRY_INTERVAL = "eai.hostRetryInterval";
    public static final String EAI_RETRY_TIMES = "eai.hostRetryTimes";
    public static final String EAI_CONCURRENCE = "eai.hostConcurrence";
    public static final String EAI_RESTFUL_PATH = "eai.restfulPath";
    public static final String EAI_CALLBACK_PATH = "eai.callbackPath";


    public static final int MAX_INSTANCE = 1024;

    /**
     * The library version this instance registered with.
     */
    public static String CURRENT_VERSION;

    public static List<String> filterVersionedPath(Map<String, String> metaData) {
        // The whole key must match: "dw-version-info.3.path" matches, and because the dots are
        // unescaped, any single character may stand in their place. Values come back in the map's
        // iteration order.
        return metaData.entrySet().stream().filter(entry -> entry.getKey().matches(VERSION_INFO_PREFIX + ".\\d{1,}.path")).map(entry -> entry.getValue()).collect(Collectors.toList());

    }
}
