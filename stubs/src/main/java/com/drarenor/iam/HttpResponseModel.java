package com.drarenor.iam;

/**
 * Stand-in for the IAM client's response: status code and body.
 */
public class HttpResponseModel {

	private final int httpStatusCode;

	private final String responseBody;

	public HttpResponseModel(int httpStatusCode, String responseBody) {
		this.httpStatusCode = httpStatusCode;
		this.responseBody = responseBody;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public String getResponseBody() {
		return responseBody;
	}
}
