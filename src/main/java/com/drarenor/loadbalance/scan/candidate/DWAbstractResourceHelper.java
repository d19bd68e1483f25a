/*
 * Base for helpers that find DWTargetResources, with one shared way to turn a location into
 * resources. Ant-style patterns are resolved as they are, and a plain location that is an existing
 * directory is expanded to everything beneath it. Any other location comes back as a single
 * resource, whether it exists or not.
 */
package com.drarenor.loadbalance.scan.candidate;

import java.io.IOException;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.util.AntPathMatcher;

public abstract class DWAbstractResourceHelper implements DWResourceHelper{

    private ResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver();

    private AntPathMatcher antPathMatcher = new AntPathMatcher();




    public final Resource[] getResources(String patternPath) throws IOException {
        if (antPathMatcher.isPattern(patternPath)) {
            return resourcePatternResolver.getResources(patternPath);
        }
        Resource parentResource = resourcePatternResolver.getResource(patternPath);
        if (parentResource.exists() && parentResource.getFile().isDirectory()) {
            return resourcePatternResolver.getResources(patternPath + "/**");
        }
        return new Resource[] {parentResource};

    }
}
