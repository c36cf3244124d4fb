/*
 * Always built with both a message and the parsing exception as its cause.
 */
package com.minonia.p2p.common;

/**
 * A JSON payload from the peer could not be read into the expected object.
 */
public class P2PJsonException extends P2PException {

	public P2PJsonException(String message, Exception cause) {
		super(message, cause);
	}
}
