/*
 * Maps tenant ids to service versions from the Apollo namespace serviceName_TenantVersion, where
 * each property name is a version and its value a comma list of tenant ids. The map is filled at
 * construction and rebuilt on every change, and lookups fall back to the default version.
 */
package com.drarenor.loadbalance.client.config;

import static com.drarenor.loadbalance.constant.DWLoadbalanceConstant.DEFAULT_INSTANCE_VERSION;

import com.ctrip.framework.apollo.Config;
import com.ctrip.framework.apollo.ConfigService;
import com.ctrip.framework.apollo.core.utils.StringUtils;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class DWDefaultTenantServiceConfig implements TenantServiceConfig {
    private final String tenantVersionSuffix="TenantVersion";
    private final String serviceNameSpace;

    /**
     * Volatile, so a map swapped in by the change listener is seen at once by threads calling
     * getServiceVersion.
     */
    public volatile Map<String,String> tenantVersionMap=new ConcurrentHashMap<>();
    public DWDefaultTenantServiceConfig(final String serviceName){
        serviceNameSpace=serviceName+"_"+tenantVersionSuffix;
        Config config= ConfigService.getConfig(serviceNameSpace);
        fillTenantVersion(config);
        // On any change a new map is built from scratch and then replaces the old one, so tenants
        // dropped from the config no longer map to a version and lookups never see a half-built map.
        config.addChangeListener(changeEvent -> {
            fillTenantVersion(config);
        });

    }

    /**
     * Example: v2=t1,t2 gives t1 to v2 and t2 to v2; parts are not trimmed, so "t1, t2" stores "
     * t2", and a tenant listed under two versions keeps whichever is read last.
     */
    public void fillTenantVersion(Config config){
        Map<String,String> versionMap=new ConcurrentHashMap<>();
        config.getPropertyNames().stream().forEach(version->{
            String property = config.getProperty(version, null);
            if(Objects.nonNull(property))
                Arrays.stream(property.split(",")).forEach(tenantId->{
                    versionMap.put(tenantId,version);
                });
        });
        tenantVersionMap=versionMap;
    }

    @Override
    public String getServiceVersion(String tenantId) {
        // Null or empty ids skip the map lookup and get the default version.
        if(StringUtils.isEmpty(tenantId))
            return  DEFAULT_INSTANCE_VERSION;
        return tenantVersionMap.getOrDefault(tenantId, DEFAULT_INSTANCE_VERSION);
    }
}
