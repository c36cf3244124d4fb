/*
 * Abstract holder for a RangeParser$Range shared by ChunkedRequest and ChunkedResponse.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.utilities.RangeParser$Range;

public abstract class Chunked
{
	final RangeParser$Range range;

	protected Chunked(RangeParser$Range chunkRange)
	{
		range = chunkRange;
	}
}
