/*
 * Plans an Apache HttpClient route by treating the request's host name as a discovery service id
 * and sending the request to an instance picked by a per-service chooser. Unless a
 * DWLoadBalanceUtils flag is explicitly false, the wrapped request and a tenant id are stored
 * before the choice. The tenant id comes from a route-key header, or else is resolved from a token
 * header. When discovery knows no instance or the chooser returns none, the original host is used
 * unchanged.
 */
package com.drarenor.loadbalance.client.httpclient;

import com.drarenor.http.context.DWLoadBalanceUtils;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.drarenor.loadbalance.service.TenantIdService;
import com.drarenor.loadbalance.util.DWLoadBalanceRequestUtils;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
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
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.loadbalancer.ServiceInstanceChooser;
import org.springframework.util.CollectionUtils;

public class DWAttemptHttpLoadbalanceRoute implements HttpRoutePlanner {
	
	private static Log log = LogFactory.getLog(DWAttemptHttpLoadbalanceRoute.class);

	@Autowired
	TenantIdService tenantIdService;
	
	@Autowired
	DiscoveryClient discoveryClient;
	
	@Autowired
	DWDiscoveryProperties dwDiscoveryProperties;
	
	/**
	 * Supplies the ServiceInstanceChooser for a service name. It comes through the constructor,
	 * while the other collaborators are field-injected.
	 */
	private final DWLoadBalancerClientFactory loadBalancerClientFactory;
	
	public DWAttemptHttpLoadbalanceRoute(DWLoadBalancerClientFactory loadBalancerClientFactory) {
		this.loadBalancerClientFactory = loadBalancerClientFactory;
	}
	
	@Override
	public HttpRoute determineRoute(HttpHost host, HttpRequest request,
			HttpContext context) throws HttpException {
		log.info("httpHost:"+host);
		// LoadBalanceFlag ,false dont Loadbalance
		if(Objects.nonNull(DWLoadBalanceUtils.getLoadBalanceFlag())&&!DWLoadBalanceUtils.getLoadBalanceFlag()) {
			// Only an explicit false skips balancing, and a null flag counts as enabled. resetFlag
			// is called on both paths before any return.
			log.info("DWAttemptHttpLoadbalanceRoute LoadBalanceFlag false");
			DWLoadBalanceUtils.resetFlag();
			DWLoadBalanceUtils.setDecentralized(context,false);
			return new HttpRoute(host);
		}
		DWLoadBalanceUtils.resetFlag();
		DWLoadBalanceUtils.setDecentralized(context,true);
		
		// check discoveryClient
		if(CollectionUtils.isEmpty(discoveryClient.getInstances(host.getHostName()))) {
			// DWDefaultHttpLoadbalanceRoute throws here, but this planner leaves an unknown
			// service name on its original host. The context has already been marked decentralized
			// at this point.
			log.error("no service instance named  " + host.getHostName());
			// not change host
			return new HttpRoute(host);
		}
	   // wrap request
		HttpRequestWrapper wrapRequest = HttpRequestWrapper.wrap(request);
		// The wrapped request, and next the tenant id, are stored before the chooser is called, so
		// both are in place when choose runs.
		DWLoadBalanceRequestUtils.setRequest(wrapRequest);
	   

		// get tenantId
	    String tenantId = null;
	    try {
	    	tenantId = getTenantId(wrapRequest);
	    	DWLoadBalanceRequestUtils.setTenantId(tenantId);
	    }catch(Exception ee) {
	    	// tenantId is still null here unless getTenantId succeeded and only the store failed.
	    	// Any failure becomes an HttpException, which aborts route planning.
	    	log.error("get TenantId fail tenantId: "+tenantId,ee);
	    	throw new HttpException("get TenantId fail",ee);
	    }
	    
	    // LoadBalancer
		ServiceInstanceChooser loadBalancer = loadBalancerClientFactory.getInstance(host.getHostName());

		// The URL host name serves as the service id for discovery, for the chooser factory and
		// for choose.
		ServiceInstance server = loadBalancer.choose(host.getHostName());
		
		// target host
		if(null == server) {
			log.error("find service fail host:" + host + ", url:" + wrapRequest.getURI()+",tenantId:"+tenantId);
			// can not find
			return new HttpRoute(host);
		}
		// The original scheme is kept, and a secure instance is reached over https.
		HttpHost targetHost = new HttpHost(server.getHost(), server.getPort(), server.isSecure() ? "https" : host.getSchemeName());
		log.info("target host:"+ targetHost + " for: " + host);
		// Example: an instance that is not secure, reached from an https request, keeps https and
		// the route is still marked secure. From an http request the same instance gets a plain
		// route.
		return new HttpRoute(targetHost, null, "https".equalsIgnoreCase(targetHost.getSchemeName()));
	}
	/**
	 * Take routeKey priority
	 * @param wrapRequest
	 * @return
	 * @throws Exception
	 */
	  private String getTenantId(HttpRequestWrapper wrapRequest) throws Exception {
		    // A non-blank route key wins. A blank one such as "  " falls through to the token. The
		    // token may be null when no token header matches, and is passed on as is.
		    // 1.  routeKey in header

			String tenantId = getRouteKey(wrapRequest);

			if(StringUtils.isNotBlank(tenantId)){
				log.info("loadbalanceRoute routeKey:"+tenantId+",url:"+wrapRequest.getURI());
				return tenantId;
			}else{
				// 2.  tenantId in token
				String token = getToken(wrapRequest);
				log.info("loadbalanceRoute by token,url:"+wrapRequest.getURI());
				return tenantIdService.getTenantId(token);

			}


			
	  }
	  private String getRouteKey(HttpRequestWrapper wrapRequest){
			return this.getPriorityRequestHeader(wrapRequest,dwDiscoveryProperties.getRouteKeyNamesList());
	  }
	  private String getToken(HttpRequestWrapper wrapRequest){
			return this.getPriorityRequestHeader(wrapRequest,dwDiscoveryProperties.getTokenNamesList());
	  }
	  /**
	   * Takes names in list order and returns the value of the first header present. With names
	   * [a, b] and only b sent, b's value is returned. An empty value is returned as is, and no
	   * match gives null.
	   */
	  private String getPriorityRequestHeader(HttpRequestWrapper wrapRequest,List<String> names){

			for (String name:names
			) {
				Header header = wrapRequest.getFirstHeader(name);
				if(null != header){
					return header.getValue();
				}
			}
			return null;
	  };
}
