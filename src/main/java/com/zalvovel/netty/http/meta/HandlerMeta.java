/*
 * Groups a handler's name with a map from method key to its HandlerMethodMeta. Callers can look up
 * one method entry by key or print the whole set.
 */
package com.zalvovel.netty.http.meta;

import java.util.Map;

public class HandlerMeta {
	private String name;
	private Map<String, HandlerMethodMeta> methods;

	public HandlerMeta(String name, Map<String, HandlerMethodMeta> methods) {
		super();
		this.name = name;
		this.methods = methods;
	}

	/**
	 * Returns null when no entry exists for the key, so callers must check the result.
	 */
	public HandlerMethodMeta getMethodMeta(String methodName) {
		return methods.get(methodName);
	}

	public String getName() {
		return name;
	}

	public Map<String, HandlerMethodMeta> getMethods() {
		return methods;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(this.getClass().getSimpleName()).append("[")
				.append("name=").append(this.name);
		for (Map.Entry<String, HandlerMethodMeta> en : this.methods.entrySet()) {
			buffer.append(",method=").append(en.getValue());
		}
		return buffer.toString();
	}
}
