/*
 * Handler subclass whose protected constructor passes nulls and a zero timeout.
 */
package com.minonia.p2p.handlers.client;

public class GetRawContent extends CallbackRequestHandler
{
	protected GetRawContent()
	{
		super(null, null, null, null, null, 0);
	}
}
