package com.drarenor.app.module.spring;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's module folders: comma-separated paths from the system properties
 * dw.module.platform.paths and dw.module.application.paths, empty when unset.
 */
public class DWModuleSpringUtils {

	public static List<String> getPlatformModulePaths() {
		return paths("dw.module.platform.paths");
	}

	public static List<String> getApplicationModulePaths() {
		return paths("dw.module.application.paths");
	}

	private static List<String> paths(String key) {
		List<String> paths = new ArrayList<>();
		for (String path : System.getProperty(key, "").split(",")) {
			if (!path.trim().isEmpty()) {
				paths.add(path.trim());
			}
		}
		return paths;
	}
}
