/*
 * Chunked subtype whose protected constructor always passes a null range.
 */
package com.minonia.p2p.handlers.server;

public class ChunkedResponse extends Chunked
{
	protected ChunkedResponse()
	{
		super(null);
	}
}
