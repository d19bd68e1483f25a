/*
 * Turns Spring MVC controller classes into path patterns for versioned APIs. A class whose own
 * RequestMapping is present and that is also marked DWVersionable gives one pattern per root path
 * that covers everything below it. Other mapped classes give root-plus-method paths for each
 * DWVersionable method that has a request mapping. Every pattern starts with the servlet context
 * path. Its resolver overrides the base one: it includes targets without a prefix, keeps
 * duplicates, preserves scan order and does not use the prefix in the entries.
 */
package com.drarenor.loadbalance.scan.candidate;

import com.drarenor.loadbalance.scan.DWVersionable;
import com.drarenor.loadbalance.scan.metadata.ApiMetadata;
import com.drarenor.loadbalance.scan.metadata.CommonApiMetadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.core.io.Resource;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;

public class ControllerApiCandidate extends AbstractVersionApiCandidate{

    private Log log = LogFactory.getLog(ControllerApiCandidate.class);

    private String contextPath;



    public ControllerApiCandidate(ServerProperties serverProperties) {
        // An unset or empty context path becomes "", so patterns start directly with the
        // controller path; a context path "/api" is put in front of every pattern.
        this.contextPath = StringUtils.hasLength(serverProperties.getServlet().getContextPath())? serverProperties.getServlet().getContextPath(): "";
    }


    @Override
    public List<ApiMetadata> resolver(List<DWTargetResource> targetResourceList) throws IOException {
        List<ApiMetadata> metadataList = new ArrayList<>();
        targetResourceList.stream().forEach(targetResource -> {
            for (Resource resource : targetResource.getResources()) {
                List<Resource> jarFileClassResources = null;
                try {
                    jarFileClassResources = extractClass(resource);
                } catch (IOException e) {
                    log.error("extractClass faile ", e);
                    continue;
                }
                for (Resource classResource : jarFileClassResources) {
                    MetadataReader metadataReader = null;
                    try {
                        metadataReader = getMetadataReaderFactory().getMetadataReader(classResource);
                    } catch (IOException e) {
                        log.error("getMetadataReader faile ", e);
                        continue;
                    }
                    // Results are appended, so a class reached through two targets adds its
                    // entries twice.
                    metadataList.addAll(resolverPathRegex(metadataReader, targetResource.getPrefix()));
                }
            }
        });
        return metadataList;
    }

    @Override
    public List<ApiMetadata> resolverPathRegex(MetadataReader metadataReader, String prefix) {
        // hasAnnotation checks only annotations placed directly on the class, so a controller
        // without its own class-level RequestMapping gives no entries.
        if (metadataReader.getAnnotationMetadata().hasAnnotation(RequestMapping.class.getName())){
            List<ApiMetadata> apiMetadataList = new ArrayList<>();
            //获取根级的server.context及controller.RequestMapping路径
            Map<String, Object> requestMappingAttributes = metadataReader.getAnnotationMetadata().getAnnotationAttributes(RequestMapping.class.getName());
            // A mapping that names no path leaves this array empty, and then neither branch adds
            // anything.
            String[] rootPathArray = (String[])requestMappingAttributes.get("path");
            //如果controller上加了DWVersionable 可以拿到root路径了
            if (metadataReader.getAnnotationMetadata().hasAnnotation(DWVersionable.class.getName())){
                for (String rootPath : rootPathArray) {
                    apiMetadataList.add(new CommonApiMetadata(contextPath + rootPath + "/**"));
                }
            }else {
                //拼方法的路径
                metadataReader.getAnnotationMetadata().getAnnotatedMethods(DWVersionable.class.getName()).stream()
                        .filter(methodMetadata -> {
                            // Methods marked DWVersionable that have no request mapping are
                            // dropped here.
                            return methodMetadata.isAnnotated(RequestMapping.class.getName());
                        }).forEach(handleMethodMetadata -> {
                    Map<String, Object> handleAttributes = handleMethodMetadata.getAnnotationAttributes(RequestMapping.class.getName());
                    String[] pathArray = (String[])handleAttributes.get("path");
                    for (String rootPath : rootPathArray) {
                        for (String path : pathArray) {
                            // Every root is paired with every method path; for example, "/api",
                            // root "/orders" and method path "list" give "/api/orders/list".
                            apiMetadataList.add(new CommonApiMetadata(contextPath + rootPath + "/" + path));
                        }
                    }
                });

            }
            return apiMetadataList;
        }
        // Classes without a class-level RequestMapping contribute nothing.
        return new ArrayList<>(0);
    }
}
