/*
 * Turns a scanned interface that directly extends DWService into request path patterns under
 * "/restful/service/" plus the given root path. The simple class name gives one or three resource
 * names. A class-level DWVersionable then yields one wildcard pattern per name; otherwise each
 * DWVersionable method yields one exact path per name. Anything that is not such an interface
 * gives an empty list.
 */
package com.drarenor.loadbalance.scan.candidate;

import com.drarenor.app.service.DWService;
import com.drarenor.loadbalance.scan.DWVersionable;
import com.drarenor.loadbalance.scan.metadata.ApiMetadata;
import com.drarenor.loadbalance.scan.metadata.CommonApiMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.type.MethodMetadata;
import org.springframework.core.type.classreading.MetadataReader;

public class DWRestfulApiCandidate extends AbstractVersionApiCandidate {
    private static Log log = LogFactory.getLog(DWRestfulApiCandidate.class);
    private static String REQUEST_PATH_PREFIX = "/restful/service/";

    @Override
    public List<ApiMetadata> resolverPathRegex(MetadataReader metadataReader, String rootPath) {

        List<ApiMetadata> apiMetadataList = new ArrayList<>();

        if (metadataReader.getClassMetadata().isInterface() &&
                Arrays.stream(metadataReader.getClassMetadata().getInterfaceNames()).filter(s ->
                        DWService.class.getName().equals(s)).findAny().isPresent()) {
            String[] classNameSplit = metadataReader.getClassMetadata().getClassName().split("\\.");
            String interfaceSimpleName = classNameSplit[classNameSplit.length - 1];

            // Names like "IOrderService" match: an "I", a non-lowercase character, at least one
            // more non-space character, then "Service".
            String resourceRegexStr = "I[^a-z]\\S{1,}Service";
            String[] resourcePathArray = null;
            if (interfaceSimpleName.matches(resourceRegexStr)) {
                // Drops the leading "I" and the seven-character "Service" suffix, so
                // "IOrderService" gives the names "IOrderService", "Order" and "order".
                String resourceName = interfaceSimpleName.substring(1, interfaceSimpleName.length() - 7);
                resourcePathArray = new String[]{interfaceSimpleName, resourceName, resourceName.substring(0, 1).toLowerCase() + resourceName.substring(1)};

            } else {
                resourcePathArray = new String[]{interfaceSimpleName};
            }

            if (metadataReader.getAnnotationMetadata().hasAnnotation(DWVersionable.class.getName())) {
                for (String resourceName : resourcePathArray) {
                     CommonApiMetadata commonApiMetadata = new CommonApiMetadata(REQUEST_PATH_PREFIX + rootPath + "/" + resourceName + "/*");
                    apiMetadataList.add(commonApiMetadata);
                }

                return apiMetadataList;
            }

            Set<MethodMetadata> annotatedMethods = metadataReader.getAnnotationMetadata().getAnnotatedMethods(DWVersionable.class.getName());

            // Only methods carrying DWVersionable count, and each gives a path such as
            // ".../order/create" for every resource name.
            for (MethodMetadata methodMetadata : annotatedMethods) {


                for (String resourceName : resourcePathArray) {
                    apiMetadataList.add(new CommonApiMetadata(REQUEST_PATH_PREFIX + rootPath + "/" + resourceName + "/" + methodMetadata.getMethodName()));
                }
            }
        }

        return apiMetadataList;
    }
}
