/*
 * Describes a running instance by its operating system, user agent and client identifier.
 */
package com.minonia.p2p.containers;

public interface IInstanceIdentity {
	Os getOs();

	String getUserAgent();

	String getClientIdentifier();
}
