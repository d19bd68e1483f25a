/*
 * Holds the property key that switches multi-app support on.
 */
package com.drarenor.loadbalance.multiple.util;

public class MutipleConstant {
    /**
     * 多应用 启用  环境变量
     * */
    public static final String MUTIPLE_ENV_ENABLE = "dap.multiple-app-env";

}
