package com.drarenor.loadbalance.scan.candidate;

import java.util.List;

import org.springframework.core.env.Environment;

/**
 * Finds the resources whose APIs are scanned.
 */
public interface DWResourceHelper {
    List<DWTargetResource> getDWTargetResource(Environment environment);
}
