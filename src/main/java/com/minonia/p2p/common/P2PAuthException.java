/*
 * Always carries the fixed message "Unauthorized" and no cause.
 */
package com.minonia.p2p.common;

/**
 * The peer refused the request as unauthorized (HTTP 401).
 */
public class P2PAuthException extends P2PException {

	public P2PAuthException() {
		super("Unauthorized");
	}
}
