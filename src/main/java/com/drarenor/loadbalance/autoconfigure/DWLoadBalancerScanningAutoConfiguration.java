/*
 * Registers the API candidate beans and the two scanners that DWLoadBalancerAutoConfiguration uses
 * to build its API sets, behind the same flag property. The v1 candidates are created only when
 * dwloadbalance.support.api.non-compressed is set; the V2 candidates do not depend on it.
 * ConditionalOnDWAPi gates each candidate by an API kind, and the EAI ones also need the EAI
 * classes on the classpath and esp.register.enable. Each scanner receives, through an
 * ObjectProvider of a List, whichever candidates of its type passed these conditions.
 */
package com.drarenor.loadbalance.autoconfigure;

import com.drarenor.app.service.eai.EAICallback;
import com.drarenor.app.service.eai.EAIService;
import com.drarenor.app.service.restful.DWRestfulService;
import com.drarenor.loadbalance.condition.ConditionalOnDWAPi;
import com.drarenor.loadbalance.scan.DWCommonScanner;
import com.drarenor.loadbalance.scan.candidate.DWEAIApiCandidate;
import com.drarenor.loadbalance.scan.candidate.DWModuleResourceHelper;
import com.drarenor.loadbalance.scan.candidate.DWResourceHelper;
import com.drarenor.loadbalance.scan.candidate.DWRestfulApiCandidate;
import com.drarenor.loadbalance.scan.candidate.DWStandardApiCandidate;
import com.drarenor.loadbalance.scan.candidate.VersionApiCandidate;
import com.drarenor.loadbalance.scan.candidate.v2.DWApiCandidate;
import com.drarenor.loadbalance.scan.candidate.v2.DWEAIApiCandidateV2;
import com.drarenor.loadbalance.scan.candidate.v2.DWEAICallbackApiCandidateV2;
import com.drarenor.loadbalance.scan.candidate.v2.DWRestfulApiCandidateV2;
import com.drarenor.loadbalance.scan.candidate.v2.DWStandardApiCandidateV2;
import com.drarenor.loadbalance.scan.v2.DWCommonScannerV2;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * api扫描相关的配置，放到这里加载
 *
 */
@Configuration
@ConditionalOnProperty(name = "drarenor.load.balance.autoCongiguration.flage", matchIfMissing = false)
public class DWLoadBalancerScanningAutoConfiguration {

	/**
	 * With no havingValue, this matches when the property is present and not "false", which
	 * matches the supportV1 switch that writes v1 api-info keys.
	 */
	@Bean
	@ConditionalOnProperty(		name = "dwloadbalance.support.api.non-compressed")
	@ConditionalOnDWAPi("DWRESTFULSERVICE")
	DWRestfulApiCandidate dwRestfulApiCandidate() {
		return new DWRestfulApiCandidate();
	}
	@Bean
	@ConditionalOnDWAPi("DWRESTFULSERVICE")
	DWRestfulApiCandidateV2 dwRestfulApiCandidateV2() {
		return new DWRestfulApiCandidateV2();
	}

	@ConditionalOnClass(value = { DWRestfulService.class })
	@Bean
	@ConditionalOnProperty(		name = "dwloadbalance.support.api.non-compressed")
	@ConditionalOnDWAPi("DWRESTFULSTANDERD")
	DWStandardApiCandidate dwStandardApiCandidate() {
		return new DWStandardApiCandidate();
	}

	@ConditionalOnClass(value = { DWRestfulService.class })
	@Bean
	@ConditionalOnDWAPi("DWRESTFULSTANDERD")
	DWStandardApiCandidateV2 dwStandardApiCandidateV2() {
		return new DWStandardApiCandidateV2();
	}

	/**
	 * The expression defaults esp.register.enable to true and the non-compressed switch to false,
	 * so both must hold before the v1 EAI candidate exists.
	 */
	@ConditionalOnClass(value = { EAIService.class, EAICallback.class })
	@Bean
	@ConditionalOnExpression(value = "${esp.register.enable:true} && ${dwloadbalance.support.api.non-compressed:false}")
	@ConditionalOnDWAPi("EAI")
	DWEAIApiCandidate dweaiApiCandidate() {
		return new DWEAIApiCandidate();
	}

	/**
	 * The V2 EAI candidates need only esp.register.enable to be true or missing.
	 */
	@ConditionalOnClass(value = { EAIService.class, EAICallback.class })
	@ConditionalOnProperty(value = "esp.register.enable", havingValue = "true", matchIfMissing = true)
	@Bean
	@ConditionalOnDWAPi("EAI")
	DWEAIApiCandidateV2 dweaiApiCandidateV2() {
		return new DWEAIApiCandidateV2();
	}

	@ConditionalOnClass(value = { EAIService.class, EAICallback.class })
	@ConditionalOnProperty(value = "esp.register.enable", havingValue = "true", matchIfMissing = true)
	@Bean
	@ConditionalOnDWAPi("EAI")
	DWEAICallbackApiCandidateV2 dweaiCallbackApiCandidateV2() {
		return new DWEAICallbackApiCandidateV2();
	}

	/**
	 * The same helper is used here by the v1 scanner and by the properties bean to find the target
	 * resources.
	 */
	@Bean
	DWResourceHelper dwResourceHelper() {
		return new DWModuleResourceHelper();
	}

	@Bean
	DWCommonScanner dwCommonScanner(Environment environment,
	ObjectProvider<List<VersionApiCandidate>> apiCandidatesProvider,
	DWResourceHelper dwResourceHelper) {
		// The list holds the VersionApiCandidate beans that survived the conditions above, so
		// switching off non-compressed support leaves the v1 scanner without candidates.
		List<VersionApiCandidate> apiCandidates = apiCandidatesProvider.getIfAvailable();
		return new DWCommonScanner(environment, apiCandidates, dwResourceHelper);
	}
	@Bean
	DWCommonScannerV2 dwCommonScannerV2(ObjectProvider<List<DWApiCandidate>> apiCandidatesProvider){
        // Collects the V2 candidate beans in the same way for the compressed scanner.
        List<DWApiCandidate> apiCandidates = apiCandidatesProvider.getIfAvailable();
        return new DWCommonScannerV2(apiCandidates);
    }
}
