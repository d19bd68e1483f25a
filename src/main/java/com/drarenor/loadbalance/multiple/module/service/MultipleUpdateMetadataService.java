/*
 * Routes metadata updates to per-app child contexts when several apps run in one process. Calls
 * without an appId are rejected, because the app cannot be deduced. Calls with an appId first
 * require the app to be known to DWSourceAppAwareUtils, then hand the work to the
 * IUpdateMetadataService of that app's context from the factory. For an instance update on an app
 * that has no context yet, an empty GroupedMetadata is first bound under the key the config reads,
 * and the app's context objects are then requested. The environment and event publisher arrive
 * through Spring's Aware callbacks.
 */
package com.drarenor.loadbalance.multiple.module.service;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.nacos.api.exception.NacosException;
import com.drarenor.app.merge.DWSourceAppAwareUtils;
import com.drarenor.loadbalance.multiple.metadata.GroupedMetadata;
import com.drarenor.loadbalance.multiple.namespace.DWMultipleLoadBalancerClientFactory;
import com.drarenor.loadbalance.service.IUpdateMetadataService;
import com.drarenor.loadbalance.service.UpdateMetadataService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;

public class MultipleUpdateMetadataService extends UpdateMetadataService implements EnvironmentAware, ApplicationEventPublisherAware {
    DWMultipleLoadBalancerClientFactory dwMultipleLoadBalancerClientFactory;
    Environment environment;
    ApplicationEventPublisher applicationEventPublisher;

    public MultipleUpdateMetadataService(DWMultipleLoadBalancerClientFactory dwMultipleLoadBalancerClientFactory) {
        this.dwMultipleLoadBalancerClientFactory = dwMultipleLoadBalancerClientFactory;
    }

    /**
     * Always throws, so callers must use the overload that takes an appId.
     */
    @Override
    public void updateInstanceMetadata(Map<String, int[]> metaDataMap) {
        //多模式必须有类似Path的Key，不然无法分类
        throw new RuntimeException("can't deduce appId");
    }

    @Override
    public void updateServiceMetadataIfNeed() throws NacosException {
        //多模式必须有类似Path的Key，不然无法分类
        throw new RuntimeException("can't deduce appId");
    }

    @Override
    public void updateInstanceMetadata(String appId, Map<String, int[]> metaDataMap) {
        // An unknown appId fails here, before any context is looked up or created.
        if (DWSourceAppAwareUtils.getAppMergedInfo().getSourceInfo(appId) == null) {
            throw new RuntimeException("can't find app:" + appId);
        }
        // When the app already has a context, its own update service does the work.
        if (dwMultipleLoadBalancerClientFactory.getContextNames().contains(appId)) {
            IUpdateMetadataService updateMetadataService = dwMultipleLoadBalancerClientFactory.getInstance(appId, IUpdateMetadataService.class);
            updateMetadataService.updateInstanceMetadata(metaDataMap);
        } else {
            // When the environment is not a ConfigurableEnvironment, the update is skipped without
            // error.
            if (this.environment instanceof ConfigurableEnvironment) {
                GroupedMetadata groupedMetadata = new GroupedMetadata();
                groupedMetadata.setApiSet(new HashSet<>());
                groupedMetadata.setApiSetV2(new HashSet<>());
                groupedMetadata.setGroup(appId);
                ConfigurableEnvironment configurableEnvironment = (ConfigurableEnvironment) this.environment;
                // This binds empty API sets under "multiple.app.metadata.app.." plus the appId,
                // the key that dwDiscoveryProperties reads with that app's name. It is added last,
                // so sources already present take precedence for the same key.
                configurableEnvironment.getPropertySources().addLast(new MapPropertySource("multiple.app.metadata.namespace." + appId,
                        Collections.singletonMap("multiple.app.metadata.app.." + appId, groupedMetadata)));
                // NacosDiscoveryProperties is requested from the app's context before the update
                // service, and its return value is discarded.
                this.dwMultipleLoadBalancerClientFactory.getInstance(appId, NacosDiscoveryProperties.class);
                IUpdateMetadataService updateMetadataService = this.dwMultipleLoadBalancerClientFactory.getInstance(appId, IUpdateMetadataService.class);
                updateMetadataService.updateInstanceMetadata(metaDataMap);
            }
        }
    }

    @Override
    public void updateServiceMetadataIfNeed(String appId) throws NacosException {
        if (DWSourceAppAwareUtils.getAppMergedInfo().getSourceInfo(appId) == null) {
            throw new RuntimeException("can't find app:" + appId);
        }
        // Unlike instance updates, an app with no context here is left unchanged and no context is
        // created.
        if (dwMultipleLoadBalancerClientFactory.getContextNames().contains(appId)) {
            IUpdateMetadataService updateMetadataService = dwMultipleLoadBalancerClientFactory.getInstance(appId, IUpdateMetadataService.class);
            updateMetadataService.updateServiceMetadataIfNeed();
        }
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }
}
