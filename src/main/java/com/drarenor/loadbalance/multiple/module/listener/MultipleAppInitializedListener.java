/*
 * Runs once the embedded web server is up. It collects target resources from the environment and
 * groups them by the app name derived from each resource's prefix. Each app's resources go through
 * both scanners into one GroupedMetadata. That metadata is appended to the environment as a
 * property source named after the app. The multi-app load balancer factory is then asked for that
 * app's NacosDiscoveryProperties, which the existing note says creates the app's child context.
 * The property source is added before that call, so it already exists when the app's context is
 * built. After all apps are handled, a single InstanceRegisteredEvent is published.
 */
package com.drarenor.loadbalance.multiple.module.listener;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.drarenor.loadbalance.multiple.metadata.GroupedMetadata;
import com.drarenor.loadbalance.multiple.namespace.DWMultipleLoadBalancerClientFactory;
import com.drarenor.loadbalance.multiple.util.MutipleAppUtil;
import com.drarenor.loadbalance.scan.DWCommonScanner;
import com.drarenor.loadbalance.scan.candidate.DWResourceHelper;
import com.drarenor.loadbalance.scan.candidate.DWTargetResource;
import com.drarenor.loadbalance.scan.v2.DWCommonScannerV2;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.cloud.client.discovery.event.InstanceRegisteredEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;

public class MultipleAppInitializedListener implements ApplicationListener<WebServerInitializedEvent>, ApplicationEventPublisherAware {

    private static Log log = LogFactory.getLog(MultipleAppInitializedListener.class);

    DWMultipleLoadBalancerClientFactory dwMultipleLoadBalancerClientFactory;
    DWResourceHelper dwResourceHelper;
    Environment environment;
    DWCommonScanner dwCommonScanner;
    /**
     * Not set by the constructor; Spring fills it through setApplicationEventPublisher before the
     * bean receives events.
     */
    ApplicationEventPublisher applicationEventPublisher;

    DWCommonScannerV2 dwCommonScannerV2;


    public MultipleAppInitializedListener(DWMultipleLoadBalancerClientFactory dwMultipleLoadBalancerClientFactory, DWResourceHelper dwResourceHelper, Environment environment, DWCommonScanner dwCommonScanner, DWCommonScannerV2 dwCommonScannerV2) {
        this.dwMultipleLoadBalancerClientFactory = dwMultipleLoadBalancerClientFactory;
        this.dwResourceHelper = dwResourceHelper;
        this.environment = environment;
        this.dwCommonScanner = dwCommonScanner;
        this.dwCommonScannerV2 = dwCommonScannerV2;
    }

    /**
     * Prefix of each property source name; a dot and the app name are appended, e.g.
     * "multiple.app.metadata.namespace.crm".
     */
    public static final String MULTIPLE_APP_METADATA_NAMESPACE= "multiple.app.metadata.namespace";
    /**
     * Prefix of each property key; its trailing dot plus the added dot give app "crm" the key
     * "multiple.app.metadata.app..crm", whose value is the GroupedMetadata object itself, not a
     * string.
     */
    public static final String MULTIPLE_APP_METADATA_NAME= "multiple.app.metadata.app.";

    @Override
    public void onApplicationEvent(WebServerInitializedEvent event) {
        List<DWTargetResource> dwTargetResource = dwResourceHelper.getDWTargetResource(environment);
        // Collectors.groupingBy throws NullPointerException if getAppName returns null for any
        // prefix, which aborts the whole event before any app is processed.
        Map<String, List<DWTargetResource>> groupedResources = dwTargetResource.stream().collect(Collectors.groupingBy(r -> MutipleAppUtil.getAppName(r.getPrefix())));
        for (Map.Entry<String, List<DWTargetResource>> entry : groupedResources.entrySet()) {
            GroupedMetadata groupedMetadata = new GroupedMetadata();
            // If a scan throws, the failure is logged and the app gets neither metadata nor context.
            try{
                groupedMetadata.setApiSet(this.dwCommonScanner.scan(entry.getValue()));
                groupedMetadata.setApiSetV2(this.dwCommonScannerV2.scan(entry.getValue()));
                groupedMetadata.setGroup(entry.getKey());
            }catch (Exception e){
                log.error("scan app fail app:" + entry.getKey(), e);
                continue;
            }
            // If the environment is not configurable, the metadata is dropped, but the app's
            // context is still created below. addLast gives the source the lowest precedence and
            // replaces any source of the same name left by an earlier event.
            if (environment instanceof ConfigurableEnvironment){
                ((ConfigurableEnvironment)environment).getPropertySources().addLast(
                        new MapPropertySource(MULTIPLE_APP_METADATA_NAMESPACE+"."+entry.getKey(), Collections.singletonMap(MULTIPLE_APP_METADATA_NAME+"."+entry.getKey(),groupedMetadata)));
            }
            // 触发 该应用 子上下文 的创建
            this.dwMultipleLoadBalancerClientFactory.getInstance(entry.getKey(), NacosDiscoveryProperties.class);

        }
        // Published with this listener as source and a null configuration, even when there were no
        // resources or every scan failed.
        applicationEventPublisher.publishEvent(new InstanceRegisteredEvent(this,null));
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }
}
