/*
 * Builds a jar in a temp folder holding only the test app's package directories and three compiled
 * classes, then scans that package through a class loader that sees nothing but the jar. The
 * resources found feed the controller, EAI and EAI callback candidates, each of which must report
 * exactly its one class. The EAI candidate is also handed the whole jar as a single URL resource
 * and must still find its service.
 */
package com.drarenor.loadbalance.scan;

import static org.assertj.core.api.Assertions.assertThat;

import com.drarenor.loadbalance.scan.candidate.ControllerApiCandidate;
import com.drarenor.loadbalance.scan.candidate.DWModuleResourceHelper;
import com.drarenor.loadbalance.scan.candidate.DWTargetResource;
import com.drarenor.loadbalance.scan.candidate.v2.DWEAIApiCandidateV2;
import com.drarenor.loadbalance.scan.candidate.v2.DWEAICallbackApiCandidateV2;
import com.drarenor.loadbalance.scan.metadata.ApiMetadata;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;
import com.drarenor.loadbalance.testapp.OrderCallback;
import com.drarenor.loadbalance.testapp.OrderController;
import com.drarenor.loadbalance.testapp.OrderEAIService;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.util.ClassUtils;
import org.springframework.util.StreamUtils;

class JarScanTest {

    @Test
    void aPackageInsideAJarIsScannedClassByClass(@TempDir Path folder) throws Exception {
        Path jar = folder.resolve("app.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            String dir = "";
            // Each package directory gets its own entry, parent first, so the jar lists
            // directories the scanner can walk down.
            for (String part : ClassUtils.classPackageAsResourcePath(OrderController.class).split("/")) {
                out.putNextEntry(new JarEntry(dir += part + "/"));
            }
            for (Class<?> type : new Class<?>[]{OrderController.class, OrderEAIService.class, OrderCallback.class}) {
                out.putNextEntry(new JarEntry(ClassUtils.convertClassNameToResourcePath(type.getName()) + ".class"));
                // The class bytes are copied from the test classpath, looked up relative to each
                // class.
                try (InputStream in = type.getResourceAsStream(type.getSimpleName() + ".class")) {
                    StreamUtils.copy(in, out);
                }
            }
        }
        // The scan path property names the test app's package.
        MockEnvironment environment = new MockEnvironment().withProperty(DWImportSelector.SCAN_PATHS_KEY, OrderController.class.getPackage().getName());
        Thread thread = Thread.currentThread();
        ClassLoader original = thread.getContextClassLoader();
        List<DWTargetResource> targets;
        // The null parent keeps the test classpath out, so anything found has to come from the
        // jar.
        try (URLClassLoader jarOnly = new URLClassLoader(new URL[]{jar.toUri().toURL()}, null)) {
            thread.setContextClassLoader(jarOnly);
            targets = new DWModuleResourceHelper().getDWTargetResource(environment);
        } finally {
            // The original loader is restored even when the scan fails, so later code on this
            // thread is unaffected.
            thread.setContextClassLoader(original);
        }

        assertThat(new ControllerApiCandidate(new ServerProperties()).resolver(targets)).extracting(ApiMetadata::getAPIid).containsExactly("/orders/**");
        DWEAIApiCandidateV2 eai = new DWEAIApiCandidateV2();
        DWEAICallbackApiCandidateV2 callback = new DWEAICallbackApiCandidateV2();
        eai.setEnvironment(environment);
        callback.setEnvironment(environment);
        assertThat(eai.resolver(targets)).extracting(DWAPiMetadata::getAPIid).containsExactly("OrderEAIService");
        assertThat(callback.resolver(targets)).extracting(DWAPiMetadata::getAPIid).containsExactly("OrderCallback");
        // Here the resource is the jar file itself rather than its class entries.
        List<DWTargetResource> jarAsUrl = Collections.singletonList(new DWTargetResource("app", new Resource[]{new UrlResource(jar.toUri())}));
        assertThat(eai.resolver(jarAsUrl)).extracting(DWAPiMetadata::getAPIid).containsExactly("OrderEAIService");
    }
}
