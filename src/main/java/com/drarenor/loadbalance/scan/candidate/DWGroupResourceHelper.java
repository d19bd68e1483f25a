/*
 * Builds one target resource for each entry of the JVM's java.class.path. Each entry's group info
 * is read with DWSimplifiedResourceUtils, and its resources are found through getResources.
 * Entries are sorted by business layer in ascending order, with entries that lack a named group
 * first. They become DWTargetResources whose prefix is the group name, or null when the group has
 * no name. Failures to read group info or resources are logged, and the entry is still kept with
 * whatever was obtained.
 */
package com.drarenor.loadbalance.scan.candidate;

import com.drarenor.resource.simplified.DWSimplifiedGroupLocationInfo;
import com.drarenor.resource.simplified.utils.DWSimplifiedResourceUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.util.StringUtils;

public class DWGroupResourceHelper extends DWAbstractResourceHelper{

    private Log log = LogFactory.getLog(DWGroupResourceHelper.class);


    @Override
    public List<DWTargetResource> getDWTargetResource(Environment environment) {
        List<GroupResource> groupResourceList = new ArrayList<>();

        // The class path is split on the platform separator, ':' on Unix-like systems and ';' on
        // Windows.
        String[] classPaths = System.getProperty("java.class.path").split(File.pathSeparator);
        List<URL> urlList = new ArrayList<>();
        for (String path : classPaths) {
            try {
                // For example, "/app/lib/a.jar" becomes "file:/app/lib/a.jar".
                urlList.add(new File(path).toURI().toURL());
            } catch (MalformedURLException e) {
                log.error("classpath  Malformed classpath: " + path, e);
            }
        }

        urlList.stream().forEach(url -> {
            //获取resource的group信息
            DWSimplifiedGroupLocationInfo groupInfo = null;
            UrlResource urlResource = new UrlResource(url);
            try {
                // Entries that do not exist keep a null group info and therefore sort first.
                if (urlResource.exists()) {
                    groupInfo = DWSimplifiedResourceUtils.getGroupName(urlResource.getFile());
                }
            } catch (IOException e) {
                log.error("get groupInfo fail url:" + url.toString(), e);
            }
            //根据url获取path下的resource
            Resource[] resources = new Resource[0];
            try {
                // A directory URL expands to all its contents, while a jar URL is neither a
                // pattern nor a directory and comes back as itself.
                resources = getResources(url.toString());
            } catch (IOException e) {
                log.error("get group resources fail url:" + url.toString(), e);
            }
            groupResourceList.add(new GroupResource(groupInfo, resources));
        });

        //根据groupResource的layer进行排序
        return groupResourceList.stream().sorted((o1, o2) -> {
            // Entries without a named group map to Integer.MIN_VALUE so they sort before all named
            // groups; Integer.compare avoids the overflow that subtracting MIN_VALUE would give.
            // Stream sorting is stable, so equal layers keep class-path order.
            int o1Layer = ((o1.getGroupInfo() == null || !StringUtils.hasText(o1.getGroupInfo().getName()))? Integer.MIN_VALUE: o1.getGroupInfo().getBusinessLayer());
            int o2Layer = ((o2.getGroupInfo() == null || !StringUtils.hasText(o2.getGroupInfo().getName()))? Integer.MIN_VALUE: o2.getGroupInfo().getBusinessLayer());
            return Integer.compare(o1Layer, o2Layer);
        }).map(groupResource -> {
            if (null != groupResource.getGroupInfo() && StringUtils.hasText(groupResource.getGroupInfo().getName())) {
                // The group name becomes the prefix that AbstractVersionApiCandidate needs before
                // it scans a target.
                return new DWTargetResource(groupResource.getGroupInfo().getName(), groupResource.getResources());
            }
            return new DWTargetResource(null, groupResource.getResources());
        }).collect(Collectors.toList());
    }

    /**
     * Holds an entry's group info together with its resources until the sort decides their order.
     */
    private class GroupResource {
        private DWSimplifiedGroupLocationInfo groupInfo;
        private Resource[] resources;

        public GroupResource(DWSimplifiedGroupLocationInfo groupInfo, Resource[] resources) {
            this.groupInfo = groupInfo;
            this.resources = resources;
        }

        public DWSimplifiedGroupLocationInfo getGroupInfo() {
            return groupInfo;
        }

        public void setGroupInfo(DWSimplifiedGroupLocationInfo groupInfo) {
            this.groupInfo = groupInfo;
        }

        public Resource[] getResources() {
            return resources;
        }

        public void setResources(Resource[] resources) {
            this.resources = resources;
        }
    }
}
