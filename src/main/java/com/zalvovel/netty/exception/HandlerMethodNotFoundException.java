/*
 * Unchecked subtype of NettyServerException, built with or without a message, so catch blocks can
 * single it out.
 */
package com.zalvovel.netty.exception;

public class HandlerMethodNotFoundException extends NettyServerException {

	private static final long serialVersionUID = -5184505474423399097L;

	public HandlerMethodNotFoundException() {
		super();
	}

	public HandlerMethodNotFoundException(String msg) {
		super(msg);
	}
}
