/*
 * Bundles one handler method's alias, the request methods it accepts, its reflected Method and its
 * parameter names, all fixed at construction.
 */
package com.zalvovel.netty.http.meta;

import com.zalvovel.netty.http.annotation.RequestMethod;

import java.lang.reflect.Method;

public class HandlerMethodMeta {
	private String alias;
	private RequestMethod[] methodType;
	private Method method;
	private String[] params;

	
	public RequestMethod[] getMethodType() {
		return methodType;
	}

	public Method getMethod() {
		return method;
	}

	public String[] getParams() {
		return params;
	}

	public String getAlias() {
		return alias;
	}

	public HandlerMethodMeta(String alias, RequestMethod[] methodType,
			Method method, String[] params) {
		super();
		this.alias = alias;
		this.methodType = methodType;
		this.method = method;
		this.params = params;
	}
	@Override
	public String toString() {
		// Builds alias(p1,p2)---types. For example, alias list with params id and page yields
		// list(id,page)--- followed by the method-type array's string, and no params gives
		// list()---.
		StringBuilder buffer = new StringBuilder();
		buffer.append(this.alias).append("(");
		for (int i = 0; i < params.length; i++) {
			buffer.append(params[i]);
			if(i<params.length-1){
				buffer.append(",");
			}
		}
		buffer.append(")---").append(this.methodType);
		return buffer.toString();
	}
}
