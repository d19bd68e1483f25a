/*
 * Plans an Apache HttpClient route by treating the request's host name as a discovery service id
 * and sending the request to an instance picked by a per-service chooser. Unless a
 * DWLoadBalanceUtils flag is explicitly false, the wrapped request and a tenant id are stored
 * before the choice. The tenant id comes from a route-key header, or else is resolved from a token
 * header. It fails with HttpException when discovery knows no instance or the chooser returns
 * none, where DWAttemptHttpLoadbalanceRoute keeps the original host.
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

public class DWDefaultHttpLoadbalanceRoute implements HttpRoutePlanner {
	
	private static Log log = LogFactory.getLog(DWDefaultHttpLoadbalanceRoute.class);

	@Autowired
	TenantIdService tenantIdService;
	
	@Autowired
	DiscoveryClient discoveryClient;
	
	@Autowired
	DWDiscoveryProperties dwDiscoveryProperties;
	
	
	/**
	 * Looked up by service name on every request to get that service's chooser.
	 */
	private final DWLoadBalancerClientFactory loadBalancerClientFactory;
	
	public DWDefaultHttpLoadbalanceRoute(DWLoadBalancerClientFactory loadBalancerClientFactory) {
		this.loadBalancerClientFactory = loadBalancerClientFactory;
	}
	
	@Override
	public HttpRoute determineRoute(HttpHost host, HttpRequest request,
			HttpContext context) throws HttpException {
		 log.info("httpHost:"+host);
		// LoadBalanceFlag ,false dont Loadbalance
		if(Objects.nonNull(DWLoadBalanceUtils.getLoadBalanceFlag())&&!DWLoadBalanceUtils.getLoadBalanceFlag()) {
			// A null flag means balancing stays on. resetFlag runs on both paths, and
			// setDecentralized records the outcome in the context.
			log.info("DWDefaultHttpLoadbalanceRoute LoadBalanceFlag false  ");
			DWLoadBalanceUtils.resetFlag();
			DWLoadBalanceUtils.setDecentralized(context,false);
			return new HttpRoute(host);
		}
		DWLoadBalanceUtils.resetFlag();
		DWLoadBalanceUtils.setDecentralized(context,true);
		// check discoveryClient
		if(CollectionUtils.isEmpty(discoveryClient.getInstances(host.getHostName()))) {
			log.error("no service instance named  " + host.getHostName());
			// Failing here stops the request rather than sending it to a host name for which
			// discovery lists no instance.
			throw new HttpException("Service not found");
		}
	   // wrap request
		HttpRequestWrapper wrapRequest = HttpRequestWrapper.wrap(request);
		// The request, and then the tenant id, are stored before choose is called.
		DWLoadBalanceRequestUtils.setRequest(wrapRequest);
	   

		// get tenantId
	    String tenantId = null;
	    try {
	    	tenantId = getTenantId(wrapRequest);
	    	DWLoadBalanceRequestUtils.setTenantId(tenantId);
	    }catch(Exception ee) {
	    	log.error("get TenantId fail tenantId: "+tenantId,ee);
	    	// The logged tenantId is null unless only the store failed. The cause is kept on the
	    	// HttpException.
	    	throw new HttpException("get TenantId fail",ee);
	    }
	    
	    // LoadBalancer
		ServiceInstanceChooser loadBalancer = loadBalancerClientFactory.getInstance(host.getHostName());

		// The host name is the service id for both the factory lookup and choose.
		ServiceInstance server = loadBalancer.choose(host.getHostName());
		
		// target host
		if(null == server) {
			log.error("find service fail host:" + host + ", url:" + wrapRequest.getURI()+",tenantId:"+tenantId);
			throw new HttpException("Service not found");
		}
		// The original scheme is kept, and a secure instance is reached over https.
		HttpHost targetHost = new HttpHost(server.getHost(), server.getPort(), server.isSecure() ? "https" : host.getSchemeName());
		log.info("target host:"+ targetHost + " for: " + host);
		// Example: an instance that is not secure, with an original https scheme, still gives
		// https and a secure route. A secure instance always gives https.
		return new HttpRoute(targetHost, null, "https".equalsIgnoreCase(targetHost.getSchemeName()));
	}
	/**
	 * Take routeKey priority
	 * @param wrapRequest
	 * @return
	 * @throws Exception
	 */
	  private String getTenantId(HttpRequestWrapper wrapRequest) throws Exception {
		    // A non-blank route key takes priority. Otherwise the tenant comes from the token
		    // header, which may be null.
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
	 * Names are tried in list order, and the first header present wins even if its value is empty.
	 * No match returns null, which getTenantId treats as blank, and which is passed on to
	 * tenantIdService when it comes from the token list.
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
