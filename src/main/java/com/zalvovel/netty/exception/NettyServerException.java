/*
 * Unchecked base for the server's exceptions; extending RuntimeException spares callers any throws
 * clauses.
 */
package com.zalvovel.netty.exception;

public class NettyServerException extends RuntimeException {

	private static final long serialVersionUID = -6830494624999358786L;

	public NettyServerException() {
		super();
	}

	public NettyServerException(String msg) {
		super(msg);
	}
}
