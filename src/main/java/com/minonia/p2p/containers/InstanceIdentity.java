/*
 * Immutable IInstanceIdentity in which the user agent is the instance name and the client
 * identifier is the instance id.
 */
package com.minonia.p2p.containers;

public class InstanceIdentity implements IInstanceIdentity {
	private final Os os;
	private final String instanceName;
	private final String instanceId;

	public InstanceIdentity(final Os os, final String instanceId, final String instanceName) {
		this.os = os;
		this.instanceId = instanceId;
		this.instanceName = instanceName;
	}

	/**
	 * Unknown OS, with null id and name.
	 */
	public InstanceIdentity() {
		this(Os.unknown, null, null);
	}

	@Override
	public final Os getOs() {
		return os;
	}

	@Override
	public final String getUserAgent() {
		return instanceName;
	}

	@Override
	public final String getClientIdentifier() {
		return instanceId;
	}
}
