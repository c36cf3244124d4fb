/*
 * Identifies a remote peer by its network address and port number.
 */
package com.minonia.p2p.common;

public interface IPeer {
	String getAddress();
	int getPort();
}
