/*
 * Integration tests that boot the test app against the shared naming server and check what
 * registration writes. They cover the service name taken from appId, instance metadata keys,
 * scanned api tags and service records. They also cover startup with the switch off, with an
 * unreachable registry, and with no library version.
 */
package com.drarenor.loadbalance;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.cloud.nacos.registry.NacosRegistration;
import com.drarenor.loadbalance.client.autoconfigure.DWTenantAutoConfiguration;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.drarenor.loadbalance.service.TenantIdService;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

class RegistrationTest extends NacosTestSupport {

    @Test
    void switchOnRegistersTheAppUnderItsAppIdCutAtTheUnderscore() throws Exception {
        // appId switch_on is registered as "switch", the part before the underscore, with version
        // "default" because dwappVersion is unset.
        try (ConfigurableApplicationContext context = start("appId=switch_on")) {
            List<Map<String, String>> instances = instanceMetadata("switch");
            assertThat(instances).hasSize(1);
            assertThat(instances.get(0)).containsEntry("version", "default").containsEntry("loadbalance_version", "test-version");
        }
        // Once the context is closed the instance is gone, so shutdown deregisters it.
        assertThat(instanceMetadata("switch")).isEmpty();
    }

    @Test
    void anyOtherSwitchValueStartsTheAppWithoutRegistry() throws Exception {
        // yes overrides the default true, and the app must start with no registration or discovery
        // beans and nothing registered.
        try (ConfigurableApplicationContext context = start("dwloadBalanceEnable=yes", "appId=switch-off")) {
            assertThat(context.getBeansOfType(NacosRegistration.class)).isEmpty();
            assertThat(context.getBeansOfType(DWDiscoveryProperties.class)).isEmpty();
            assertThat(instanceMetadata("switch-off")).isEmpty();
        }
    }

    @Test
    void registrationCarriesVersionPathsApiIdsAndEaiSettings() throws Exception {
        // Each property here maps to a metadata key checked below. hostRetryTimes=3x is expected
        // to be absent, and eai.callbackPath is absent because no callback path is set.
        try (ConfigurableApplicationContext context = start("appId=meta", "dwappVersion=v2", "dwappDescribe=orders",
                "dwloadbalance.support.api.non-compressed=true", "eai.hostRetryInterval=30", "eai.hostRetryTimes=3x",
                "eai.restfulServicePath=/eai/**", "server.servlet.context-path=/ctx")) {
            Map<String, String> metadata = instanceMetadata("meta").get(0);
            assertThat(metadata).containsEntry("version", "v2").containsEntry("describe", "orders")
                    .containsEntry("server_context_path", "/ctx").containsEntry("supportApiCompress", "true")
                    .containsEntry("eai.hostRetryInterval", "30").containsEntry("eai.restfulPath", "/eai/**")
                    .doesNotContainKey("eai.hostRetryTimes").doesNotContainKey("eai.callbackPath")
                    .containsEntry("dw-version-info.0.path", "/ctx/orders/**");
            assertThat(metadata.values()).contains("/ctx/orders/**", "/eai/**");
        }
    }

    @Test
    void theOlderTenantConfigurationJoinsWithoutABeanClash() {
        // The older configuration is added as an extra source. hasSize(1) catches a second
        // TenantIdService defined beside the current one.
        try (ConfigurableApplicationContext context = start("appId=tenant-config", "drarenor.load.balance.autoCongiguration.flage=true",
                "spring.cloud.bootstrap.enabled=false", "spring.main.sources=" + DWTenantAutoConfiguration.class.getName())) {
            assertThat(context.getBeansOfType(TenantIdService.class)).hasSize(1);
            assertThat(context.containsBean("dwHttpLoadbalanceRoute")).isTrue();
        }
    }

    @Test
    void anUnreachableRegistryFailsOnlyTheRegistrationItself() {
        // Port 1 on localhost is taken as unreachable. With fail-fast off, the context must still
        // come up active.
        try (ConfigurableApplicationContext context = start("appId=offline", "dwdiscoveryServer=127.0.0.1:1",
                "spring.cloud.nacos.discovery.fail-fast=false")) {
            assertThat(context.isActive()).isTrue();
        }
    }

    @Test
    void withoutALibraryVersionTheStartFails() {
        // An empty loadbalance_version overrides the default test-version, and the message must
        // appear somewhere in the cause chain.
        assertThatThrownBy(() -> start("appId=no-version", "loadbalance_version="))
                .hasStackTraceContaining("can't get loadbalance version");
    }

    @Test
    void theServiceRecordIsCreatedOrUpdated() throws Exception {
        try (ConfigurableApplicationContext context = start("appId=created")) {
            // The first app creates its service record in the default group.
            assertThat(nacos("GET", "/service?serviceName=created&groupName=DEFAULT_GROUP")).containsEntry("groupName", "DEFAULT_GROUP");
        }
        // Seeds a record with stale metadata before the app starts. The empty metadata asserted
        // afterwards shows that startup replaces an existing record's metadata.
        nacos("POST", "/service?serviceName=updated&groupName=DEFAULT_GROUP&metadata="
                + URLEncoder.encode("{\"stale\":\"x\"}", "UTF-8"));
        try (ConfigurableApplicationContext context = start("appId=updated")) {
            assertThat((Map<?, ?>) nacos("GET", "/service?serviceName=updated&groupName=DEFAULT_GROUP").get("metadata")).isEmpty();
        }
    }

    @Test
    void scannedApisAreRegisteredWithTheirTypeMethodAndVersionTags() throws Exception {
        try (ConfigurableApplicationContext context = start("appId=scan-default")) {
            // Each value is name|first tag|second tag. The second tag sets 1 << ordinal per
            // RequestMethod: GET (0) gives 1, POST (2) gives 4, and GET plus POST gives 5. EAI
            // apis pass no methods, so theirs is 0, and their first tag is the type tag, 4 or 8.
            assertThat(instanceMetadata("scan-default").get(0).values()).contains("/orders/list|16|1", "/orders/add|16|4",
                    "/IOrderService/query|1|0", "/IStockService/count|1|0", "/stock/count|2|5",
                    "OrderEAIService|4|0", "OrderCallback|8|0");
        }
        try (ConfigurableApplicationContext context = start("appId=scan-v2", "dwappVersion=v2")) {
            // With dwappVersion=v2, versioned apis gain bit 32: 16+32=48, 1+32=33, 4+32=36.
            // OrderCallback stays 8, /stock/count stays 2 and /IOrderService/count stays 1, so
            // those are not versioned.
            assertThat(instanceMetadata("scan-v2").get(0).values()).contains("/orders/list|48|1", "/orders/add|48|4",
                    "/IOrderService/query|33|0", "/IOrderService/count|1|0", "/stock/count|2|5",
                    "OrderEAIService|36|0", "OrderCallback|8|0");
        }
    }
}
