/*
 * Turns compiled Spring controller classes into DWCommonApiMetadata entries, one per URL path of
 * each request-mapped handler, each carrying tags built from the handler's HTTP methods and a
 * versioning flag. resolver reads every resource of every target into memory, gets a
 * MetadataReader from the inherited factory and passes it to resolverPathRegex. resolverPathRegex
 * merges class-level and handler-level @RequestMapping data and hands the paths to buildApi, which
 * forms every class-path and method-path combination. processBaseTages adds this candidate's fixed
 * offset to a tag array.
 */
package com.drarenor.loadbalance.scan.candidate.v2;

import com.drarenor.loadbalance.scan.DWVersionable;
import com.drarenor.loadbalance.scan.candidate.DWTargetResource;
import com.drarenor.loadbalance.scan.metadata.compress.DWCommonApiMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.util.UriComponentsBuilder;

public class ControllerApiCandidateV2 extends AbstractApiCandidateV2<DWCommonApiMetadata>{


private Log log = LogFactory.getLog(ControllerApiCandidateV2.class);

    private String[] pathAnnotationNameArray = new String[]{
            GetMapping.class.getName(),PostMapping.class.getName(),
            PutMapping.class.getName(),DeleteMapping.class.getName()};

private Map<RequestMethod, String> requestMethodStringMap = new HashMap<RequestMethod, String>() {{
        put(RequestMethod.GET, GetMapping.class.getName());
        put(RequestMethod.POST, PostMapping.class.getName());
        put(RequestMethod.PUT, PutMapping.class.getName());
        put(RequestMethod.DELETE, DeleteMapping.class.getName());
        put(RequestMethod.PATCH, PatchMapping.class.getName());
    }};

    @Override
    public List<DWCommonApiMetadata> resolverPathRegex(MetadataReader metadataReader, String rootPath) {

        List<DWCommonApiMetadata> apiMetadataList = new ArrayList<>();
        // Only classes with a class-level @RequestMapping are scanned; any other class yields an
        // empty list.
        if(metadataReader.getAnnotationMetadata().hasAnnotation(RequestMapping.class.getName())){

            final Set<RequestMethod> allowMethod = new HashSet<>();
            // controller 上有没有包含@RequestMapping 此时method应该和里面支持的method一直

            Map<String, Object> classAttributes = metadataReader.getAnnotationMetadata().getAnnotationAttributes(RequestMapping.class.getName());
            // The class-level method list is empty when none is declared. It seeds the methods of
            // every handler below, each handler adding its own.
            RequestMethod[] classMethods = (RequestMethod[]) classAttributes.get("method");
            allowMethod.addAll(Arrays.asList(classMethods));
            String[] classPathArray =  (String[]) classAttributes.get("path");
            // 当遇到@DWVersionable非保证注解时
            boolean classVersionAble = metadataReader.getAnnotationMetadata().hasAnnotation(DWVersionable.class.getName());
            // getAnnotatedMethods also returns methods that carry composed annotations such as
            // @GetMapping, since those are meta-annotated with @RequestMapping.
            metadataReader.getAnnotationMetadata().getAnnotatedMethods(RequestMapping.class.getName()).stream().forEach(methodMetadata -> {
                // Each handler starts from a fresh copy of the class-level methods, so one
                // handler's methods never leak into the next handler's set.
                Set<RequestMethod> handlerMethods = new HashSet<>(allowMethod);
                Map<String, Object> methodAnnotationAttributes = methodMetadata.getAnnotationAttributes(RequestMapping.class.getName());
                String[] methodPathArray = (String[]) methodAnnotationAttributes.get("path");
                RequestMethod[] methods = (RequestMethod[]) methodAnnotationAttributes.get("method");
                // When the merged attributes hold no path but exactly one method, the path is read
                // from the matching composed annotation; for example, methods {POST} make the code
                // read the method's @PostMapping attributes.
                if(ArrayUtils.isEmpty(methodPathArray) && methods.length == 1){

                    String requestMethodString = requestMethodStringMap.get(methods[0]);
                    Map<String, Object> annotationAttributes = methodMetadata.getAnnotationAttributes(requestMethodString);
                    if(Objects.nonNull(annotationAttributes)){

                        String[] methodPaths = (String[]) annotationAttributes.get("path");
                        // The single method joins the class-level ones. The versioning flag then
                        // needs the application to allow versioning, plus any of global
                        // versioning, @DWVersionable on the class, or @DWVersionable on this
                        // handler.
                        handlerMethods.add(methods[0]);
                        // 处理版本号
                        int[] tags = getTags(handlerMethods, appVersionAble() && (allVersionAble() || classVersionAble || methodMetadata.isAnnotated(DWVersionable.class.getName())));
                        apiMetadataList.addAll(buildApi(classPathArray, methodPaths,
                                tags));
                        // Ends only this handler's lambda call, like continue, so the general path
                        // below is skipped for it.
                        return;
                    }
                }
                // General case: the handler's own methods join the class-level ones, and the set
                // is empty when neither declares any.
                handlerMethods.addAll(Arrays.asList(methods));
                // 处理版本号
                int[] tags = getTags(handlerMethods, appVersionAble() && (allVersionAble() || classVersionAble || methodMetadata.isAnnotated(DWVersionable.class.getName())));
                apiMetadataList.addAll(buildApi(classPathArray, methodPathArray,
                        tags));

            });
        }

        return apiMetadataList;
    }


    /**
     * Emits one entry per class-path and method-path pair, with an empty array counting as one
     * blank path, so at least one entry is made. UriComponentsBuilder collapses repeated slashes
     * when built: class "api" with method "users" gives "//api/users", which becomes "/api/users".
     * Every entry receives the same tags array.
     */
    private List<DWCommonApiMetadata> buildApi(String[] classPathArray, String[] methodPathArray, int[] tags) {
        if(ArrayUtils.isEmpty(classPathArray)){
            classPathArray = new String[]{""};
        }
        if(ArrayUtils.isEmpty(methodPathArray)){
            methodPathArray = new String[]{""};
        }
        List<DWCommonApiMetadata> apiMetadataList = new ArrayList<>();
        for(String classPath:classPathArray){
            for(String methodPath:methodPathArray){
                UriComponentsBuilder pathUriComponentsBuilder = UriComponentsBuilder.newInstance().path("/");
                if(StringUtils.isNotBlank(classPath) && StringUtils.isNotBlank(methodPath)){
                    pathUriComponentsBuilder.path("/").path(classPath).path("/").path(methodPath);
                }else if(StringUtils.isBlank(classPath)){
                    pathUriComponentsBuilder.path("/").path(classPath).path("/").path(methodPath);
                }else {
                    pathUriComponentsBuilder.path("/").path(classPath);
                }
                DWCommonApiMetadata dwCommonApiMetadata = new DWCommonApiMetadata(pathUriComponentsBuilder.build().getPath(), tags);
                apiMetadataList.add(dwCommonApiMetadata);
            }
        }

        return apiMetadataList;
    }

    @Override
    public List<DWCommonApiMetadata> resolver(List<DWTargetResource> targetResourceList) throws IOException {
        List<DWCommonApiMetadata> metadataList = new ArrayList<>();
        targetResourceList.stream().forEach(targetResource -> {
            for(Resource resource:targetResource.getResources()){
                    log.info("ControllerApiCandidateV2 resource:" + resource +" begin");
                MetadataReader metadataReader = null;
                try (InputStream inputStream = resource.getInputStream()) {
                    // The class bytes are copied into memory, and try-with-resources closes the
                    // stream before the reader parses them.
                    ByteArrayResource classbytesResource = new ByteArrayResource(IOUtils.toByteArray(inputStream));
                    metadataReader = getMetadataReaderFactory().getMetadataReader(classbytesResource);
                    metadataList.addAll(resolverPathRegex(metadataReader, targetResource.getPrefix()));
                } catch (Throwable e) {
                    log.error("getMetadataReader faile resource:" + resource.getDescription() + "classResouce:" + resource.getDescription(), e);
                }
                    log.info("ControllerApiCandidateV2 resource:" + resource +" end");
            }
        });
        return metadataList;
    }

    @Override
    public int[] processBaseTages(int[] baseTags) {
       if(ArrayUtils.isEmpty(baseTags)){
           throw new IllegalArgumentException("tags must not be empty");
       }
       baseTags[0] += 16;
       return baseTags;
    }
}
