/*
 * Binds the eai.* properties through Spring Boot configuration binding into four plain strings.
 * Each getter returns the bound text, or null when the property is absent.
 */
package com.drarenor.loadbalance.esp;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The EAI settings under the "eai" prefix.
 */
@ConfigurationProperties(prefix = "eai")
public class DWEAIPropertiesBean {

    private String restfulServicePath;

    private String restfulServiceCallbackPath;

    /**
     * Kept as text and not parsed here.
     */
    private String hostRetryInterval;

    /**
     * As a String, a value like "3x" binds without error; nothing in this class checks that it is
     * numeric.
     */
    private String hostRetryTimes;

    public String getRestfulServicePath() {
        return restfulServicePath;
    }

    public void setRestfulServicePath(String restfulServicePath) {
        this.restfulServicePath = restfulServicePath;
    }

    public String getRestfulServiceCallbackPath() {
        return restfulServiceCallbackPath;
    }

    public void setRestfulServiceCallbackPath(String restfulServiceCallbackPath) {
        this.restfulServiceCallbackPath = restfulServiceCallbackPath;
    }

    public String getHostRetryInterval() {
        return hostRetryInterval;
    }

    public void setHostRetryInterval(String hostRetryInterval) {
        this.hostRetryInterval = hostRetryInterval;
    }

    public String getHostRetryTimes() {
        return hostRetryTimes;
    }

    public void setHostRetryTimes(String hostRetryTimes) {
        this.hostRetryTimes = hostRetryTimes;
    }
}
