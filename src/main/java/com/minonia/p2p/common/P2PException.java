/*
 * Checked base exception of the peer code; the constructors take a message, a cause, or both.
 */
package com.minonia.p2p.common;

/**
 * Failure of a peer request or of the engine; wraps the underlying cause where there is one.
 */
public class P2PException extends Exception {

	public P2PException(String message) {
		super(message);
	}

	public P2PException(Throwable cause) {
		super(cause);
	}

	public P2PException(String message, Throwable cause) {
		super(message, cause);
	}
}
