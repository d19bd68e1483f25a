/*
 * Base for candidates that turn classpath resources into ApiMetadata. resolver walks each target
 * that has a prefix and expands every resource into class resources with extractClass. It reads
 * each class through a caching metadata reader factory and asks the subclass's resolverPathRegex
 * for that class's entries. Results are keyed by prefix plus class name, so a class met again
 * under the same prefix replaces its earlier entries instead of adding to them. Extraction and
 * read failures are logged, and only that resource or class is skipped.
 */
package com.drarenor.loadbalance.scan.candidate;

import com.drarenor.loadbalance.scan.metadata.ApiMetadata;

import java.io.IOException;
import java.net.JarURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.ResourceUtils;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;

public abstract class AbstractVersionApiCandidate implements VersionApiCandidate{

    private static Log log = LogFactory.getLog(AbstractVersionApiCandidate.class);

    private AntPathMatcher antPathMatcher = new AntPathMatcher();

    /**
     * One factory serves every class this candidate reads, and it caches readers per resource.
     */
    private MetadataReaderFactory metadataReaderFactory = new CachingMetadataReaderFactory();

    @Override
    public List<ApiMetadata> resolver(List<DWTargetResource> targetResourceList) throws IOException {
        Map<String, List<ApiMetadata>> moduleApiMap = new HashMap<>(targetResourceList.size());
        // Targets with a null or blank prefix are skipped here; DWModuleResourceHelper gives its
        // package targets a null prefix, so those never reach resolverPathRegex through this
        // method.
        targetResourceList.stream().filter(targetResource -> StringUtils.hasText(targetResource.getPrefix())).forEach(targetResource -> {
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
                    // For example, prefix "order" and class com.x.A give the key "ordercom.x.A";
                    // put keeps only the latest list for that key.
                    moduleApiMap.put(targetResource.getPrefix() + metadataReader.getClassMetadata().getClassName(), resolverPathRegex(metadataReader, targetResource.getPrefix()));
                }
            }
        });

        // The flattened order follows HashMap iteration, not classpath or target order.
        return moduleApiMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * Handles a .jar file on disk, a single .class file on disk, or a jar: URL of a folder or of
     * one class; directories, missing resources and anything else give an empty list.
     */
    public List<Resource> extractClass(Resource resource) throws IOException {
        List<Resource> classResourceList = new ArrayList<>();
        // Only non-directory files on the local file system take this branch; a directory resource
        // gives an empty list.
        if (resource.exists()
                && resource.getURL().getProtocol().equals(ResourceUtils.URL_PROTOCOL_FILE)
                && !resource.getFile().isDirectory()){
            // A .jar file is opened whatever the resource type; any other file that is not a .class
            // gives nothing.
            if (resource.getFilename().endsWith(".jar")){
                return getJarFileClassResources(resource);
            }
            if (resource.getFilename().endsWith(".class")){
                classResourceList.add(resource);
            }
        }else if (resource.exists() && resource.getURL().getProtocol().equals(ResourceUtils.URL_PROTOCOL_JAR)){
            // A package's class pattern resolves inside a jar to one entry per class: that class.
            if (resource.getFilename().endsWith(".class")){
                classResourceList.add(resource);
                return classResourceList;
            }
            // A jar: URL that does not name a class is treated as a folder inside the jar.
            JarURLConnection jarUrlConnection = (JarURLConnection)resource.getURL().openConnection();
            String entryName = jarUrlConnection.getEntryName();
            JarFile jarFile = jarUrlConnection.getJarFile();
            Enumeration<JarEntry> entries =  jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry jarEntry = entries.nextElement();
                if (getAntPathMatcher().match(entryName + "/**/*.class", jarEntry.getName())){
                    // An InputStreamResource can be read only once, so each entry must be read by
                    // a single metadata reader.
                    classResourceList.add(new InputStreamResource(jarFile.getInputStream(jarEntry)));
                }
            }
        }

        return classResourceList;
    }

    /**
     * 获取jar包内的类文件
     *
     * @param jarResource
     * @return
     * @throws IOException
     */
    private List<Resource> getJarFileClassResources(Resource jarResource) throws IOException {
        List<Resource> classResourceList = new ArrayList<>();
        try (JarFile jarFile = new JarFile(jarResource.getFile())) {
            Enumeration<JarEntry> entries =  jarFile.entries();
            while (entries.hasMoreElements()){
                JarEntry jarEntry = entries.nextElement();
                // Every class in the jar is taken, whatever its package; it is read now, as the
                // jar is closed on return.
                if (jarEntry.getName().endsWith(".class")){
                    classResourceList.add(new ByteArrayResource(StreamUtils.copyToByteArray(jarFile.getInputStream(jarEntry))));
                }
            }
        }
        return classResourceList;
    }


    /**
     * Given one class's metadata and its target's prefix, subclasses return that class's API
     * entries, or an empty list when it has none.
     */
    public abstract List<ApiMetadata> resolverPathRegex(MetadataReader metadataReader, String prefix);


    /**
     * Final, so every subclass reads through the same caching factory.
     */
    public final MetadataReaderFactory getMetadataReaderFactory() {
        return metadataReaderFactory;
    }

    /**
     * Shared matcher for the Ant patterns that select class entries inside a jar folder.
     */
    public AntPathMatcher getAntPathMatcher() {
        return antPathMatcher;
    }

}
