package com.drarenor.loadbalance.scan.candidate.v2;

import com.drarenor.loadbalance.scan.candidate.DWTargetResource;

import java.io.IOException;
import java.util.List;

/**
 * Turns the scanned target resources into compressed api metadata.
 */
public interface DWApiCandidate<T> {
    List<T> resolver(List<DWTargetResource> targetResources) throws IOException;
}
