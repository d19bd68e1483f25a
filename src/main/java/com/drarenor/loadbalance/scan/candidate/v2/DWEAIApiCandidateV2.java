package com.drarenor.loadbalance.scan.candidate.v2;

import com.drarenor.app.service.eai.EAIService;
import com.drarenor.loadbalance.scan.DWVersionable;
import com.drarenor.loadbalance.scan.metadata.compress.DWCommonApiMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.util.ClassUtils;

/**
 * A type that directly implements EAIService is one EAI api, named by its simple name.
 */
public class DWEAIApiCandidateV2 extends AbstractApiCandidateV2<DWCommonApiMetadata> {

    @Override
    public List<DWCommonApiMetadata> resolverPathRegex(MetadataReader classMetadataReader, String rootPath) {
        List<DWCommonApiMetadata> apiMetadataList = new ArrayList<>();
        if (Arrays.asList(classMetadataReader.getClassMetadata().getInterfaceNames()).contains(eaiType().getName())) {
            boolean classVersionAble = classMetadataReader.getAnnotationMetadata().hasAnnotation(DWVersionable.class.getName());
            int[] tags = getTags(null, appVersionAble() && (allVersionAble() || classVersionAble));
            apiMetadataList.add(new DWCommonApiMetadata(ClassUtils.getShortName(classMetadataReader.getClassMetadata().getClassName()), tags));
        }
        return apiMetadataList;
    }

    /**
     * Adds the type tag to the first tag in place and returns the same array. Null or empty input
     * throws.
     */
    @Override
    public int[] processBaseTages(int[] baseTags) {
        if (ArrayUtils.isEmpty(baseTags)) {
            throw new IllegalArgumentException("tags must not be empty");
        }
        baseTags[0] += typeTag();
        return baseTags;
    }

    /**
     * The platform type whose direct implementations are the apis.
     */
    protected Class<?> eaiType() {
        return EAIService.class;
    }

    protected int typeTag() {
        return 4;
    }
}
