/*
 * Holds headers a handler sets for its response; the echo test finds them in the answer it gets.
 */
package com.zalvovel.netty.http.bean;

import java.util.HashMap;
import java.util.Map;

public class ResponseContext {
	private Map<String, Object> headers = new HashMap<String, Object>();

	public Map<String, Object> getHeaders() {
		return headers;
	}
}
