package com.drarenor.app.eai;

/**
 * Stand-in for the platform's EAI settings: the restful and callback paths are read from the
 * system properties eai.restfulServicePath and eai.restfulServiceCallbackPath.
 */
public class DWEAIProperties {

	private final String restfulServicePath;

	private final String restfulServiceCallbackPath;

	private DWEAIProperties(String restfulServicePath, String restfulServiceCallbackPath) {
		this.restfulServicePath = restfulServicePath;
		this.restfulServiceCallbackPath = restfulServiceCallbackPath;
	}

	public static DWEAIProperties getProperties() {
		return new DWEAIProperties(System.getProperty("eai.restfulServicePath"),
				System.getProperty("eai.restfulServiceCallbackPath"));
	}

	public String getRestfulServicePath() {
		return restfulServicePath;
	}

	public String getRestfulServiceCallbackPath() {
		return restfulServiceCallbackPath;
	}
}
