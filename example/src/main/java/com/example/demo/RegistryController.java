/*
 * Exposes two library operations over HTTP. GET /esp looks up a service id in the static
 * ESPServerNameCacheUtil, and POST /apis adds one api with its tags to this instance's metadata
 * through UpdateMetadataService.
 */
package com.example.demo;

import com.drarenor.loadbalance.esp.ESPServerNameCacheUtil;
import com.drarenor.loadbalance.service.UpdateMetadataService;

import java.util.Collections;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The library's registry jobs: the service that lists an EAI id, and an API added at run time.
 */
@RestController
public class RegistryController {

	/**
	 * Held as a provider and resolved on each call, so the controller starts even with no
	 * UpdateMetadataService bean. In that case only addApi fails, when getObject throws.
	 */
	private final ObjectProvider<UpdateMetadataService> updateMetadataService;

	public RegistryController(ObjectProvider<UpdateMetadataService> updateMetadataService) {
		this.updateMetadataService = updateMetadataService;
	}

	@GetMapping("/esp")
	public String serviceOf(@RequestParam String eaiId) {
		// String.valueOf turns a null lookup into the text "null" instead of failing.
		return String.valueOf(ESPServerNameCacheUtil.getServiceId(eaiId));
	}

	@PostMapping("/apis")
	public String addApi(@RequestParam String id, @RequestParam int[] tags) {
		// Repeated parameters bind to the array, e.g. tags=16&tags=1 gives {16, 1}, sent as a
		// one-entry map keyed by id.
		updateMetadataService.getObject().updateInstanceMetadata(Collections.singletonMap(id, tags));
		return "ok";
	}
}
