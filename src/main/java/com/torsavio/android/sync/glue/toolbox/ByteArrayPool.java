/*
 * Records the total byte limit of a buffer pool for response parsing; the limit is fixed at
 * construction.
 */
package com.torsavio.android.sync.glue.toolbox;

/**
 * Pool of byte buffers for response parsing, bounded by the total number of bytes it may keep.
 */
public class ByteArrayPool {

	private final int sizeLimit;

	/**
	 * @param sizeLimit the most bytes the pool keeps at once
	 */
	public ByteArrayPool(int sizeLimit) {
		this.sizeLimit = sizeLimit;
	}
}
