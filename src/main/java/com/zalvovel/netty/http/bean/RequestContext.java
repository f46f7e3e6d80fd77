package com.zalvovel.netty.http.bean;

import io.netty.handler.codec.http.HttpRequest;

import java.util.Map;

public class RequestContext {
	private Map<String, String> model;
	private HttpRequest request;

	public RequestContext(HttpRequest request, Map<String, String> model) {
		super();
		this.request = request;
		this.model = model;
	}

	public HttpRequest getRequest() {
		return request;
	}

	public Map<String, String> getParameters() {
		return model;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		return (T) model.get(key);
	}
}
