package com.example.demo;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * Calls http://{service}/{path} through an HttpClient built on the library's route planner,
 * passing on the caller's routerKey and token headers.
 */
@RestController
public class CallController {

	private final CloseableHttpClient httpClient;

	public CallController(ObjectProvider<HttpRoutePlanner> routePlanner) {
		// getIfAvailable returns null when the context holds no HttpRoutePlanner bean, and that
		// null is what the builder receives.
		this.httpClient = HttpClients.custom().setRoutePlanner(routePlanner.getIfAvailable()).build();
	}

	@GetMapping("/call/{service}/**")
	public String call(@PathVariable String service, HttpServletRequest request) throws IOException {
		HttpGet get = new HttpGet("http://" + service + request.getRequestURI().substring(("/call/" + service).length()));
		for (String header : new String[] {"routerKey", "token"}) {
			if (request.getHeader(header) != null) {
				get.setHeader(header, request.getHeader(header));
			}
		}
		// The body is read inside the try block, before the response is closed.
		try (CloseableHttpResponse response = httpClient.execute(get)) {
			return EntityUtils.toString(response.getEntity());
		}
	}
}
