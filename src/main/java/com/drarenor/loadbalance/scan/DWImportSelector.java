/*
 * Runs when a configuration class carries DWPathScan and reads that annotation's basePackage list.
 * It falls back to the annotated class's own package and merges the result with any packages
 * already set under SCAN_PATHS_KEY. The merged list is published as the highest-priority property
 * source, so later lookups of that key see it. The two controller candidate classes are always
 * imported. Spring calls setEnvironment on an EnvironmentAware import selector before
 * selectImports, and the method relies on that order.
 */
package com.drarenor.loadbalance.scan;

import com.drarenor.loadbalance.scan.candidate.ControllerApiCandidate;
import com.drarenor.loadbalance.scan.candidate.v2.ControllerApiCandidateV2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.StandardAnnotationMetadata;
import org.springframework.util.CollectionUtils;

public class DWImportSelector implements ImportSelector,EnvironmentAware {

    private static final String SCAN_PATHS_PROPERTY_SOURCE_NAME = "drarenor.service.path.version.scan.property";

    public static final String SCAN_PATHS_KEY = "drarenor.service.path.version.scan.packages";

    private Environment environment;

    @Override
    public String[] selectImports(AnnotationMetadata annotationMetadata) {
        // Precondition: the importing class carries DWPathScan; without it annoAttrs is null.
        AnnotationAttributes annoAttrs = AnnotationAttributes.fromMap(annotationMetadata.getAnnotationAttributes(DWPathScan.class.getName()));
        String[] basePackages = annoAttrs.getStringArray("basePackage");
        //没有获取到包的情况拿当前包为包
        if (basePackages.length == 0 && StandardAnnotationMetadata.class.isInstance(annotationMetadata)) {
            // Only reflection-based metadata exposes the class, so ASM-read metadata keeps an
            // empty list here; for example, a class com.example.demo.App gives "com.example.demo".
            basePackages = new String[]{((StandardAnnotationMetadata) annotationMetadata).getIntrospectedClass().getPackage().getName()};
        }
        // Without a ConfigurableEnvironment nothing is published, but the controller candidates are
        // still imported.
        if (ConfigurableEnvironment.class.isInstance(this.getEnvironment())) {
            ConfigurableEnvironment configEnv = (ConfigurableEnvironment) this.getEnvironment();
            // Reading the current value first lets several DWPathScan imports accumulate: each
            // publishes what earlier ones set plus its own packages.
            List prePropertyList = configEnv.getProperty(SCAN_PATHS_KEY, List.class);

            // A HashSet drops duplicate package names but loses their order. For example, an
            // existing [a.b] plus an annotation's [c.d, a.b] gives both names once, in no set
            // order.
            Set<String> packageSet = new HashSet<>();
            if (!CollectionUtils.isEmpty(prePropertyList)) {
                prePropertyList.stream().forEach(o -> {
                    packageSet.add(o.toString());
                });
            }
            LinkedHashMap<String, Object> propertyMap = new LinkedHashMap<>();
            List<String> packageList = new ArrayList<>();

            for (String basePackage: basePackages) {
                packageSet.add(basePackage);
            }
            packageList.addAll(packageSet);
            propertyMap.put(SCAN_PATHS_KEY, packageList);
            MapPropertySource propertySource = new MapPropertySource(SCAN_PATHS_PROPERTY_SOURCE_NAME, propertyMap);
            // addFirst replaces any source already registered under this name and puts the new one
            // ahead of application properties, so this merged list wins for SCAN_PATHS_KEY.
            configEnv.getPropertySources().addFirst(propertySource);
        }
        // ControllerApiCandidate needs a ServerProperties bean, which it gets through its
        // constructor when registered from here.
        return new String[]{ControllerApiCandidate.class.getName(), ControllerApiCandidateV2.class.getName()};
    }


    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public Environment getEnvironment() {
        return environment;
    }
}
