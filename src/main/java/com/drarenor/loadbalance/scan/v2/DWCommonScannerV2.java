/*
 * Runs each v2 candidate over the same target resources and merges all of their results into one
 * set.
 */
package com.drarenor.loadbalance.scan.v2;

import com.drarenor.loadbalance.scan.candidate.DWTargetResource;
import com.drarenor.loadbalance.scan.candidate.v2.DWApiCandidate;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the compressed api metadata of all v2 candidates.
 */
public class DWCommonScannerV2 {

    /**
     * A null list makes scan return an empty set instead of failing.
     */
    List<DWApiCandidate> apiCandidates;

    public DWCommonScannerV2(List<DWApiCandidate> apiCandidates) {
        this.apiCandidates = apiCandidates;
    }

    @SuppressWarnings("unchecked")
    public Set<DWAPiMetadata> scan(List<DWTargetResource> targetResourceList) throws IOException {
        // A HashSet keeps one entry per equal metadata when candidates overlap, and it does not
        // keep insertion order.
        Set<DWAPiMetadata> apiSet = new HashSet<>();
        if (apiCandidates == null) {
            return apiSet;
        }
        for (DWApiCandidate apiCandidate : apiCandidates) {
            // An IOException from any candidate ends the scan and propagates to the caller.
            apiSet.addAll(apiCandidate.resolver(targetResourceList));
        }
        return apiSet;
    }
}
