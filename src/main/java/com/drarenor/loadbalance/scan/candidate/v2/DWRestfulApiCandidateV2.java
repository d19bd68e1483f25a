/*
 * Builds DWCommonApiMetadata entries for service interfaces that directly extend DWService, one
 * per declared method, at the path /rootPath/InterfaceSimpleName/methodName. The method list comes
 * from a Spring Data MethodsMetadataReader created from the same class resource; the plain
 * MetadataReader is used only for the class-level checks. processBaseTages adds this candidate's
 * offset of 1.
 */
package com.drarenor.loadbalance.scan.candidate.v2;

import com.drarenor.app.service.DWService;
import com.drarenor.loadbalance.scan.DWVersionable;
import com.drarenor.loadbalance.scan.metadata.compress.DWCommonApiMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.type.MethodMetadata;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.data.type.classreading.MethodsMetadataReader;
import org.springframework.data.type.classreading.MethodsMetadataReaderFactory;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class DWRestfulApiCandidateV2 extends AbstractApiCandidateV2<DWCommonApiMetadata> {
    private static Log log = LogFactory.getLog(DWRestfulApiCandidateV2.class);

    MethodsMetadataReaderFactory methodsMetadataReaderFactory = new MethodsMetadataReaderFactory();

    @Override
    public List<DWCommonApiMetadata> resolverPathRegex(MetadataReader classMetadataReader, String rootPath) {
        List<DWCommonApiMetadata> apiMetadataList = new ArrayList<>();
        // getInterfaceNames holds only the directly declared super-interfaces. A class, or an
        // interface that reaches DWService only through another interface, yields an empty list.
        if(!classMetadataReader.getClassMetadata().isInterface() ||
                Arrays.stream(classMetadataReader.getClassMetadata().getInterfaceNames()).
                        filter(interfaceName->DWService.class.getName().equals(interfaceName)).findAny().isPresent() == false){
            return apiMetadataList;
        }

        // Takes the text after the last dot, so com.example.OrderService gives OrderService.
        String[] classNameSplit = classMetadataReader.getClassMetadata().getClassName().split("\\.");
        String interfaceSimpleName = classNameSplit[classNameSplit.length-1];
        boolean classVersionAble = classMetadataReader.getAnnotationMetadata().hasAnnotation(DWVersionable.class.getName());

        MethodsMetadataReader methodsMetadataReader = null;
        // A read failure is logged and yields an empty list instead of an exception.
        try {
            methodsMetadataReader = getMethodsMetadataReaderFactory().getMetadataReader(classMetadataReader.getResource());
        } catch (Exception e) {
            log.error("read classMethodMetadata failure  module:" + rootPath+ "className:" + classMetadataReader.getClassMetadata().getClassName() , e);
        }
        if(null == methodsMetadataReader){
            return apiMetadataList;
        }

        for(MethodMetadata methodMetadata:methodsMetadataReader.getMethodsMetadata().getMethods()){
            // Tags get a null method set, so only the versioning flag varies. Path example:
            // rootPath "order" with method create gives "/order/OrderService/create". Overloaded
            // methods give duplicate paths.
            int[] tags = getTags(null, appVersionAble() && (allVersionAble() || classVersionAble || methodMetadata.isAnnotated(DWVersionable.class.getName())));
            UriComponents uriComponents = UriComponentsBuilder.newInstance().path("/").path(rootPath).
                    path("/").path(interfaceSimpleName).path("/").path(methodMetadata.getMethodName()).build();
            apiMetadataList.add(new DWCommonApiMetadata(uriComponents.getPath(), tags));
        }

        return apiMetadataList;
    }


    @Override
    public int[] processBaseTages(int[] baseTags) {
        if(ArrayUtils.isEmpty(baseTags)){
          throw  new IllegalArgumentException("tags must not be empty");
        }
        baseTags[0] += 1;
        return baseTags;
    }

    MethodsMetadataReaderFactory getMethodsMetadataReaderFactory() {
        return methodsMetadataReaderFactory;
    }

}
