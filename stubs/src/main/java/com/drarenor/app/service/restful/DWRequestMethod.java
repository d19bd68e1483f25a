package com.drarenor.app.service.restful;

/**
 * Stand-in for the platform's HTTP methods, named as Spring's RequestMethod.
 */
public enum DWRequestMethod {
	GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS, TRACE
}
