/*
 * Load balancer client factory for several apps. It reads the app name from MULTIPLE_PROPERTY_NAME
 * and uses DWClientLoadBlanceConfigure unless a configuration class is passed in. Choosing an
 * instance takes two lookups. First it fetches a DWLoadBalancerClientFactory under the current
 * app's name, then it asks that factory for the service's ServiceInstanceChooser.
 */
package com.drarenor.loadbalance.multiple.namespace;

import com.drarenor.loadbalance.client.config.DWClientLoadBlanceConfigure;
import com.drarenor.loadbalance.multiple.util.MutipleAppUtil;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;

import org.springframework.cloud.client.loadbalancer.ServiceInstanceChooser;
import org.springframework.core.env.Environment;

/**
 * 支持多个命名名空间的负载均衡客户端
 * */
public class DWMultipleLoadBalancerClientFactory extends DWLoadBalancerClientFactory {
    public static final String MULTIPLE_NAMESPACE =  "loadbalancer.multiple."; // 前缀
    //微服务 名例如 loadbalancer.multiple..client.name
    public static final String MULTIPLE_PROPERTY_NAME =  MULTIPLE_NAMESPACE+".client.name";


    public DWMultipleLoadBalancerClientFactory() {
        super(DWClientLoadBlanceConfigure.class, MULTIPLE_NAMESPACE, MULTIPLE_PROPERTY_NAME);
    }

    public DWMultipleLoadBalancerClientFactory(Class configurationClass) {
        this(configurationClass, MULTIPLE_NAMESPACE, MULTIPLE_PROPERTY_NAME);
    }

    public DWMultipleLoadBalancerClientFactory(Class configurationClass, String nameSpace, String propertyName) {
        super(configurationClass, nameSpace, propertyName);
    }


    /**
     * Returns null when the property is not set in the given environment.
     */
    @Override
    public String getName(Environment environment) {
        return environment.getProperty(MULTIPLE_PROPERTY_NAME);
    }

    /***
     * 通过 当前 app 的负载均衡工厂 获取 service 的 实例选择器
     * */
    @Override
    public ServiceInstanceChooser getInstance(String serviceId) {
        // The result depends on which app DWSourceAppAwareUtils reports as current at call time,
        // so the same serviceId can resolve through different apps' factories.
        DWLoadBalancerClientFactory instance = this.getInstance(MutipleAppUtil.getCurrentApp(), DWLoadBalancerClientFactory.class);
        return instance.getInstance(serviceId, ServiceInstanceChooser.class);
    }
}
