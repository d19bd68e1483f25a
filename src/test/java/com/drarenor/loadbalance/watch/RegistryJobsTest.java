/*
 * Checks the jobs that keep EAI ids in step with the registry: resolving an id to the service
 * whose metadata lists it, dropping cached ids on naming events and polls, writing the local app's
 * EAI ids into its service metadata, reporting missing services, and reading the load-balance
 * settings at init. Thirty filler services are created before esp-30, which lists the ids under
 * test, and the context then starts in group ESP_GROUP with a retry interval of 20 and a retry
 * count that is not all digits. The context, the reactor and the static caches of
 * ESPServerNameCacheUtil are shared by all tests, so ids cached in one test can persist into the
 * next.
 */
package com.drarenor.loadbalance.watch;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.client.naming.net.NamingProxy;
import com.drarenor.loadbalance.NacosTestSupport;
import com.drarenor.loadbalance.autoconfigure.DWLoadBalancerAutoConfiguration;
import com.drarenor.loadbalance.client.httpclient.DWDefaultHttpLoadbalanceRoute;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.drarenor.loadbalance.esp.DWEAIPropertiesBean;
import com.drarenor.loadbalance.esp.ESPExecutorPoolProperties;
import com.drarenor.loadbalance.esp.ESPLoadBalanceUtil;
import com.drarenor.loadbalance.esp.ESPServerNameCacheUtil;
import com.drarenor.loadbalance.event.ServiceNotExistEvent;
import com.drarenor.loadbalance.service.TenantIdService;
import com.drarenor.loadbalance.service.UpdateMetadataService;
import com.drarenor.loadbalance.task.service.ServiceMetadataTaskKey;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.env.MockEnvironment;

class RegistryJobsTest extends NacosTestSupport {

    /**
     * Group of every service created here and the app's own discovery group.
     */
    static final String GROUP = "ESP_GROUP";

    static ConfigurableApplicationContext context;

    /**
     * The reactor bean, also used to run single metadata tasks by hand.
     */
    static ServiceMetadataReactor reactor;

    @BeforeAll
    static void start() throws Exception {
        // Thirty services ahead of esp-30 push the search for an id past the first page of service
        // results.
        for (int i = 0; i < 30; i++) {
            createService(String.format("esp-%02d", i), Collections.singletonMap("api-info.0.api-id", "filler-" + i));
        }
        Map<String, String> listing = new HashMap<>();
        listing.put("api-info.0.api-id", "other.id");
        listing.put("api-info.1.api-id", "order.sync");
        // A key equal to its value, the form in which the app's own EAI ids are written, also
        // makes that id resolvable.
        listing.put("Bar.OrderSync", "Bar.OrderSync");
        createService("esp-30", listing);
        // hostRetryTimes=2x is not digits only, so the retry count ends up as zero.
        context = start("appId=esp-app", "dwdiscoveryGroup=" + GROUP, "eai.hostRetryInterval=20", "eai.hostRetryTimes=2x");
        reactor = context.getBean(ServiceMetadataReactor.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    static void createService(String name, Map<String, String> metadata) throws Exception {
        nacos("POST", "/service?serviceName=" + name + "&groupName=" + GROUP + "&metadata="
                + URLEncoder.encode(new Gson().toJson(metadata), "UTF-8"));
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> serviceMetadata(String name) throws Exception {
        // Reads the metadata map out of the registry's reply for the service.
        return (Map<String, String>) nacos("GET", "/service?serviceName=" + name + "&groupName=" + GROUP).get("metadata");
    }

    static void poll(String service) {
        // Runs one metadata task for the service synchronously on this thread instead of waiting
        // for it to be scheduled.
        reactor.new ServiceMetadataExecuteTask(new ServiceMetadataTaskKey("public", GROUP, "DEFAULT", service, true)).run();
    }

    static boolean eventually(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 100 times, 100 ms apart, about ten seconds in all, and then returns the
        // last reading.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    @Test
    void anEaiIdResolvesToTheServiceListingItPastAFullPage() {
        assertThat(ESPServerNameCacheUtil.getServiceId("order.sync")).isEqualTo("esp-30");
        assertThat(ESPServerNameCacheUtil.dapLoadRoute("order.sync")).isTrue();
        assertThat(ESPServerNameCacheUtil.getServiceId("Bar.OrderSync")).isEqualTo("esp-30");
        // An id that no service lists resolves to null and is not routed.
        assertThat(ESPServerNameCacheUtil.getServiceId("unknown.id")).isNull();
        assertThat(ESPServerNameCacheUtil.dapLoadRoute("unknown.id")).isFalse();
    }

    @Test
    void aNamingEventOfTheServiceDropsItsCachedIds() throws Exception {
        ESPServerNameCacheUtil.getServiceId("other.id");
        // the first event comes with the subscription itself; the id is cached again after it
        Thread.sleep(1500);
        assertThat(ESPServerNameCacheUtil.getServiceId("other.id")).isEqualTo("esp-30");
        assertThat(ESPServerNameCacheUtil.eaiIdCache.getIfPresent("other.id")).containsExactly("esp-30");
        // Adding an instance to esp-30 fires a naming event for it, after which the cached entry
        // must disappear.
        nacos("POST", "/instance?serviceName=" + GROUP + "@@esp-30&ip=127.0.0.1&port=9&ephemeral=false");
        assertThat(eventually(() -> ESPServerNameCacheUtil.eaiIdCache.getIfPresent("other.id") == null)).isTrue();
    }

    @Test
    void anUnlistedIdIsMarkedUntilAPollSeesAServiceListIt() throws Exception {
        // The miss is remembered, so even after esp-late starts listing the id the next lookup
        // still returns null.
        assertThat(ESPServerNameCacheUtil.getServiceId("late.id")).isNull();
        Map<String, String> listing = new HashMap<>();
        listing.put("api-info.0.api-id", "late.id");
        listing.put("late.id", "late.id");
        createService("esp-late", listing);
        assertThat(ESPServerNameCacheUtil.getServiceId("late.id")).isNull();
        // A poll of the service that now lists the id clears the remembered miss, and the id
        // resolves.
        poll("esp-late");
        assertThat(ESPServerNameCacheUtil.getServiceId("late.id")).isEqualTo("esp-late");

        // With caching of unregistered services off, a miss must leave no entry behind in the
        // unregistered cache.
        ESPLoadBalanceUtil.setCacheUnregisteredService(false);
        try {
            assertThat(ESPServerNameCacheUtil.getServiceId("never.id")).isNull();
            assertThat(ESPServerNameCacheUtil.unregistedCache.getIfPresent(ESPServerNameCacheUtil.getUnCachekey("", "never.id"))).isNull();
        } finally {
            // Restored in finally because the setting is static and shared with the other tests.
            ESPLoadBalanceUtil.setCacheUnregisteredService(true);
        }
    }

    @Test
    void aPollWritesTheLocalEaiIdsAndDropsCachedIdsTheServiceNoLongerLists() throws Exception {
        // A stale cached id pointing at esp-app, which the app itself does not list.
        ESPServerNameCacheUtil.eaiIdCache.put("gone.id", Collections.singletonList("esp-app"));
        poll("esp-app");
        // The poll writes each local EAI id into the service metadata as a key equal to its value.
        assertThat(serviceMetadata("esp-app")).containsEntry("OrderEAIService", "OrderEAIService")
                .containsEntry("OrderCallback", "OrderCallback");
        assertThat(ESPServerNameCacheUtil.eaiIdCache.getIfPresent("gone.id")).isNull();
    }

    @Test
    void aPollOfAMissingServicePublishesServiceNotExist() {
        List<String> missing = new ArrayList<>();
        // The listener collects the service name of every ServiceNotExistEvent.
        context.addApplicationListener((ApplicationListener<ServiceNotExistEvent>) event -> missing.add(event.getServiceName()));
        poll("esp-missing");
        assertThat(missing).containsExactly("esp-missing");
    }

    @Test
    void checkServiceExistWantsExactlyOneMatchAndAssumesYesWhenTheSearchFails() throws Exception {
        assertThat(reactor.checkServiceExist("esp-30")).isTrue();
        // A search for esp-3 also hits longer names such as esp-30, so without a single exact
        // match the answer is false.
        assertThat(reactor.checkServiceExist("esp-3")).isFalse();
        NamingProxy failing = mock(NamingProxy.class);
        // Every search through this proxy throws, and checkServiceExist then answers true.
        when(failing.reqApi(anyString(), anyMap(), anyString())).thenThrow(new NacosException(500, "down"));
        assertThat(new ServiceMetadataReactor(context.getBean(DWDiscoveryProperties.class), failing).checkServiceExist("esp-30")).isTrue();
    }

    @Test
    void initTakesTheEnableFlagAndTheDigitOnlyRetrySettings() {
        // esp.loadbalance.enable=false overrides dwloadBalanceEnable=true, and with balancing off
        // even a listed id is not routed.
        init("dwloadBalanceEnable", "true", "esp.loadbalance.enable", "false");
        assertThat(ESPLoadBalanceUtil.getloadBalanceEnable()).isFalse();
        assertThat(ESPServerNameCacheUtil.dapLoadRoute("order.sync")).isFalse();
        // Without the override the flag is back on, while the retry values stay as read at context
        // start: 20, and 0 because 2x is not all digits.
        init("dwloadBalanceEnable", "true");
        assertThat(ESPLoadBalanceUtil.getloadBalanceEnable()).isTrue();
        assertThat(ESPLoadBalanceUtil.getEaiHostRetryInterval()).isEqualTo(20);
        assertThat(ESPLoadBalanceUtil.getEaiHostRetryTimes()).isZero();
    }

    /**
     * Builds an environment from name, value pairs and reruns the auto-configuration's init with
     * the context's beans, so a test can replay startup under other settings.
     */
    static void init(String... properties) {
        MockEnvironment environment = new MockEnvironment();
        for (int i = 0; i < properties.length; i += 2) {
            environment.setProperty(properties[i], properties[i + 1]);
        }
        new DWLoadBalancerAutoConfiguration().init(context.getBean(DiscoveryClient.class),
                context.getBean(DWDefaultHttpLoadbalanceRoute.class), context.getBean(NacosServerListWatcher.class),
                environment, context.getBean(NacosDiscoveryProperties.class), context.getBean(ESPExecutorPoolProperties.class),
                context.getBean(NamingProxy.class), context.getBeanProvider(DWEAIPropertiesBean.class),
                context.getBean(DWDiscoveryProperties.class), reactor, context.getBean(TenantIdService.class));
    }

    @Test
    void runTimeUpdatesReachTheInstanceAndTheServiceMetadata() throws Exception {
        UpdateMetadataService updateMetadataService = context.getBean(UpdateMetadataService.class);
        // The values 16 and 1 are joined to the path in the instance metadata as /added/api|16|1.
        updateMetadataService.updateInstanceMetadata(Collections.singletonMap("/added/api", new int[]{16, 1}));
        assertThat(instanceMetadata(GROUP, "esp-app").get(0).values()).contains("/added/api|16|1");

        // Resets the service metadata to an empty JSON object, so the update has to write the EAI
        // ids back.
        nacos("PUT", "/service?serviceName=esp-app&groupName=" + GROUP + "&metadata=%7B%7D");
        updateMetadataService.updateServiceMetadataIfNeed();
        assertThat(serviceMetadata("esp-app")).containsKeys("OrderEAIService", "OrderCallback");
    }
}
