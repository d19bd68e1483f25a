package com.drarenor.loadbalance.dto;

import java.util.Map;

/**
 * The answer of Nacos' service name search: namespace to "group@@name" entries.
 */
public class SearchServiceResultDto {

    private int count;

    private Map<String, String[]> services;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Map<String, String[]> getServices() {
        return services;
    }

    public void setServices(Map<String, String[]> services) {
        this.services = services;
    }
}
