package com.minonia.p2p.handlers.client;

/**
 * Declares a handler subclass whose only constructor passes null collaborators and a zero timeout.
 */
public class GetGlobalStatus extends CallbackRequestHandler
{
	protected GetGlobalStatus()
	{
		super(null, null, null, null, null, 0);
	}
}
