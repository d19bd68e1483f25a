package com.drarenor.loadbalance.scan.candidate.v2;

import com.drarenor.loadbalance.scan.candidate.AbstractVersionApiCandidate;
import com.drarenor.loadbalance.scan.candidate.DWTargetResource;
import com.drarenor.loadbalance.scan.metadata.ApiMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Base of the v2 candidates: reads every class of every target and hands it to
 * resolverPathRegex; tags an api with its type, version and HTTP method bits.
 */
public abstract class AbstractApiCandidateV2<T> implements DWApiCandidate<T>, EnvironmentAware {

    private static Log log = LogFactory.getLog(AbstractApiCandidateV2.class);

    public static final int VERSION_ABLE_TAG = 32;

    private MetadataReaderFactory metadataReaderFactory = new CachingMetadataReaderFactory();

    /**
     * Only its class extraction (class files, jar files and jar entries) is used.
     */
    private final AbstractVersionApiCandidate classExtractor = new AbstractVersionApiCandidate() {
        @Override
        public List<ApiMetadata> resolverPathRegex(MetadataReader metadataReader, String prefix) {
            return new ArrayList<>();
        }
    };

    private Environment environment;

    @Override
    public List<T> resolver(List<DWTargetResource> targetResourceList) throws IOException {
        List<T> metadataList = new ArrayList<>();
        for (DWTargetResource targetResource : targetResourceList) {
            for (Resource resource : targetResource.getResources()) {
                for (Resource classResource : classExtractor.extractClass(resource)) {
                    try (InputStream inputStream = classResource.getInputStream()) {
                        // Read into memory, so a candidate can read the class a second time.
                        Resource classBytesResource = new ByteArrayResource(IOUtils.toByteArray(inputStream));
                        MetadataReader metadataReader = getMetadataReaderFactory().getMetadataReader(classBytesResource);
                        metadataList.addAll(resolverPathRegex(metadataReader, targetResource.getPrefix()));
                    } catch (IOException e) {
                        log.error("getMetadataReader faile resource:" + classResource.getDescription(), e);
                    }
                }
            }
        }
        return metadataList;
    }

    public abstract List<T> resolverPathRegex(MetadataReader metadataReader, String rootPath);

    /**
     * Adds the candidate's type bits to the first tag.
     */
    public abstract int[] processBaseTages(int[] baseTags);

    /**
     * The first tag holds the version bit, the second one bit per allowed HTTP method.
     */
    public int[] getTags(Set<RequestMethod> requestMethods, boolean versionAble) {
        int methodMask = 0;
        if (requestMethods != null) {
            for (RequestMethod requestMethod : requestMethods) {
                methodMask |= 1 << requestMethod.ordinal();
            }
        }
        return processBaseTages(new int[]{versionAble ? VERSION_ABLE_TAG : 0, methodMask});
    }

    /**
     * The application runs a version other than the default one.
     */
    public boolean appVersionAble() {
        String appVersion = environment.getProperty("dwappVersion");
        return appVersion != null && !"default".equals(appVersion);
    }

    /**
     * Every api of the application is versioned.
     */
    public boolean allVersionAble() {
        return "true".equalsIgnoreCase(environment.getProperty("dwallVersionAble"));
    }

    public MetadataReaderFactory getMetadataReaderFactory() {
        return metadataReaderFactory;
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }
}
