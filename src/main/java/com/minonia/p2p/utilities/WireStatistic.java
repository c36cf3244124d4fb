/*
 * Keeps the latest samples of bytes and elapsed nanoseconds in a queue, with running sums, so each
 * commit updates the rate without rescanning the queue; all calls are synchronized on the
 * instance.
 */
package com.minonia.p2p.utilities;

import java.util.LinkedList;

/**
 * Measures the transfer rate over the most recent timed operations (a begin, then a commit of the
 * bytes moved) and estimates how long a number of bytes will take.
 */
public class WireStatistic {

	private final int maxSamples;
	private final LinkedList<long[]> samples = new LinkedList<long[]>();
	private long windowBytes;
	private long windowNanos;
	private long bytesPerSecond;
	private long operationStart = -1;

	public WireStatistic() {
		this(1000, 0);
	}

	/**
	 * @param maxSamples     how many of the latest operations the rate is averaged over
	 * @param bytesPerSecond the rate reported until an operation has been measured
	 */
	public WireStatistic(int maxSamples, long bytesPerSecond) {
		this.maxSamples = Math.max(1, maxSamples);
		this.bytesPerSecond = bytesPerSecond;
	}

	public synchronized void beginOperation() {
		operationStart = System.nanoTime();
	}

	/**
	 * Ends the operation begun last; a commit with no begin before it is ignored.
	 */
	public synchronized void commitOperation(long bytes) {
		if (operationStart < 0) {
			return;
		}
		long elapsed = System.nanoTime() - operationStart;
		// Reset so that a repeated commit without a new begin is ignored.
		operationStart = -1;
		samples.add(new long[] { bytes, elapsed });
		windowBytes += bytes;
		windowNanos += elapsed;
		// With maxSamples 2, a third commit evicts the first sample and takes it out of the sums.
		if (samples.size() > maxSamples) {
			long[] oldest = samples.removeFirst();
			windowBytes -= oldest[0];
			windowNanos -= oldest[1];
		}
		if (windowNanos > 0) {
			// Example: 1,000,000 bytes in 0.5 s and 3,000,000 in 1.5 s give 4,000,000 / 2 s =
			// 2,000,000 bytes per second; a zero window keeps the old rate.
			bytesPerSecond = (long) (windowBytes * 1000000000.0 / windowNanos);
		}
	}

	public synchronized long getBytesPerSecond() {
		return bytesPerSecond;
	}

	/**
	 * Time in milliseconds to move the given bytes at the current rate; 0 while the rate is
	 * unknown.
	 */
	public synchronized long calculateMilliseconds(long bytes) {
		if (bytesPerSecond <= 0 || bytes <= 0) {
			return 0;
		}
		// At 2,000,000 bytes per second, 5,000,000 bytes take 2500 ms.
		return (long) (bytes * 1000.0 / bytesPerSecond);
	}
}
