/*
 * Builds DWCommonApiMetadata entries for interfaces marked @DWRestfulService that directly extend
 * DWService, one per method carrying @DWRequestMapping. Each path joins rootPath, the optional
 * class-level mapping path and the method's mapping path. The tags combine the method's
 * DWRequestMethod values, converted to Spring RequestMethod through APITagUtils, with the
 * versioning flag. processBaseTages adds this candidate's offset of 2.
 */
package com.drarenor.loadbalance.scan.candidate.v2;

import com.drarenor.app.service.DWService;
import com.drarenor.app.service.restful.DWRequestMapping;
import com.drarenor.app.service.restful.DWRequestMethod;
import com.drarenor.app.service.restful.DWRestfulService;
import com.drarenor.loadbalance.scan.DWVersionable;
import com.drarenor.loadbalance.scan.metadata.compress.DWCommonApiMetadata;
import com.drarenor.loadbalance.util.APITagUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.core.type.MethodMetadata;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class DWStandardApiCandidateV2 extends AbstractApiCandidateV2<DWCommonApiMetadata> {

    @Override
    public List<DWCommonApiMetadata> resolverPathRegex(MetadataReader classMetadataReader, String rootPath) {
        List<DWCommonApiMetadata> apiMetadataList = new ArrayList<>();
        // All three conditions must hold: an interface, marked @DWRestfulService, directly
        // extending DWService. Otherwise the class yields an empty list.
        if(!classMetadataReader.getClassMetadata().isInterface() ||
                !classMetadataReader.getAnnotationMetadata().hasAnnotation(DWRestfulService.class.getName()) ||
                Arrays.stream(classMetadataReader.getClassMetadata().getInterfaceNames()).
                        filter(interfaceName->DWService.class.getName().equals(interfaceName)).findAny().isPresent() == false){
            return apiMetadataList;
        }
        // Stays blank without a class-level @DWRequestMapping; UriComponentsBuilder collapses the
        // resulting double slash.
        String classRequestPath = "";
        if(classMetadataReader.getAnnotationMetadata().hasAnnotation(DWRequestMapping.class.getName())){
            Map<String, Object> classrequestMappingAttributes = classMetadataReader.getAnnotationMetadata().getAnnotationAttributes(DWRequestMapping.class.getName());
            classRequestPath = classrequestMappingAttributes.get("path").toString();
        }

        boolean classVersionAble = classMetadataReader.getAnnotationMetadata().hasAnnotation(DWVersionable.class.getName());

        Set<MethodMetadata> annotatedMethods = classMetadataReader.getAnnotationMetadata().getAnnotatedMethods(DWRequestMapping.class.getName());
        for(MethodMetadata methodMetadata : annotatedMethods){

            Map<String, Object> methodAttributes = methodMetadata.getAnnotationAttributes(DWRequestMapping.class.getName());
            String methodPath = methodAttributes.get("path").toString();
            // rootPath "crm", class path "customer" and method path "list" give
            // "/crm/customer/list".
            UriComponents uriComponents = UriComponentsBuilder.newInstance().path("/").path(rootPath).
                    path("/").path(classRequestPath).path("/").path(methodPath).build();
            DWRequestMethod[] dwRequestMethods = (DWRequestMethod[]) methodAttributes.get("method");

            // The versioning flag needs the application to allow versioning, plus any of global
            // versioning, @DWVersionable on the interface, or @DWVersionable on this method.
            int[] tags = getTags(switchRequestMethod(dwRequestMethods), appVersionAble() && (allVersionAble() || classVersionAble || methodMetadata.isAnnotated(DWVersionable.class.getName())));
            apiMetadataList.add(new DWCommonApiMetadata(uriComponents.getPath(),tags));
        }
        return apiMetadataList;
    }

    /**
     * Converts each verb through APITagUtils into a set, so duplicates collapse and an empty array
     * gives an empty set.
     */
    private Set<RequestMethod> switchRequestMethod(DWRequestMethod...dwRequestMethods){
        Set<RequestMethod> requestMethodSet = new HashSet<RequestMethod>();
        for(DWRequestMethod dwRequestMethod : dwRequestMethods){
            requestMethodSet.add(APITagUtils.switchMethod(dwRequestMethod));
        }
        return requestMethodSet;
    }

    @Override
    public int[] processBaseTages(int[] baseTags) {
        if(ArrayUtils.isEmpty(baseTags)){
            throw  new IllegalArgumentException("tags must not be empty");
        }
        baseTags[0] += 2;
        return baseTags;
    }
}
