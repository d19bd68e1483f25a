/*
 * Holds the discovery-registration settings that Spring injects from properties, along with API
 * metadata sets that other code assigns later. After injection, afterPropertiesSet splits the
 * comma-separated route key and token names into the lists the list getters return. initEaiApiSet
 * must run only after setApiSetV2 has supplied a non-null set. It copies into eaiSetV2 each entry
 * whose first tag has bit 0x4 or 0x8 set. getRegisterName picks the registration name from appId
 * and falls back to the Spring application name.
 */
package com.drarenor.loadbalance.discovery;

import com.drarenor.loadbalance.scan.metadata.ApiMetadata;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;

public class DWDiscoveryProperties implements InitializingBean {

    /**
     * The #{null} default is a SpEL expression, so an unset property leaves the field null rather
     * than an empty string; the other #{null} fields behave the same way.
     */
    @Value("${dwdiscoveryPort:#{null}}")
    private String port;

    @Value("${dwdiscoveryIp:#{null}}")
    private String ip;

    /**
     * When the property is absent, the version is the literal text "default".
     */
    @Value("${dwappVersion:default}")
    private String appVersion;

    @Value("${dwappDescribe:#{null}}")
    private String dwappDescribe;

    @Value("${dwdiscoveryWatchDelay:#{null}}")
    private String watchDelay;

    @Value("${appId:#{null}}")
    private String appid;

    @Value("${spring.application.name:#{null}}")
    private String springApplicationName;

    @Value("${dwdiscoveryUsername:#{null}}")
    private String username;

    @Value("${dwdiscoveryPassword:#{null}}")
    private String password;

    @Value("${dwdiscoveryNamespace:public}")
    private String namespace;

    /**
     * Injection overwrites this initializer with the property or its "DEFAULT" default. The
     * initializer only shows through when the object is built without Spring injection, and the
     * same holds for group.
     */
    @Value("${dwdiscoveryClusterName:DEFAULT}")
    private String clusterName = "DEFAULT";

    @Value("${dwdiscoveryGroup:DEFAULT_GROUP}")
    private String group = "DEFAULT_GROUP";

    /**
     * Kept as raw text and not parsed in this class, so any value other than the default "false"
     * passes through unchanged.
     */
    @Value("${dwallVersionAble:false}")
    private String allVersionAble;

    /**
     * The default yields two names that differ only in letter case, and splitting keeps them as
     * separate entries.
     */
    @Value("${routeKeyNames:routerKey,Routerkey}")
    private String routeKeyNames; // 使用英文逗号作为分隔符
    @Value("${tokenNames:token,digi-middleware-auth-user}")
    private String tokenNames; // 使用英文逗号作为分隔符

    /**
     * The empty default makes a missing context path an empty string, not null.
     */
    @Value("${server.servlet.context-path:}")
    private String contextPath; // 服务的根目录

    @Value("${dw.eai.unregisted.cache.inital:200}")
    private int eai_unregisted_cache_inital;

    @Value("${dw.eai.unregisted.cache.max:600}")
    private long eai_unregisted_cache_max;

    /**
     * Durations are in milliseconds: 1800000 is 30 minutes here, and the registered default of
     * 43200000 is 12 hours.
     */
    @Value("${dw.eai.unregisted.cache.millis:1800000}")
    private long eai_unregisted_cache_millis;

    @Value("${dw.eai.registed.cache.inital:300}")
    private int eai_registed_cache_inital;

    @Value("${dw.eai.registed.cache.max:600}")
    private long eai_registed_cache_max;

    @Value("${dw.eai.registed.cache.millis:43200000}")
    private long eai_registed_cache_millis;

    /**
     * The empty default converts to null for an Integer, so these three heartbeat values stay null
     * unless configured.
     */
    @Value("${dwdiscoveryHeartBeatIntervalSec:}")
    private Integer heartBeatInterval;

    @Value("${dwdiscoveryHeartBeatTimeoutSec:}")
    private Integer heartBeatTimeout;

    @Value("${dwdiscoveryIpDeleteTimeoutSec:}")
    private Integer ipDeleteTimeout;

    /**
     * Both lists stay null until afterPropertiesSet fills them.
     */
    private List<String> routeKeyNamesList;
    private List<String> tokenNamesList;


    private Set<ApiMetadata> apiSet = new HashSet<>();
    /**
     * Unlike apiSet, this has no initializer and is null until setApiSetV2 is called.
     */
    private Set<DWAPiMetadata> apiSetV2;

    /**
     * Starts empty and only grows through initEaiApiSet; the getter hands out this same live set.
     */
    private Set<DWAPiMetadata> eaiSetV2 = new HashSet<>();

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Set<ApiMetadata> getApiSet() {
        return apiSet;
    }

    public void setApiSet(Set<ApiMetadata> apiSet) {
        this.apiSet = apiSet;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getSpringApplicationName() {
        return springApplicationName;
    }

    public void setSpringApplicationName(String springApplicationName) {
        this.springApplicationName = springApplicationName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getGroup() {
        return group;
    }

    public String getDwappDescribe() {
        return dwappDescribe;
    }

    public void setDwappDescribe(String dwappDescribe) {
        this.dwappDescribe = dwappDescribe;
    }

    public void setGroup(String group) {
        this.group = group;
    }


    public String getWatchDelay() {
        return watchDelay;
    }

    public void setWatchDelay(String watchDelay) {
        this.watchDelay = watchDelay;
    }

    public String getAllVersionAble() {
        return allVersionAble;
    }

    public void setAllVersionAble(String allVersionAble) {
        this.allVersionAble = allVersionAble;
    }

    public String getRouteKeyNames() {
        return routeKeyNames;
    }

    public void setRouteKeyNames(String routeKeyNames) {
        this.routeKeyNames = routeKeyNames;
    }

    public String getTokenNames() {
        return tokenNames;
    }

    public void setTokenNames(String tokenNames) {
        this.tokenNames = tokenNames;
    }

    public List<String> getRouteKeyNamesList() {
        return routeKeyNamesList;
    }

    public void setRouteKeyNamesList(List<String> routeKeyNamesList) {
        this.routeKeyNamesList = routeKeyNamesList;
    }

    public List<String> getTokenNamesList() {
        return tokenNamesList;
    }

    public void setTokenNamesList(List<String> tokenNamesList) {
        this.tokenNamesList = tokenNamesList;
    }

    public Set<DWAPiMetadata> getApiSetV2() {
        return apiSetV2;
    }

    public void setApiSetV2(Set<DWAPiMetadata> apiSetV2) {
        this.apiSetV2 = apiSetV2;
    }

    public Set<DWAPiMetadata> getEaiSetV2() {
        return eaiSetV2;
    }

    /**
     * 筛选出所有eai接口
     */
    public void initEaiApiSet() {
        // The filter runs in parallel, but forEachOrdered performs the adds one at a time, so the
        // plain HashSet is never written concurrently. This throws if apiSetV2 is still null.
        apiSetV2.parallelStream().filter(dwaPiMetadata -> {
            // Only the first tag is examined, so every entry needs a non-empty tags array.
            int tag = dwaPiMetadata.getTags()[0];
            // The two masked values are each 0 or positive, so the sum exceeds zero when either
            // bit is set. For example, tag 12 gives 4+8 and is kept, tag 4 gives 4+0 and is kept,
            // and tag 3 gives 0+0 and is dropped.
            return (tag & 0x0000_0004) + (tag & 0x0000_0008) > 0;
        }).forEachOrdered(dwaPiMetadata ->
                eaiSetV2.add(dwaPiMetadata)
        );
    }

    //注册到注册中心的名称
    public String getRegisterName() {
        // A whitespace-only appId counts as blank and falls back. The result is null when both
        // appId and spring.application.name are unset.
        if (StringUtils.isNotBlank(appid)) {
            return appid;
        }
        return springApplicationName;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public int getEai_unregisted_cache_inital() {
        return eai_unregisted_cache_inital;
    }

    public long getEai_unregisted_cache_max() {
        return eai_unregisted_cache_max;
    }

    public long getEai_unregisted_cache_millis() {
        return eai_unregisted_cache_millis;
    }

    public int getEai_registed_cache_inital() {
        return eai_registed_cache_inital;
    }

    public long getEai_registed_cache_max() {
        return eai_registed_cache_max;
    }

    public long getEai_registed_cache_millis() {
        return eai_registed_cache_millis;
    }

    public Integer getHeartBeatInterval() {
        return heartBeatInterval;
    }

    public void setHeartBeatInterval(Integer heartBeatInterval) {
        this.heartBeatInterval = heartBeatInterval;
    }

    public Integer getHeartBeatTimeout() {
        return heartBeatTimeout;
    }

    public void setHeartBeatTimeout(Integer heartBeatTimeout) {
        this.heartBeatTimeout = heartBeatTimeout;
    }

    public Integer getIpDeleteTimeout() {
        return ipDeleteTimeout;
    }

    public void setIpDeleteTimeout(Integer ipDeleteTimeout) {
        this.ipDeleteTimeout = ipDeleteTimeout;
    }

    @Override
    public String toString() {
        // Covers only the string settings from port through allVersionAble. The context path, name
        // lists, cache and heartbeat values and the metadata sets are not included.
        return "DWDiscoveryProperties{" +
                "port='" + port + '\'' +
                ", ip='" + ip + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", dwappDescribe='" + dwappDescribe + '\'' +
                ", watchDelay='" + watchDelay + '\'' +
                ", appid='" + appid + '\'' +
                ", springApplicationName='" + springApplicationName + '\'' +
                ", username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", namespace='" + namespace + '\'' +
                ", clusterName='" + clusterName + '\'' +
                ", group='" + group + '\'' +
                ", allVersionAble='" + allVersionAble + '\'' +
                '}';
    }

    /**
     * Runs once after injection and turns each comma-separated property into a list. A blank
     * property gives an empty ArrayList. Splitting keeps surrounding spaces and drops trailing
     * empty pieces, so "routerKey, Routerkey," becomes "routerKey" and " Routerkey".
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        if (StringUtils.isBlank(routeKeyNames)) {
            routeKeyNamesList = new ArrayList<>();
        } else {
            // Collectors.toList gives no guarantee of mutability, so callers that add to this list
            // should not rely on it; the blank branch, by contrast, always yields a mutable
            // ArrayList.
            routeKeyNamesList = Arrays.stream(routeKeyNames.split(","))
                    .collect(Collectors.toList());
        }

        if (StringUtils.isBlank(tokenNames)) {
            tokenNamesList = new ArrayList<>();
        } else {
            tokenNamesList = Arrays.stream(tokenNames.split(","))
                    .collect(Collectors.toList());
        }
    }
}
