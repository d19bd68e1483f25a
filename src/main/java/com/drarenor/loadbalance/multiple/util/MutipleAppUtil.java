/*
 * Static wrappers over DWSourceAppAwareUtils: one maps a group name to its source app id, two
 * return the current app id.
 */
package com.drarenor.loadbalance.multiple.util;

import com.drarenor.app.merge.DWSourceAppAwareUtils;

public class MutipleAppUtil {

    public static String getAppName(String groupName) {
        return DWSourceAppAwareUtils.getSourceAppId(groupName);
    }

    public static String getCurrentApp() {
        return DWSourceAppAwareUtils.getCurrentAppId();
    }
    public static String getCurrentNameSpaceApp() {
        return DWSourceAppAwareUtils.getCurrentAppId();
    }

}
