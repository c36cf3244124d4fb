/*
 * Pairs a chunk range with a request name; both fields are package-visible and final.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.utilities.RangeParser$Range;

public class ChunkedRequest extends Chunked
{
	final String name;

	public ChunkedRequest(RangeParser$Range range, String requestName)
	{
		super(range);
		name = requestName;
	}
}
