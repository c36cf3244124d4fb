/*
 * Abstract Runnable base class that adds only a no-argument constructor and leaves run to
 * subclasses.
 */
package com.torsavio.syncml.sdk.config;

public abstract class NetworkConnection implements Runnable
{
	public NetworkConnection()
	{

	}
}
