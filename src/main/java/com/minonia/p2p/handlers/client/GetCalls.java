/*
 * Declares a handler subclass whose only constructor passes null collaborators and a zero timeout.
 */
package com.minonia.p2p.handlers.client;

public class GetCalls extends CallbackRequestHandler
{
	protected GetCalls()
	{
		super(null, null, null, null, null, 0);
	}
}
