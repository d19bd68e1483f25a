/*
 * On a pre-registration event for a Nacos registration, builds a Nacos service whose metadata
 * lists the ids of the APIs marked for registration. It then creates that service on the naming
 * server, or updates it when a lookup finds it already listed. checkServiceExist asks the server
 * through the NamingProxy whether the service exists, createLocalService builds the payload, and
 * onApplicationEvent ties the two together. Server errors are logged, not rethrown.
 */
package com.drarenor.loadbalance.event;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.registry.NacosRegistration;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.pojo.Service;
import com.alibaba.nacos.api.selector.NoneSelector;
import com.alibaba.nacos.client.naming.net.NamingProxy;
import com.alibaba.nacos.client.naming.utils.UtilAndComs;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.drarenor.loadbalance.dto.SearchServiceResultDto;
import com.drarenor.loadbalance.scan.metadata.ApiMetadata;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.cloud.client.discovery.event.InstancePreRegisteredEvent;
import org.springframework.cloud.client.serviceregistry.Registration;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

/**
 * Implemented as a raw ApplicationListener, so it receives every application event and has to
 * filter by type itself.
 */
public class RegestionApplicationListener implements ApplicationListener {
    private static Log log = LogFactory.getLog(RegestionApplicationListener.class);
    NamingProxy namingProxy;
    DWDiscoveryProperties dwDiscoveryProperties;

    public RegestionApplicationListener(DWDiscoveryProperties dwDiscoveryProperties, NamingProxy namingProxy) {
        this.namingProxy = namingProxy;
        this.dwDiscoveryProperties=dwDiscoveryProperties;
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        // Spring Cloud publishes the pre-registered event before the instance itself is
        // registered, so the service entry is written ahead of the instance.
        if (event instanceof InstancePreRegisteredEvent) {
            Registration registration = ((InstancePreRegisteredEvent) event).getRegistration();
            // Registrations of any other kind are ignored.
            if(registration instanceof NacosRegistration){
                NacosDiscoveryProperties nacosDiscoveryProperties =((NacosRegistration) registration).getNacosDiscoveryProperties();
                Service service = createLocalService(nacosDiscoveryProperties, this.dwDiscoveryProperties);
                // A failed lookup also yields false here, so in that case a create is attempted.
                if(!checkServiceExist(nacosDiscoveryProperties)){
                    try {
                        this.namingProxy.createService(service, new NoneSelector());
                    } catch (NacosException e) {
                        log.error("create nacosServiceException error:",e);
                    }
                }else{
                    try {
                        this.namingProxy.updateService(service,new NoneSelector());
                    } catch (NacosException e) {
                        log.error("update nacosServiceException error:",e);
                    }
                }
            }
        }
    }

    /**
     * Lists the service names in the configured namespace that match the service-name expression,
     * restricted to responsible ones. Returns true only when exactly one entry under the proxy's
     * namespace equals the configured group and service. A request error, no entry for the
     * namespace, or zero or several matching names all give false.
     */
    private boolean checkServiceExist(NacosDiscoveryProperties nacosDiscoveryProperties) {
        Map<String, String> params = new HashMap<>(4);
        params.put("namespaceId", nacosDiscoveryProperties.getNamespace());
        params.put("groupName",nacosDiscoveryProperties.getGroup());
        params.put("expr", nacosDiscoveryProperties.getService());
        params.put("responsibleOnly", "true");
        String serviceSearch = null;
        try {
            // A GET request to the naming service's "/names" endpoint returns the JSON body as a
            // string.
            serviceSearch = this.namingProxy.reqApi(UtilAndComs.nacosUrlService + "/names", params, "GET");
        } catch (NacosException e) {
            log.error("search service namespace:"+nacosDiscoveryProperties.getNamespace() + "group:"+ nacosDiscoveryProperties.getGroup()+"service:" + nacosDiscoveryProperties.getService()+ "error:",e);
            return false;
        }
        // The body is read as a map from namespace id to an array of names of the form
        // "group@@service".
        SearchServiceResultDto searchServiceResultDto = DWGsonProvider.getGson().fromJson(serviceSearch, SearchServiceResultDto.class);
        Map<String, String[]> serviceMap = searchServiceResultDto.getServices();
        // The map is keyed by the proxy's namespace id, not by the namespace taken from the
        // discovery properties.
        String[] nameSpaceServiceArray = serviceMap.get(this.namingProxy.getNamespaceId());
        if(nameSpaceServiceArray != null){
            List<String> collect = Arrays.stream(nameSpaceServiceArray).filter(groupServiceName -> {
                // For example, "DEFAULT_GROUP@@order" splits into group DEFAULT_GROUP and service
                // order. A name without exactly one "@@" separator splits into another number of
                // parts and is skipped.
                String[] groupServiceStr = groupServiceName.split("@@");
                if(groupServiceStr.length == 2){
                    return groupServiceStr[0].equals(nacosDiscoveryProperties.getGroup())
                            && groupServiceStr[1].equals(nacosDiscoveryProperties.getService());
                }else{
                    return false;
                }
            }).collect(Collectors.toList());
            // Exactly one match counts as present, so two identical entries also give false.
            if(collect.size() == 1){
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the group and service name, then numbers metadata keys over registered APIs only. For
     * example, with APIs A (registered), B (not) and C (registered), the result is
     * api-info.0.api-id = A's id and api-info.1.api-id = C's id, with no gap. The numbering
     * follows the iteration order of the API set.
     */
    private Service createLocalService(NacosDiscoveryProperties nacosDiscoveryProperties, DWDiscoveryProperties dwDiscoveryProperties){
        Service service = new Service();
        service.setGroupName(nacosDiscoveryProperties.getGroup());
        service.setName(nacosDiscoveryProperties.getService());
        Iterator<ApiMetadata> apiMetadataIterator = dwDiscoveryProperties.getApiSet().iterator();
        int apiIndex = 0;
        Map<String, String> metadata = new HashMap<>();
        while(apiMetadataIterator.hasNext()){
            ApiMetadata apiMetadata = apiMetadataIterator.next();
            if(apiMetadata.getRegister()){
                metadata.put("api-info."+apiIndex+"."+"api-id",apiMetadata.getRegisterId());
                apiIndex++;
            }
        }
        // When no API is registered, the metadata map is empty.
        service.setMetadata(metadata);
        return service;
    }
}
