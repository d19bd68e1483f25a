package com.drarenor.http.context;

import org.apache.http.protocol.HttpContext;

/**
 * Stand-in for the platform's per-thread load-balance switch: on until platform code turns it off
 * for the next request through setLoadBalanceFlag.
 */
public class DWLoadBalanceUtils {

	public static final String DECENTRALIZED = "dw.loadbalance.decentralized";

	private static final ThreadLocal<Boolean> LOAD_BALANCE_FLAG = ThreadLocal.withInitial(() -> Boolean.TRUE);

	public static Boolean getLoadBalanceFlag() {
		return LOAD_BALANCE_FLAG.get();
	}

	public static void setLoadBalanceFlag(Boolean flag) {
		LOAD_BALANCE_FLAG.set(flag);
	}

	public static void resetFlag() {
		LOAD_BALANCE_FLAG.remove();
	}

	public static void setDecentralized(HttpContext context, boolean decentralized) {
		context.setAttribute(DECENTRALIZED, decentralized);
	}
}
