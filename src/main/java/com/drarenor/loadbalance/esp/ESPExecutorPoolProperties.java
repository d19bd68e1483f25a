package com.drarenor.loadbalance.esp;

/**
 * Thread pool settings of the ESP calls; it holds none yet.
 */
public class ESPExecutorPoolProperties {
}
