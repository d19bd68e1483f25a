/*
 * Defers Nacos registration until the application context has refreshed. When that happens, it
 * reads the discovery port from the refreshed context's environment, sets it on the inherited
 * registration and then calls start. Setting the port before start matters, so that registration
 * begins with the configured port already in place.
 */
package com.drarenor.loadbalance.multiple.module.config;

import com.alibaba.cloud.nacos.registry.NacosAutoServiceRegistration;
import com.alibaba.cloud.nacos.registry.NacosRegistration;

import org.springframework.cloud.client.serviceregistry.AutoServiceRegistrationProperties;
import org.springframework.cloud.client.serviceregistry.Registration;
import org.springframework.cloud.client.serviceregistry.ServiceRegistry;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * 多应用 下 nacos 自动注册  在上下文刷新后 手动设置端口 并 触发注册
 * */
public class MultipleNacosAutoServiceRegistration extends NacosAutoServiceRegistration implements ApplicationListener<ContextRefreshedEvent> {



    public MultipleNacosAutoServiceRegistration(ServiceRegistry<Registration> serviceRegistry, AutoServiceRegistrationProperties autoServiceRegistrationProperties, NacosRegistration registration) {
        super(serviceRegistry, autoServiceRegistrationProperties, registration);
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // The port comes from the spring.cloud.nacos.discovery.port property, read as an Integer,
        // rather than from the running web server.
        Integer port = event.getApplicationContext().getEnvironment().getProperty("spring.cloud.nacos.discovery.port",Integer.class);
        this.setPort(port);
        // Runs on every ContextRefreshedEvent this listener receives, not just the first.
        this.start();
    }
}
