/*
 * Turns one scanned class into at most one EAIMetadata, holding the class's short name and whether
 * it carries @DWVersionable.
 */
package com.drarenor.loadbalance.scan.candidate;

import com.drarenor.app.service.eai.EAIService;
import com.drarenor.loadbalance.scan.DWVersionable;
import com.drarenor.loadbalance.scan.metadata.ApiMetadata;
import com.drarenor.loadbalance.scan.metadata.EAIMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.util.ClassUtils;

/**
 * A type that directly implements EAIService is one EAI api, named by its simple name.
 */
public class DWEAIApiCandidate extends AbstractVersionApiCandidate {

    @Override
    public List<ApiMetadata> resolverPathRegex(MetadataReader metadataReader, String prefix) {
        List<ApiMetadata> apiMetadataList = new ArrayList<>();
        // getInterfaceNames lists only the interfaces the class declares itself, so an interface
        // inherited from a superclass does not count.
        if (Arrays.asList(metadataReader.getClassMetadata().getInterfaceNames()).contains(EAIService.class.getName())) {
            // For a class com.x.OrderEAIService, getShortName gives "OrderEAIService". The prefix
            // argument is not used.
            apiMetadataList.add(new EAIMetadata(ClassUtils.getShortName(metadataReader.getClassMetadata().getClassName()),
                    metadataReader.getAnnotationMetadata().hasAnnotation(DWVersionable.class.getName())));
        }
        return apiMetadataList;
    }
}
