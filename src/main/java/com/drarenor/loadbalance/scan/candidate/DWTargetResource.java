package com.drarenor.loadbalance.scan.candidate;

import org.springframework.core.io.Resource;

/**
 * Resources to scan and the path prefix (module name) of their APIs, null for none.
 */
public class DWTargetResource {

    private final String prefix;

    private final Resource[] resources;

    public DWTargetResource(String prefix, Resource[] resources) {
        this.prefix = prefix;
        this.resources = resources;
    }

    public String getPrefix() {
        return prefix;
    }

    public Resource[] getResources() {
        return resources;
    }
}
