/*
 * Publishes API metadata to Nacos at two levels. updateInstanceMetadata wraps each entry as
 * DWCommonApiMetadata, adds it to the shared apiSetV2, and writes a "dwapi.N" key into the local
 * discovery metadata only for entries the set did not already hold. It then re-registers the
 * instance and calls initEaiApiSet. updateServiceMetadataIfNeed reads the remote service through
 * NamingProxy and writes back only when some id in eaiSetV2 is missing from the remote metadata.
 * The appId overloads ignore appId.
 */
package com.drarenor.loadbalance.service;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.registry.NacosRegistration;
import com.alibaba.cloud.nacos.registry.NacosServiceRegistry;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.pojo.Service;
import com.alibaba.nacos.api.selector.NoneSelector;
import com.alibaba.nacos.client.naming.net.NamingProxy;
import com.drarenor.loadbalance.autoconfigure.DWLoadBalancerAutoConfiguration;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;
import com.drarenor.loadbalance.scan.metadata.compress.DWCommonApiMetadata;

import java.util.Map;
import java.util.Set;

public class DefaultUpdateMetadataService extends UpdateMetadataService {

  private NacosRegistration nacosRegistration;
  private NacosServiceRegistry nacosServiceRegistry;
  private final NacosDiscoveryProperties nacosDiscoveryProperties;
  private DWDiscoveryProperties dwDiscoveryProperties;
  NamingProxy namingProxy;

  public DefaultUpdateMetadataService(NacosRegistration nacosRegistration,
      NacosServiceRegistry nacosServiceRegistry,
      NacosDiscoveryProperties nacosDiscoveryProperties, DWDiscoveryProperties dwDiscoveryProperties, NamingProxy namingProxy) {
    this.nacosRegistration = nacosRegistration;
    this.nacosServiceRegistry = nacosServiceRegistry;
    this.nacosDiscoveryProperties = nacosDiscoveryProperties;
    this.dwDiscoveryProperties = dwDiscoveryProperties;
    this.namingProxy = namingProxy;
  }

  @Override
  public void updateInstanceMetadata(Map<String, int[]> metadata) {

    Set<DWAPiMetadata> apiSetV2 = dwDiscoveryProperties.getApiSetV2();

    for (Map.Entry<String, int[]> entry : metadata.entrySet()) {
      // A null key or an empty tag array throws here, which ends the loop before registration;
      // keys already written stay in the local metadata.
      DWCommonApiMetadata dwCommonApiMetadata = new DWCommonApiMetadata(entry.getKey(), entry.getValue());

      // add returns false for an id and tag array that are already present, so duplicates neither
      // consume a counter value nor add a key. Example: with the counter at 3, a new entry is
      // written as "dwapi.3" and the counter moves to 4.
      if (apiSetV2.add(dwCommonApiMetadata)) {
        nacosDiscoveryProperties.getMetadata().put(
				"dwapi." + DWLoadBalancerAutoConfiguration.apiIndexV2.getAndIncrement(),
				dwCommonApiMetadata.getInstanceApi()
		);
      }
    }

    // Registration happens after every key is put, so a single register call carries all new keys.
    nacosServiceRegistry.register(nacosRegistration);
    dwDiscoveryProperties.initEaiApiSet();
  }

  @Override
  public void updateServiceMetadataIfNeed() throws NacosException {

    Service remoteService = namingProxy.queryService(
            nacosDiscoveryProperties.getService(), nacosDiscoveryProperties.getGroup());

    Map<String, String> remoteServiceMetadata = remoteService.getMetadata();

    Set<DWAPiMetadata> eaiSetV2 = dwDiscoveryProperties.getEaiSetV2();

    // The scan stops at the first id missing from the remote metadata; if none is missing, no
    // update is sent.
    boolean metadataChanged = false;
    for (DWAPiMetadata eaiApi : eaiSetV2) {
      if (!remoteServiceMetadata.containsKey(eaiApi.getAPIid())) {
        metadataChanged = true;
        break;
      }
    }

    if (metadataChanged) {

      eaiSetV2.stream().forEach(eaiMetadata ->{
        // putIfAbsent leaves existing remote values untouched and stores the id as its own value
        // only for missing keys.
        remoteServiceMetadata.putIfAbsent(eaiMetadata.getAPIid(), eaiMetadata.getAPIid());
      });

      remoteService.setMetadata(remoteServiceMetadata);
      namingProxy.updateService(remoteService, new NoneSelector());
    }
  }

  @Override
  public void updateInstanceMetadata(String appId, Map<String, int[]> metadata) {
    updateInstanceMetadata(metadata);
  }

  @Override
  public void updateServiceMetadataIfNeed(String appId) throws NacosException {
    updateServiceMetadataIfNeed();
  }
}
