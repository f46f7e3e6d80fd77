/*
 * Unchecked subtype of NettyServerException, built with or without a message, so callers can catch
 * it alone.
 */
package com.zalvovel.netty.exception;

public class RequestMethodException extends NettyServerException {

	private static final long serialVersionUID = -5184505474423399097L;

	public RequestMethodException() {
		super();
	}

	public RequestMethodException(String msg) {
		super(msg);
	}
}
