/*
 * Holds the shared property names, among them the key that enables both auto-configurations, and
 * the version name used when a tenant has no mapped version.
 */
package com.drarenor.loadbalance.constant;

public class DWLoadbalanceConstant {
    public static final String DWLOAD_BALANCE_CONFIGURE_ENABLE_FLAGE="drarenor.load.balance.autoCongiguration.flage";
    public static final String DWLOAD_BALANCE_ENABLE="dwloadBalanceEnable";
    public static final String DWDSICOVER_SERVER="dwdiscoveryServer";
    public static final String DWDSICOVER_WATCH_DELAY="dwdiscoveryWatchDelay";
    /**
     * 默认的服务版本名称
     */
    public static final String DEFAULT_INSTANCE_VERSION="default";
}
