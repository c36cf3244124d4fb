/*
 * Declares a handler subclass whose only constructor passes null collaborators and a zero timeout.
 */
package com.minonia.p2p.handlers.client;

public class GetContacts extends CallbackRequestHandler
{
	protected GetContacts()
	{
		super(null, null, null, null, null, 0);
	}
}
