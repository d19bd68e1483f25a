/*
 * Serves GET /hello/version and marks the whole type @DWVersionable.
 */
package com.example.demo;

import com.drarenor.loadbalance.scan.DWVersionable;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A versioned API: it tells which instance answered.
 */
@RestController
@RequestMapping("/hello")
@DWVersionable
public class HelloController {

	/**
	 * Falls back to "default" when dwappVersion is unset, the same value AbstractApiCandidateV2
	 * treats as unversioned.
	 */
	@Value("${dwappVersion:default}")
	private String version;

	@Value("${server.port}")
	private String port;

	@GetMapping("/version")
	public String version() {
		// With dwappVersion=v2 and port 8081 this returns "version=v2 port=8081".
		return "version=" + version + " port=" + port;
	}
}
