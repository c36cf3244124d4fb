package com.minonia.p2p.handlers.client;

/**
 * Declares a GetItemContent subclass whose only constructor passes null collaborators, a zero
 * timeout and a null item.
 */
public class GetItemThumb extends GetItemContent
{

	protected GetItemThumb()
	{
		super(null, null, null, null, null, 0, null);
	}
}
