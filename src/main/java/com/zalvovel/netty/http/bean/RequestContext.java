/*
 * Pairs an incoming Netty HTTP request with a map of string parameters, both set once in the
 * constructor.
 */
package com.zalvovel.netty.http.bean;

import io.netty.handler.codec.http.HttpRequest;

import java.util.Map;

public class RequestContext {
	private Map<String, String> parameters;
	private HttpRequest request;

	public RequestContext(HttpRequest request, Map<String, String> parameters) {
		super();
		this.request = request;
		this.parameters = parameters;
	}

	public HttpRequest getRequest() {
		return request;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	/**
	 * The cast is unchecked: values are Strings, so asking for another type fails with
	 * ClassCastException where the result is assigned.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		return (T) parameters.get(key);
	}
}
