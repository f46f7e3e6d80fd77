package com.zalvovel.netty.http.annotation;

/**
 * request methods that a {@link RequestURI} accepts
 * 
 */
public enum RequestMethod {
	/**
	 * a route limited to POST answers GET with "not supported", as the server test shows
	 */
	GET, POST
}
