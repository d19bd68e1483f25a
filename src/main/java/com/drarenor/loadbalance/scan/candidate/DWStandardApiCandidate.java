/*
 * Turns a scanned interface that carries DWRestfulService and directly extends DWService into
 * request paths under "/restful/standard/" plus the given root path. Each path joins the class
 * DWRequestMapping path with a method's DWRequestMapping path, so only methods with that mapping
 * are considered. A class-level DWVersionable admits every mapped method. Without it, a mapped
 * method must carry DWVersionable itself. Any other class gives an empty list.
 */
package com.drarenor.loadbalance.scan.candidate;

import com.drarenor.app.service.DWService;
import com.drarenor.app.service.restful.DWRequestMapping;
import com.drarenor.app.service.restful.DWRestfulService;
import com.drarenor.loadbalance.scan.DWVersionable;
import com.drarenor.loadbalance.scan.metadata.ApiMetadata;
import com.drarenor.loadbalance.scan.metadata.CommonApiMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.type.MethodMetadata;
import org.springframework.core.type.classreading.MetadataReader;

public class DWStandardApiCandidate extends AbstractVersionApiCandidate {
    private static Log log = LogFactory.getLog(DWStandardApiCandidate.class);
    private static String REQUEST_PATH_PREFIX = "/restful/standard/";


    @Override
    public List<ApiMetadata> resolverPathRegex(MetadataReader metadataReader, String rootPath) {
        List<ApiMetadata> apiMetadataList = new ArrayList<>();
        if (metadataReader.getClassMetadata().isInterface() &&
                metadataReader.getAnnotationMetadata().hasAnnotation(DWRestfulService.class.getName()) &&
                Arrays.stream(metadataReader.getClassMetadata().getInterfaceNames()).filter(interfaceName ->
                        DWService.class.getName().equals(interfaceName)).findAny().isPresent()) {


            // Stays empty when the interface has no class-level mapping, which leaves an empty
            // segment between the root path and the method path.
            String classRequestPath = "";
            if (metadataReader.getAnnotationMetadata().hasAnnotation(DWRequestMapping.class.getName())) {
                Map<String, Object> classrequestMappingAttributes = metadataReader.getAnnotationMetadata().getAnnotationAttributes(DWRequestMapping.class.getName());
                // The "path" attribute is read with toString(), so a class-level mapping must
                // define it.
                classRequestPath = classrequestMappingAttributes.get("path").toString();
            }
            boolean classVersionPathFlag = false;
            if (metadataReader.getAnnotationMetadata().hasAnnotation(DWVersionable.class.getName())) {
                classVersionPathFlag = true;
            }

            Set<MethodMetadata> annotatedMethods = metadataReader.getAnnotationMetadata().getAnnotatedMethods(DWRequestMapping.class.getName());
            for (MethodMetadata methodMetadata : annotatedMethods) {
                if (classVersionPathFlag) {
                    // With class path "orders", method path "list" and root "app", this gives
                    // "/restful/standard/app/orders/list"; continue skips the per-method check.
                    apiMetadataList.add(new CommonApiMetadata(REQUEST_PATH_PREFIX + rootPath + "/" + classRequestPath + "/" +
                            methodMetadata.getAnnotationAttributes(DWRequestMapping.class.getName()).get("path")
                    ));
                    continue;
                }
                // Methods with DWRequestMapping but no DWVersionable are left out here.
                if (methodMetadata.isAnnotated(DWVersionable.class.getName())) {

                    apiMetadataList.add(new CommonApiMetadata(REQUEST_PATH_PREFIX + rootPath + "/" + classRequestPath + "/" +
                            methodMetadata.getAnnotationAttributes(DWRequestMapping.class.getName()).get("path")));
                }
            }


        }
        return apiMetadataList;
    }
}
