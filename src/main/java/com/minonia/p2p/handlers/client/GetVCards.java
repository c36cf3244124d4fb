/*
 * Request handler whose only constructor supplies nulls and a zero timeout.
 */
package com.minonia.p2p.handlers.client;

public class GetVCards extends CallbackRequestHandler
{
	protected GetVCards()
	{
		super(null, null, null, null, null, 0);
	}
}
