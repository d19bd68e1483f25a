/*
 * Contract for resolving a list of DWTargetResource entries into API metadata, with read failures
 * raised as IOException.
 */
package com.drarenor.loadbalance.scan.candidate;

import com.drarenor.loadbalance.scan.metadata.ApiMetadata;

import java.io.IOException;
import java.util.List;

public interface VersionApiCandidate {
    public List<ApiMetadata> resolver(List<DWTargetResource> targetResources) throws IOException;
}
