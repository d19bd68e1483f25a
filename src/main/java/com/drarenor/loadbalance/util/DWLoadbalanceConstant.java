/*
 * Property names paired with defaults. The three cache groups (unregistered EAI, registered EAI,
 * MDC prod name) each have an inital, max and millis key. Two further keys hold comma-separated
 * lists of route and token names.
 */
package com.drarenor.loadbalance.util;

public class DWLoadbalanceConstant {
	public static final String DW_EAI_UNREGISTED_CACHE_INITAL = "dw.eai.unregisted.cache.inital";
	public static final int DW_EAI_UNREGISTED_CACHE_INITAL_DEFAULT = 300;
	public static final String DW_EAI_UNREGISTED_CACHE_MAX = "dw.eai.unregisted.cache.max";
	public static final int DW_EAI_UNREGISTED_CACHE_MAX_DEFAULT = 600;
	public static final String DW_EAI_UNREGISTED_CACHE_MILLIS = "dw.eai.unregisted.cache.millis";
	/**
	 * 1000 * 1800 is 1,800,000 milliseconds.
	 */
	public static final long DW_EAI_UNREGISTED_CACHE_MILLIS_DEFAULT = 1000 * 1800;
	
	public static final String DW_EAI_REGISTED_CACHE_INITAL = "dw.eai.registed.cache.inital";
	public static final int DW_EAI_REGISTED_CACHE_INITAL_DEFAULT = 300;
	public static final String DW_EAI_REGISTED_CACHE_MAX = "dw.eai.registed.cache.max";
	public static final int DW_EAI_REGISTED_CACHE_MAX_DEFAULT = 600;
	public static final String DW_EAI_REGISTED_CACHE_MILLIS = "dw.eai.registed.cache.millis";
	/**
	 * 1000 * 1800 * 24 is 43,200,000, which fits in int arithmetic before being widened to long.
	 */
	public static final long DW_EAI_REGISTED_CACHE_MILLIS_DEFAULT = 1000 * 1800 * 24;
	
	public static final String DW_MDC_PROD_NAME_CACHE_INITAL = "dw.mdc.prod.name.cache.inital";
	public static final int DW_MDC_PROD_NAME_CACHE_INITAL_DEFAULT = 600;
	public static final String DW_MDC_PROD_NAME_CACHE_MAX = "dw.mdc.prod.name.cache.max";
	public static final int DW_MDC_PROD_NAME_CACHE_MAX_DEFAULT = 1800;
	public static final String DW_MDC_PROD_NAME_CACHE_MILLIS = "dw.mdc.prod.name.cache.millis";
	/**
	 * Same 1,800,000 millisecond default as the unregistered EAI cache.
	 */
	public static final long DW_MDC_PROD_NAME_CACHE_MILLIS_DEFAULT = 1000 * 1800;

	public static final String DW_ROUTE_KEY_NAMES = "routeKeyNames";
	/**
	 * Two comma-separated names, "routerKey" and "Routerkey", which differ only in case.
	 */
	public static final String DW_ROUTE_KEY_NAMES_DEFAULT = "routerKey,Routerkey";
	
	public static final String DW_token_KEY_NAMES = "tokenNames";
	/**
	 * Two comma-separated names: "token" and "digi-middleware-auth-user".
	 */
	public static final String DW_token_KEY_NAMES_DEFAULT = "token,digi-middleware-auth-user";
}
