/*
 * Routes each Apache HttpClient request to an instance of the service named by its target host.
 * With the load-balance flag off, the host is used as is. Otherwise a token from the headers is
 * resolved to a tenant id, and the wrapped request and tenant id are stored in
 * DWLoadBalanceRequestUtils. A chooser for that host name then picks the instance whose host and
 * port become the target. A failed tenant lookup or no instance ends in HttpException.
 */
package com.drarenor.loadbalance.client;

import com.ctrip.framework.apollo.core.utils.StringUtils;
import com.drarenor.http.context.DWLoadBalanceUtils;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.drarenor.loadbalance.service.TenantIdService;
import com.drarenor.loadbalance.util.DWLoadBalanceRequestUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.protocol.HttpContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.ServiceInstanceChooser;

public class DWHttpLoadbalanceRoute implements HttpRoutePlanner {
    private static Log log = LogFactory.getLog(DWHttpLoadbalanceRoute.class);
    @Autowired
    TenantIdService tenantIdService;
    private final DWLoadBalancerClientFactory loadBalancerClientFactory;

    public DWHttpLoadbalanceRoute(DWLoadBalancerClientFactory loadBalancerClientFactory) {
        this.loadBalancerClientFactory = loadBalancerClientFactory;
    }

    @Override
    public HttpRoute determineRoute(HttpHost httpHost, HttpRequest request, HttpContext context) throws HttpException {
        log.info("httpHost:"+httpHost);
        //以系统注册名称进行服务 名获取
        if(!DWLoadBalanceUtils.getLoadBalanceFlag())
            return new HttpRoute(httpHost);
        String token=null;
        // The token header wins; digi-middleware-auth-user is read only when it is missing or
        // empty, and with neither present a null token reaches getTenantId.
        Header tokenHeader=request.getFirstHeader("token");
        if(null!=tokenHeader)
            token=tokenHeader.getValue();
        if(StringUtils.isEmpty(token))
        {
            tokenHeader=request.getFirstHeader("digi-middleware-auth-user");
            if(null!=tokenHeader)
                token=tokenHeader.getValue();
        }
        // These are stored before choose runs, so a chooser reading DWLoadBalanceRequestUtils
        // during the choice sees this request's values.
        DWLoadBalanceRequestUtils.setRequest(HttpRequestWrapper.wrap(request));
        try {
            DWLoadBalanceRequestUtils.setTenantId(tenantIdService.getTenantId(token));
        }catch (Exception e){
            log.error("get TenantId fail ",e);
            throw  new HttpException("get TenantId fail");
        }
        ServiceInstanceChooser loadBalancer = this.loadBalancerClientFactory.getInstance(httpHost.getHostName());
        ServiceInstance server = loadBalancer.choose(httpHost.getHostName());

        if(null==server) {
            log.error("find service fail ");
            throw  new HttpException("no service was find");
        }
        // The original scheme is kept, and a secure instance is reached over https.
        HttpHost targetHost=new HttpHost(server.getHost(), server.getPort(), server.isSecure() ? "https" : httpHost.getSchemeName());
        log.info("target host:"+targetHost);
        // No proxy is used, and the route is marked secure exactly when the final scheme is https,
        // in any case.
        return new HttpRoute(targetHost, null, "https".equalsIgnoreCase(targetHost.getSchemeName()));
    }
}
