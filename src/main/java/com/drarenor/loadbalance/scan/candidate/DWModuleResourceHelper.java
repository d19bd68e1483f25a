/*
 * Builds target resources from two sources. First, each package name published under
 * DWImportSelector.SCAN_PATHS_KEY becomes one target with no prefix, holding that package's class
 * files from across the classpath. Second, every resource under the platform and application
 * module paths from DWModuleSpringUtils that is a jar inside a module folder becomes its own
 * target, named after that folder. Package targets come first in property order, then module jars.
 * getModuleName rebuilds the module path list for each jar it checks.
 */
package com.drarenor.loadbalance.scan.candidate;

import com.drarenor.app.module.spring.DWModuleSpringUtils;
import com.drarenor.loadbalance.scan.DWImportSelector;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ResourceUtils;
import org.springframework.util.StringUtils;

public class DWModuleResourceHelper extends DWAbstractResourceHelper{

    private Log log = LogFactory.getLog(DWModuleResourceHelper.class);


    @Override
    public List<DWTargetResource> getDWTargetResource(Environment environment) {
        List<DWTargetResource> dwTargetResourceList = new ArrayList<>();

        // Elements are used as Strings; DWImportSelector publishes a List of package names under
        // this key.
        List<String> classPathScanList = environment.getProperty(DWImportSelector.SCAN_PATHS_KEY, List.class);

        if (!CollectionUtils.isEmpty(classPathScanList)) {
            for (String path : classPathScanList) {
                Resource[] resources = new Resource[0];
                try {
                    // A path that fails to resolve still adds a target, with no resources.
                    // A package name such as com.example.demo becomes the pattern of its class files.
                    resources = getResources(ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX
                            + ClassUtils.convertClassNameToResourcePath(path) + "/**/*.class");
                } catch (IOException e) {
                    log.error("get class path resource fail path:" + path, e);
                }
                //新增所有路径对应的dwTargetResource
                dwTargetResourceList.add(new DWTargetResource(null, resources));
            }
        }

        List<String> moduleScanPathList = getModuleScanPathList();
        for(String modulePath: moduleScanPathList) {
            Resource[] resources = new Resource[0];
            try {
                // A module directory expands to every file beneath it, and a module jar path comes
                // back as the single jar.
                resources = getResources(modulePath);
            } catch (IOException e) {
                log.error("get module path fail modulePath:" + modulePath, e);
            }
            //按resource所在jar获取模块名，每个有模块名的resource生成一个dwTargetResource
            if (null != resources) {
                Arrays.stream(resources).forEach(resource -> {
                    String moduleName = getModuleName(resource);
                    // Non-jar resources and jars outside any module folder give no name and are
                    // dropped.
                    if (StringUtils.hasText(moduleName)) {
                        dwTargetResourceList.add(new DWTargetResource(moduleName, new Resource[] {resource}));
                    }
                });
            }
        }

        return dwTargetResourceList;
    }

    /**
     * Platform paths come before application paths, and paths that cannot become a URL are left
     * out.
     */
    public List<String> getModuleScanPathList() {
        List<String> moduleScanPathList = new ArrayList<>();

        //获取模块相关的路径
        for(String path : DWModuleSpringUtils.getPlatformModulePaths()){
            String urlPath = getClassPathUrlString(path);
            if(StringUtils.hasText(urlPath))
                moduleScanPathList.add(urlPath);
        }

        for(String path : DWModuleSpringUtils.getApplicationModulePaths()){
            String urlPath = getClassPathUrlString(path);
            if(StringUtils.hasText(urlPath))
                moduleScanPathList.add(urlPath);
        }

        return moduleScanPathList;
    }

    private String getClassPathUrlString(String filePath) {
        try {
            // A plain file path such as "/opt/modules" becomes a file: URL; for an existing
            // directory File.toURI adds a trailing "/", giving "file:/opt/modules/".
            return ResourceUtils.getURL(filePath).toString();
        } catch (FileNotFoundException e) {
            log.error("file path not found:" + filePath, e);
        }
        return null;
    }

    public String getModuleName(Resource jarResource) {
        if (jarResource.exists() && jarResource.isFile() && jarResource.getFilename().endsWith(".jar")) {
            String jarResourceUrlString = getResourceUrlString(jarResource);
            if (StringUtils.hasText(jarResourceUrlString)) {
                Optional<String> anyModuleName = getModuleScanPathList().stream().filter(moduleRoot -> {
                    // The "{1,2}" quantifies the root's last character, so a root
                    // "file:/opt/modules/" accepts one or two slashes. Tracing
                    // "file:/opt/modules/order/order-api.jar" gives group 1 "order"; because the
                    // group is greedy, "file:/opt/modules/order/lib/x.jar" gives "order/lib".
                    String regex = moduleRoot + "{1,2}(\\S{1,})/{1,2}(\\S{1,}).jar";
                    return jarResourceUrlString.matches(regex);
                }).map(moduleRoot -> {
                    String regex = moduleRoot + "{1,2}(\\S{1,})/{1,2}(\\S{1,}).jar";
                    Pattern pattern = Pattern.compile(regex);
                    Matcher jarMatcher = pattern.matcher(jarResourceUrlString);
                    // matches had already tested the whole string, so find succeeds here and group
                    // 1 is the folder between the root and the jar.
                    if (jarMatcher.find()) {
                        return jarMatcher.group(1);
                    }
                    return null;
                }).findAny();
                // If several roots match, findAny returns the name from one of them.
                if (anyModuleName.isPresent()) {
                    return anyModuleName.get();
                }
            }
        }
        return null;
    }

    /**
     * Repeats the existence, file and jar checks, so it gives null for anything else or when the
     * URL cannot be read.
     */
    private String getResourceUrlString(Resource resource) {
        if (resource.exists() && resource.isFile() && resource.getFilename().endsWith(".jar")){
            try {
                return resource.getURL().toString();
            } catch (IOException e) {
                log.error("getResourceUrlString can't get resource fileName:" + resource.getFilename(), e);
            }
        }
        return null;
    }
}
