package com.drarenor.loadbalance.service;

import com.alibaba.nacos.api.exception.NacosException;

import java.util.Map;

/**
 * Updates this instance's api metadata and its service's metadata in the registry at run time.
 */
public abstract class UpdateMetadataService {

  /**
   * Adds the apis (id to tags) that are new to the instance metadata and registers again.
   */
  public abstract void updateInstanceMetadata(Map<String, int[]> metadata);

  /**
   * Writes the EAI ids missing from the service metadata.
   */
  public abstract void updateServiceMetadataIfNeed() throws NacosException;

  public abstract void updateInstanceMetadata(String appId, Map<String, int[]> metadata);

  public abstract void updateServiceMetadataIfNeed(String appId) throws NacosException;
}
