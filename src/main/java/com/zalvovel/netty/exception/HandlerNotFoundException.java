/*
 * Unchecked subtype of NettyServerException, built with or without a message, so callers can catch
 * it alone.
 */
package com.zalvovel.netty.exception;

public class HandlerNotFoundException extends NettyServerException {

	private static final long serialVersionUID = -5184505474423399097L;

	public HandlerNotFoundException() {
		super();
	}

	public HandlerNotFoundException(String msg) {
		super(msg);
	}
}
