/*
 * Abstract base whose no-argument constructor passes only nulls to BaseHandler.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.handlers.BaseHandler;

public abstract class SynchronousRequestHandler extends BaseHandler
{
	protected SynchronousRequestHandler()
	{
		super(null, null, null, null);
	}
}
