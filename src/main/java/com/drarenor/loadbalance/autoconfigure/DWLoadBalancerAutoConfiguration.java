/*
 * Sets up load-balanced service discovery on Nacos, but only when the flag property is set. First
 * it builds DWDiscoveryProperties by running the v1 and v2 scanners over one list of target
 * resources. The registration customizer then copies DW settings onto the Nacos registration and
 * writes API ids, versionable paths, compressed v2 APIs, EAI settings and version keys into its
 * metadata map. The NamingProxy is pulled out of the NamingService by reflection and shared by the
 * listener, the metadata reactor and ESPLoadBalanceUtil. init stores every collaborator and the
 * EAI retry settings in ESPLoadBalanceUtil's static setters, so that utility works through global
 * state rather than through the bean it returns.
 */
package com.drarenor.loadbalance.autoconfigure;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.NacosServiceManager;
import com.alibaba.cloud.nacos.registry.NacosRegistrationCustomizer;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.client.naming.net.NamingProxy;
import com.drarenor.loadbalance.client.autoconfigure.DWClientLoadBalancerAutoConfiguration;
import com.drarenor.loadbalance.client.httpclient.DWDefaultHttpLoadbalanceRoute;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.drarenor.loadbalance.esp.DWEAIPropertiesBean;
import com.drarenor.loadbalance.esp.ESPExecutorPoolProperties;
import com.drarenor.loadbalance.esp.ESPLoadBalanceUtil;
import com.drarenor.loadbalance.esp.ESPServerNameCacheUtil;
import com.drarenor.loadbalance.event.RegestionApplicationListener;
import com.drarenor.loadbalance.scan.DWCommonScanner;
import com.drarenor.loadbalance.scan.candidate.DWResourceHelper;
import com.drarenor.loadbalance.scan.candidate.DWTargetResource;
import com.drarenor.loadbalance.scan.metadata.ApiMetadata;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;
import com.drarenor.loadbalance.scan.v2.DWCommonScannerV2;
import com.drarenor.loadbalance.service.TenantIdService;
import com.drarenor.loadbalance.util.DWInstanceUtils;
import com.drarenor.loadbalance.watch.NacosServerListWatcher;
import com.drarenor.loadbalance.watch.ServiceMetadataReactor;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * 自动配置加载类
 *
 */
@Configuration
@EnableConfigurationProperties(DWEAIPropertiesBean.class)
@AutoConfigureAfter(value = { DWClientLoadBalancerAutoConfiguration.class })
@ConditionalOnProperty(name = "drarenor.load.balance.autoCongiguration.flage", matchIfMissing = false)
public class DWLoadBalancerAutoConfiguration {

	private static Log log = LogFactory.getLog(DWLoadBalancerAutoConfiguration.class);

	/**
	 * properties config
	 */
	@Bean
	DWDiscoveryProperties dwDiscoveryProperties(Environment environment, DWCommonScanner dwCommonScanner,
	 DWCommonScannerV2 dwCommonScannerV2,
	 DWResourceHelper resourceHelper) throws Exception {
		// One resource list feeds both scanners, so the v1 and v2 API sets describe the same
		// resources.
		List<DWTargetResource> dwTargetResourceList = resourceHelper.getDWTargetResource(environment);
		DWDiscoveryProperties dwDiscoveryProperties = new DWDiscoveryProperties();
		dwDiscoveryProperties.setApiSet(dwCommonScanner.scan(dwTargetResourceList));
		dwDiscoveryProperties.setApiSetV2(dwCommonScannerV2.scan(dwTargetResourceList));
		dwDiscoveryProperties.initEaiApiSet();
		return dwDiscoveryProperties;
	}

	@Bean
	public NacosServerListWatcher nacosServerListWatcher(Environment environment,
	NacosServiceManager nacosServiceManager,
    NacosDiscoveryProperties nacosDiscoveryProperties) {
		return new NacosServerListWatcher(nacosServiceManager,nacosDiscoveryProperties);
	}

	@Bean
	public NacosRegistrationCustomizer nacosRegistrationCustomizer(
	 DWDiscoveryProperties dwDiscoveryProperties,
	 ObjectProvider<DWEAIPropertiesBean> eaiPropertiesProvider,
	 Environment environment) {
		// Logs the raw dwallVersionAble property next to the bound properties, so the two values
		// can be compared when versionable paths go missing.
		if (log.isDebugEnabled()) {
			log.debug("DWDiscoveryProperties:" + dwDiscoveryProperties + " Environment properties name:"
					+ "dwallVersionAble  ," + " value:" + environment.getProperty("dwallVersionAble"));
		}
		// Runs at registration time and changes the registration's own metadata map and discovery
		// properties in place; every key below ends up in the Nacos instance metadata.
		return (nacosRegistration) -> {
			// 默认版本时不注册版本api路径
			boolean defaultVersionFlag = "default".equals(dwDiscoveryProperties.getAppVersion());
			DWEAIPropertiesBean eaiProperties = eaiPropertiesProvider.getIfAvailable();
			Map<String, String> metadata = nacosRegistration.getMetadata();
			// The Nacos settings are overwritten before any metadata is written, so the service
			// name, port and ip used for registration come from the DW properties.
			resetDiscoverProperty(nacosRegistration.getNacosDiscoveryProperties(), dwDiscoveryProperties);
			// 支持v1版本不压缩的api注册
			if (supportV1) {
				// Two separate counters keep both key sequences dense from 0. For example, with
				// three APIs where only the second is versionable and the version is not
				// "default", the keys are api-info.0, api-info.1, api-info.2 and
				// dw-version-info.0.
				int apiIndex = 0;
				int versionAbleIndex = 0;
				// A case-insensitive "true" makes every API versionable, whatever its own flag
				// says.
				boolean allVersionAble = "true".equalsIgnoreCase(dwDiscoveryProperties.getAllVersionAble());
				for (Iterator<ApiMetadata> iterator = dwDiscoveryProperties.getApiSet().iterator(); iterator
						.hasNext();) {
					ApiMetadata apiMetadata = iterator.next();
					if (log.isDebugEnabled()) {
						log.debug("api collector by dap index:" + apiIndex + ",apiid:" + apiMetadata.getAPIid());
					}
					// The value is the instance match id, not the API id that the debug line logs.
					metadata.put("api-info." + apiIndex + "." + "api-id", apiMetadata.getInstanceMatchId());
					apiIndex++;
					// 非默认版本时注册可版本化的api路径
					if (!defaultVersionFlag && (apiMetadata.getVersionAble() || allVersionAble)) {
						// A null app version does not count as "default" here, so versionable
						// paths are still registered, even though the "version" key is later
						// written as "default".
						metadata.put("dw-version-info." + versionAbleIndex + "." + "path",
								apiMetadata.getVersionAbleId());
						versionAbleIndex++;
					}
				}
				// 如果存在EAI则注册EAI相应的rest api
				if (null != eaiProperties) {
					if (StringUtils.isNotBlank(eaiProperties.getRestfulServicePath())) {
						// The EAI paths carry on the api-info numbering after the scanned APIs.
						// With 5 APIs the restful path goes to api-info.5 and the callback to
						// api-info.6; if the restful path is blank, the callback takes index 5.
						metadata.put("api-info." + apiIndex + "." + "api-id", eaiProperties.getRestfulServicePath());
						apiIndex++;
					}
					if (StringUtils.isNotBlank(eaiProperties.getRestfulServiceCallbackPath())) {
						metadata.put("api-info." + apiIndex + "." + "api-id",
								eaiProperties.getRestfulServiceCallbackPath());
					}
				}
			}
			// 注册新版本api（v2）
			for (Iterator<DWAPiMetadata> iterator = dwDiscoveryProperties.getApiSetV2().iterator(); iterator
					.hasNext();) {
				DWAPiMetadata apiV2 = iterator.next();
				// v2 keys take their numbers from the static counter, which this class never
				// resets, so a second run of the customizer continues from the count the first run
				// left.
				metadata.put("dwapi." + apiIndexV2.getAndIncrement(), apiV2.getInstanceApi());
			}
			// 增加appimagename staticmode两个属性
			String imageName = System.getenv("APPIMAGENAME");
			// Both environment variables must be non-blank before either one is written.
			String region = System.getenv("STATEMODE");
			if (StringUtils.isNotBlank(imageName) && StringUtils.isNotBlank(region)) {
				metadata.put("APPIMAGENAME", imageName);
				metadata.put("STATEMODE", region);
			}
				// The eai.* keys are written whether or not v1 support is on.
				registerEAI(metadata, eaiPropertiesProvider);
				metadata.put("version",
						StringUtils.isNotBlank(dwDiscoveryProperties.getAppVersion()) ? dwDiscoveryProperties.getAppVersion() : "default");
				metadata.put("describe", dwDiscoveryProperties.getDwappDescribe());
				// The version comes from the Implementation-Version manifest entry of this class's
				// package and is null when that entry is missing. In that case the
				// loadbalance_version property is used, and if that is blank too the exception
				// stops registration.
				String loadbalanceVersion = DWLoadBalancerAutoConfiguration.class.getPackage().getImplementationVersion();
				if(StringUtils.isBlank(loadbalanceVersion)) {
					loadbalanceVersion = environment.getProperty("loadbalance_version");
					if (StringUtils.isBlank(loadbalanceVersion)) {
						throw new RuntimeException("can't get loadbalance version please check and specify loadbalance version");
					}
				}
				// The version is published in a static field for other code, as well as being
				// written to the metadata.
				DWInstanceUtils.CURRENT_VERSION = loadbalanceVersion;
				metadata.put("loadbalance_version", loadbalanceVersion);
				metadata.put("server_context_path", dwDiscoveryProperties.getContextPath());
				metadata.put("supportApiCompress", "true");
		};
	}
	
	// The service name is the appid, or the Spring application name when the appid is null, cut at
	// the first "_": "order_test" becomes "order". If both are null, the split throws
	// NullPointerException.
	private void resetDiscoverProperty(NacosDiscoveryProperties nacosDiscoveryProperties, DWDiscoveryProperties dwDiscoveryProperties) {
		String serviceName= Objects.nonNull(dwDiscoveryProperties.getAppid())?dwDiscoveryProperties.getAppid():
			dwDiscoveryProperties.getSpringApplicationName();
		// 去掉应用名称中"_"之后的后缀
		nacosDiscoveryProperties.setService(serviceName.split("_")[0]);
		// isNumeric is false for null, empty or signed text, so the port and watch delay change
		// only for digit strings like "8080"; otherwise Nacos keeps its own value.
		if(StringUtils.isNumeric(dwDiscoveryProperties.getPort())) {
				nacosDiscoveryProperties.setPort(Integer.valueOf(dwDiscoveryProperties.getPort()));
		}
		if(StringUtils.isNotBlank(dwDiscoveryProperties.getIp())) {
			nacosDiscoveryProperties.setIp(dwDiscoveryProperties.getIp());
		}
		if(StringUtils.isNumeric(dwDiscoveryProperties.getWatchDelay())) {
			nacosDiscoveryProperties.setWatchDelay(Long.valueOf(dwDiscoveryProperties.getWatchDelay()));
		}
		// From here on the values are copied even when null, so unset DW values replace the
		// existing Nacos settings.
		nacosDiscoveryProperties.setUsername(dwDiscoveryProperties.getUsername());
		nacosDiscoveryProperties.setPassword(dwDiscoveryProperties.getPassword());
		nacosDiscoveryProperties.setClusterName(dwDiscoveryProperties.getClusterName());
		nacosDiscoveryProperties.setNamespace(dwDiscoveryProperties.getNamespace());
		nacosDiscoveryProperties.setGroup(dwDiscoveryProperties.getGroup());
		nacosDiscoveryProperties.setHeartBeatInterval(dwDiscoveryProperties.getHeartBeatInterval());
		nacosDiscoveryProperties.setHeartBeatTimeout(dwDiscoveryProperties.getHeartBeatTimeout());
		nacosDiscoveryProperties.setIpDeleteTimeout(dwDiscoveryProperties.getIpDeleteTimeout());
	}

	// Each retry value is written only if it is a digit string and each path only if it is
	// non-blank, all with an "eai." prefix; when no EAI bean exists, the map is left as it was.
	public void registerEAI(Map<String,String> metadata, ObjectProvider<DWEAIPropertiesBean> eaiPropertiesProvider) {
		DWEAIPropertiesBean eaiProperties = eaiPropertiesProvider.getIfAvailable();
		//如果存在eaiProperties，则以eai.为前缀将其属性注册到元数据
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

	// The listener and the ServiceMetadataReactor both get the single NamingProxy bean taken from
	// the naming service.
	@Bean
	RegestionApplicationListener regestionApplicationListener(DWDiscoveryProperties dwDiscoveryProperties,NamingProxy namingProxy) {
		return new RegestionApplicationListener(dwDiscoveryProperties,namingProxy);
	}

	// The private serverProxy field is read through reflection. If the NamingService
	// implementation has no field by that name, NoSuchFieldException stops context startup.
	@Bean
	NamingProxy namingProxy(NacosServiceManager nacosServiceManager, NacosDiscoveryProperties nacosDiscoveryProperties) throws NoSuchFieldException, IllegalAccessException {
		NamingService namingService = nacosServiceManager.getNamingService(nacosDiscoveryProperties.getNacosProperties());
		// 通过反射取出NamingService内部的serverProxy
		Field serverProxyField = namingService.getClass().getDeclaredField("serverProxy");
		serverProxyField.setAccessible(true);
		return (NamingProxy) serverProxyField.get(namingService);
	}

	// This is read inside the customizer lambda, which runs after field injection, so the bean
	// methods can use it even though it is declared lower down.
	@Value("${dwloadbalance.support.api.non-compressed:false}")
	private boolean supportV1;

	@Bean
	ESPExecutorPoolProperties espExecutorPoolProperties(){
		return new ESPExecutorPoolProperties();
	}

	@Bean
	ServiceMetadataReactor serviceMetadataReactor(DWDiscoveryProperties dwDiscoveryProperties,NamingProxy namingProxy){
		return new ServiceMetadataReactor(dwDiscoveryProperties,namingProxy);
	}

	// Shared by every run of the customizer and visible to other classes through its public static
	// access.
	public static AtomicInteger apiIndexV2 = new AtomicInteger(0);

	// The caches are set up first, from the DW properties. All later settings go to
	// ESPLoadBalanceUtil's static fields; the returned instance itself gets none of them.
	@Bean
	public ESPLoadBalanceUtil init(
	DiscoveryClient discoveryClient,
	@Qualifier("dwDefaultHttpLoadbalanceRoute") DWDefaultHttpLoadbalanceRoute dwRoutePlanner,
	NacosServerListWatcher nacosServerListWatcher,
	Environment environment,
	NacosDiscoveryProperties nacosDiscoveryProperties,
    ESPExecutorPoolProperties espExecutorPoolProperties,
    NamingProxy namingProxy,
    ObjectProvider<DWEAIPropertiesBean> eaiPropertiesProvider,
    DWDiscoveryProperties dwDiscoveryProperties,
    ServiceMetadataReactor serviceMetadataReactor,
    TenantIdService tenantIdService){
    	//初始化esp服务名缓存
		ESPServerNameCacheUtil.initRegiestedCache(dwDiscoveryProperties.getEai_registed_cache_inital(),
				dwDiscoveryProperties.getEai_registed_cache_max(),
				dwDiscoveryProperties.getEai_registed_cache_millis());
		ESPServerNameCacheUtil.initUnRegiestedCache(dwDiscoveryProperties.getEai_unregisted_cache_inital(),
				dwDiscoveryProperties.getEai_unregisted_cache_max(),
				dwDiscoveryProperties.getEai_unregisted_cache_millis());
		final ESPLoadBalanceUtil espLoadBalanceUtil = new ESPLoadBalanceUtil();
		String dwloadBalanceEnable = environment.getProperty("dwloadBalanceEnable");
		String esploadBalanceEnable = environment.getProperty("esp.loadbalance.enable");
		String cacheUnregisteredService = environment.getProperty("esp.cache.unregistered.service");
		// Only a case-insensitive "false" turns off caching of unregistered services; a missing
		// property leaves the utility's default in place.
		if("false".equalsIgnoreCase(cacheUnregisteredService)){
			//不需要缓存未注册服务的解析结果
			ESPLoadBalanceUtil.setCacheUnregisteredService(false);
		}
		// Balancing is on only when dwloadBalanceEnable is "true" and esp.loadbalance.enable is
		// not "false". For example, "true" with the ESP flag missing turns it on, and "true" with
		// "FALSE" turns it off.
		if("true".equalsIgnoreCase(dwloadBalanceEnable) && !("false".equalsIgnoreCase(esploadBalanceEnable))) {
			ESPLoadBalanceUtil.setLoadBalanceEnable(true);
		}else{
			ESPLoadBalanceUtil.setLoadBalanceEnable(false);
		}
		ESPLoadBalanceUtil.setDiscoveryClient(discoveryClient);
		ESPLoadBalanceUtil.setDwRoutePlanner(dwRoutePlanner);
		ESPLoadBalanceUtil.setNacosServerListWatcher(nacosServerListWatcher);
		ESPLoadBalanceUtil.setDiscoveryProperties(nacosDiscoveryProperties);
		ESPLoadBalanceUtil.setEspExecutorPoolProperties(espExecutorPoolProperties);
		ESPLoadBalanceUtil.setNamingProxy(namingProxy);
		ESPLoadBalanceUtil.setDwDiscoveryProperties(dwDiscoveryProperties);
		ESPLoadBalanceUtil.setServiceMetadataReactor(serviceMetadataReactor);
		ESPLoadBalanceUtil.setTenantIdService(tenantIdService);
		DWEAIPropertiesBean eaiProperties = eaiPropertiesProvider.getIfAvailable();
		if (null != eaiProperties) {
			// The numeric check keeps text like "5s" away from Integer.valueOf, but a digit string
			// beyond int range, such as 3000000000, still makes it throw.
			if (StringUtils.isNumeric(eaiProperties.getHostRetryInterval())) {
				ESPLoadBalanceUtil.setEaiHostRetryInterval(Integer.valueOf(eaiProperties
						.getHostRetryInterval()));
			}
			if (StringUtils.isNumeric(eaiProperties.getHostRetryTimes())) {
				ESPLoadBalanceUtil.setEaiHostRetryTimes(Integer.valueOf(eaiProperties
						.getHostRetryTimes()));
			}
			// Unlike the metadata writes, the paths are stored even when they are null or blank.
			ESPLoadBalanceUtil.setEaiRestfulPath(eaiProperties.getRestfulServicePath());
			ESPLoadBalanceUtil.setEaiCallbackPath(eaiProperties.getRestfulServiceCallbackPath());
		}
		return espLoadBalanceUtil;
	}

}
