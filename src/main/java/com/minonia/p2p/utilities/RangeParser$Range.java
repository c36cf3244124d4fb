/*
 * An immutable start and end pair whose toString() writes the header form back.
 */
package com.minonia.p2p.utilities;

/**
 * An inclusive byte range; an end below 0 leaves the range open to the end of the data.
 */
public class RangeParser$Range {

	private final long start;
	private final long end;

	public RangeParser$Range(long start, long end) {
		this.start = start;
		this.end = end;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	/**
	 * The header form RangeParser.parse reads, such as "bytes=1-100" or "bytes=500-".
	 */
	@Override
	public String toString() {
		// Inclusive bounds: start 0 and end 99 cover 100 bytes and print "bytes=0-99".
		return "bytes=" + start + "-" + (end < 0 ? "" : String.valueOf(end));
	}
}
