/*
 * Builds the discovery settings for one grouped app and shapes how its instance registers with
 * Nacos. The dwDiscoveryProperties bean reads an app name from the environment, looks up the
 * GroupedMetadata bound under a key built from it, and copies that entry's two API sets. The
 * registration customizer then copies those settings into the Nacos discovery properties and fills
 * the instance metadata map with API ids, image tags, EAI settings and version info. A NamingProxy
 * is taken from the Nacos NamingService by reflection, and that one bean is handed to both the
 * listener and the metadata reactor.
 */
package com.drarenor.loadbalance.multiple.module.config;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.NacosServiceManager;
import com.alibaba.cloud.nacos.registry.NacosRegistrationCustomizer;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.client.naming.net.NamingProxy;
import com.drarenor.loadbalance.autoconfigure.DWLoadBalancerAutoConfiguration;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.drarenor.loadbalance.esp.DWEAIPropertiesBean;
import com.drarenor.loadbalance.event.RegestionApplicationListener;
import com.drarenor.loadbalance.multiple.metadata.GroupedMetadata;
import com.drarenor.loadbalance.scan.DWCommonScanner;
import com.drarenor.loadbalance.scan.candidate.DWResourceHelper;
import com.drarenor.loadbalance.scan.metadata.ApiMetadata;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;
import com.drarenor.loadbalance.scan.v2.DWCommonScannerV2;
import com.drarenor.loadbalance.util.DWInstanceUtils;
import com.drarenor.loadbalance.watch.NacosServerListWatcher;
import com.drarenor.loadbalance.watch.ServiceMetadataReactor;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * dap注册类
 */
@Configuration
@AutoConfigureAfter(ModuleConfig.class)
public class ModuleRegistrationConfig {

    private static Log log = LogFactory.getLog(ModuleRegistrationConfig.class);

    /**
     * Defaults to false; when true, the customizer also writes the uncompressed "api-info" and
     * "dw-version-info" entries, and when false only the "dwapi" entries are written.
     */
    @Value("${dwloadbalance.support.api.non-compressed:false}")
    private boolean supportV1;

    @Bean
    DWDiscoveryProperties dwDiscoveryProperties(Environment environment, DWCommonScanner dwCommonScanner,
                                                DWCommonScannerV2 dwCommonScannerV2,
                                                DWResourceHelper resourceHelper) throws Exception {
        DWDiscoveryProperties dwDiscoveryProperties = new DWDiscoveryProperties();
        // The app name picks which GroupedMetadata entry to read; MultipleUpdateMetadataService
        // binds entries under this same "multiple.app.metadata.app.." prefix for apps it adds at
        // runtime.
        String appName = environment.getProperty("loadbalancer.multiple..client.name", String.class);
        // An entry must be bound for this app name, because the next lines dereference it without
        // a null check.
        GroupedMetadata groupedMetadata = environment.getProperty("multiple.app.metadata.app.." + appName, GroupedMetadata.class);
        dwDiscoveryProperties.setApiSet(groupedMetadata.getApiSet());
        dwDiscoveryProperties.setApiSetV2(groupedMetadata.getApiSetV2());
        dwDiscoveryProperties.initEaiApiSet();
        return dwDiscoveryProperties;
    }


    @Bean
    public NacosServerListWatcher nacosServerListWatcher(NacosServiceManager nacosServiceManager,
                                                         NacosDiscoveryProperties nacosDiscoveryProperties) {

        return new NacosServerListWatcher(nacosServiceManager, nacosDiscoveryProperties);
    }

    @Bean
    public NacosRegistrationCustomizer nacosRegistrationCustomizer(DWDiscoveryProperties dwDiscoveryProperties,
                                                                   ObjectProvider<DWEAIPropertiesBean> eaiPropertiesProvider,
                                                                   Environment environment) {
        // Created once per bean and captured by the lambda, so it is never reset between calls; a
        // second run of the customizer continues numbering, for example from dwapi.3 after three
        // APIs.
        AtomicInteger apiIndexV2 = new AtomicInteger(0);
        log.debug("DWDiscoveryProperties:" + dwDiscoveryProperties + " Environment properties name:dwallVersionAble" +
                "  , value:" + environment.getProperty("dwallVersionAble"));
        return nacosRegistration -> {
            // When the app version is exactly "default", no dw-version-info entries are written,
            // even if allVersionAble is true.
            boolean defaultVersionFlag = "default".equals(dwDiscoveryProperties.getAppVersion());

            DWEAIPropertiesBean eaiProperties = eaiPropertiesProvider.getIfAvailable();
            Map<String, String> metadata = nacosRegistration.getMetadata();

            //对NacosDiscoveryProperties属性进行装修
            resetDiscoverProperty(nacosRegistration.getNacosDiscoveryProperties(), dwDiscoveryProperties);

            if (supportV1) {
                //获取属性配置的allVersionAble
                boolean allVersionAble = "true".equalsIgnoreCase(dwDiscoveryProperties.getAllVersionAble());
                Iterator<ApiMetadata> apiMetadataIterator = dwDiscoveryProperties.getApiSet().iterator();
                // The two counters run separately: apiIndex counts every API and versionAbleIndex
                // only the version-able ones, so each key series stays contiguous from 0; three
                // APIs with only the second version-able give api-info.0 to api-info.2 and
                // dw-version-info.0.
                int versionAbleIndex = 0;
                int apiIndex = 0;
                while (apiMetadataIterator.hasNext()) {
                    ApiMetadata apiMetadata = apiMetadataIterator.next();
                    log.debug("api collector by dap index:" + apiIndex + ",apiid:" + apiMetadata.getAPIid());
                    metadata.put("api-info." + apiIndex + ".api-id", apiMetadata.getInstanceMatchId());
                    apiIndex++;

                    //获取version1版本的可用api
                    if (!defaultVersionFlag
                            && (apiMetadata.getVersionAble() || allVersionAble)) {
                        metadata.put("dw-version-info." + versionAbleIndex + ".path", apiMetadata.getVersionAbleId());
                        versionAbleIndex++;
                    }
                }
                // The EAI paths continue the api-info numbering after the scanned APIs; with three
                // APIs the restful path becomes api-info.3 and the callback api-info.4, or
                // api-info.3 if the restful path is blank.
                if (null != eaiProperties) {
                    if (StringUtils.isNotBlank(eaiProperties.getRestfulServicePath())) {
                        metadata.put("api-info." + apiIndex + ".api-id", eaiProperties.getRestfulServicePath());
                        apiIndex++;
                    }
                    if (StringUtils.isNotBlank(eaiProperties.getRestfulServiceCallbackPath())) {
                        metadata.put("api-info." + apiIndex + ".api-id", eaiProperties.getRestfulServiceCallbackPath());
                    }
                }
            }


            // The compressed dwapi entries are written whether or not supportV1 is set.
            Iterator<DWAPiMetadata> apiV2Iterator = dwDiscoveryProperties.getApiSetV2().iterator();
            while (apiV2Iterator.hasNext()) {
                DWAPiMetadata apiV2 = apiV2Iterator.next();
                metadata.put("dwapi." + apiIndexV2.getAndIncrement(), apiV2.getInstanceApi());
            }

            //只有APPIMAGENAME和STATEMODE环境变量都存在时才写入
            String imageName = System.getenv("APPIMAGENAME");
            String region = System.getenv("STATEMODE");
            if (StringUtils.isNotBlank(imageName) && StringUtils.isNotBlank(region)) {
                metadata.put("APPIMAGENAME", imageName);
                metadata.put("STATEMODE", region);
            }

            // registerEAI fetches the EAI bean again and adds its own eai.* keys, separate from
            // the api-info entries above.
            this.registerEAI(metadata, eaiPropertiesProvider);
            //设置版本号
            metadata.put("version", StringUtils.isNotBlank(dwDiscoveryProperties.getAppVersion()) ? dwDiscoveryProperties.getAppVersion() : "default");
            //描述
            metadata.put("describe", dwDiscoveryProperties.getDwappDescribe());
            // Reads Implementation-Version from the manifest of the jar that holds
            // DWLoadBalancerAutoConfiguration; this is null when the classes are not loaded from a
            // jar with that attribute, hence the fallback below.
            String loadbalanceVersion = DWLoadBalancerAutoConfiguration.class.getPackage().getImplementationVersion();
            if(StringUtils.isBlank(loadbalanceVersion)) {
                //保护，防止有时候获取不到包版本
                loadbalanceVersion = environment.getProperty("loadbalance_version");
                if (StringUtils.isBlank(loadbalanceVersion)) {
                    throw new RuntimeException("can't get loadbalance version please check and specify loadbalance version");
                }
            }
            // Also stored in a static field, so every run of the customizer overwrites the
            // process-wide value with the one it registers.
            DWInstanceUtils.CURRENT_VERSION = loadbalanceVersion;
            metadata.put("loadbalance_version", loadbalanceVersion);
            metadata.put("server_context_path", dwDiscoveryProperties.getContextPath());
            // Written as "true" on every registration, independent of supportV1.
            metadata.put("supportApiCompress",  "true");
        };
    }

    /**
     * 设置 nacos 服务注册的属性
     */
    private void resetDiscoverProperty(NacosDiscoveryProperties nacosDiscoveryProperties,
                                       DWDiscoveryProperties dwDiscoveryProperties) {
        // The appid wins when it is non-null, otherwise the Spring application name is used; the
        // part before the first underscore is then kept, so "order_app" registers as "order".
        String serviceName = Objects.nonNull(dwDiscoveryProperties.getAppid()) ? dwDiscoveryProperties.getAppid()
                : dwDiscoveryProperties.getSpringApplicationName();
        //注册时只取“_”之前的部分
        serviceName = serviceName.split("_")[0];
        nacosDiscoveryProperties.setService(serviceName);

        // Port and watch delay are applied only when they are non-empty strings of digits, so a
        // blank value keeps what Nacos already has; a digit string beyond the numeric range still
        // makes valueOf throw.
        if (StringUtils.isNumeric(dwDiscoveryProperties.getPort())) {
            nacosDiscoveryProperties.setPort(Integer.valueOf(dwDiscoveryProperties.getPort()));
        }

        if (StringUtils.isNotBlank(dwDiscoveryProperties.getIp())) {
            nacosDiscoveryProperties.setIp(dwDiscoveryProperties.getIp());
        }

        if (StringUtils.isNumeric(dwDiscoveryProperties.getWatchDelay())) {
            nacosDiscoveryProperties.setWatchDelay(Long.valueOf(dwDiscoveryProperties.getWatchDelay()));
        }

        // Unlike port, ip and watch delay above, these settings are copied without any blank
        // check.
        nacosDiscoveryProperties.setUsername(dwDiscoveryProperties.getUsername());
        nacosDiscoveryProperties.setPassword(dwDiscoveryProperties.getPassword());
        nacosDiscoveryProperties.setClusterName(dwDiscoveryProperties.getClusterName());
        nacosDiscoveryProperties.setNamespace(dwDiscoveryProperties.getNamespace());
        nacosDiscoveryProperties.setGroup(dwDiscoveryProperties.getGroup());
        nacosDiscoveryProperties.setHeartBeatInterval(dwDiscoveryProperties.getHeartBeatInterval());
        nacosDiscoveryProperties.setHeartBeatTimeout(dwDiscoveryProperties.getHeartBeatTimeout());
        nacosDiscoveryProperties.setIpDeleteTimeout(dwDiscoveryProperties.getIpDeleteTimeout());
    }

    /**
     * Adds eai.* keys only for settings that are present; the retry interval and retry count must
     * be strings of digits, and both paths must be non-blank.
     */
    public void registerEAI(Map<String, String> metadata, ObjectProvider<DWEAIPropertiesBean> eaiPropertiesProvider) {
        DWEAIPropertiesBean eaiProperties = eaiPropertiesProvider.getIfAvailable();
        if (null != eaiProperties) {
            if (StringUtils.isNumeric(eaiProperties.getHostRetryInterval())) {
                metadata.put("eai.hostRetryInterval", eaiProperties.getHostRetryInterval());
            }
            if (StringUtils.isNumeric(eaiProperties.getHostRetryTimes())) {
                metadata.put("eai.hostRetryTimes", eaiProperties.getHostRetryTimes());
            }
            if (StringUtils.isNotBlank(eaiProperties.getRestfulServicePath())) {
                metadata.put("eai.restfulPath", eaiProperties.getRestfulServicePath());
            }
            if (StringUtils.isNotBlank(eaiProperties.getRestfulServiceCallbackPath())) {
                metadata.put("eai.callbackPath", eaiProperties.getRestfulServiceCallbackPath());
            }
        }
    }

    /**
     * Gets the same NamingProxy bean that serviceMetadataReactor receives.
     */
    @Bean
    RegestionApplicationListener regestionApplicationListener(DWDiscoveryProperties dwDiscoveryProperties,
                                                              NamingProxy namingProxy) {
        return new RegestionApplicationListener(dwDiscoveryProperties, namingProxy);
    }

    /**
     * Reads the private "serverProxy" field of the NamingService that the manager returns for
     * these properties; if the concrete class does not declare that field, NoSuchFieldException
     * stops bean creation.
     */
    @Bean
    NamingProxy namingClientProxy(NacosServiceManager nacosServiceManager,
                                  NacosDiscoveryProperties nacosDiscoveryProperties) throws NoSuchFieldException, IllegalAccessException {

        NamingService namingService = nacosServiceManager.getNamingService(nacosDiscoveryProperties.getNacosProperties());
        Field serverProxyField = namingService.getClass().getDeclaredField("serverProxy");
        serverProxyField.setAccessible(true); //修改访问控制权限
        return (NamingProxy) serverProxyField.get(namingService);
    }

    @Bean
    ServiceMetadataReactor serviceMetadataReactor(DWDiscoveryProperties dwDiscoveryProperties, NamingProxy namingProxy) {
        return new ServiceMetadataReactor(dwDiscoveryProperties, namingProxy);
    }
}
