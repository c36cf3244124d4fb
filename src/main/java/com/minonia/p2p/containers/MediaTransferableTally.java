/*
 * Tallies a named category in three Stats parts (transferred, remaining and in progress) and sums
 * their files and bytes.
 */
package com.minonia.p2p.containers;

import java.io.Serializable;

public class MediaTransferableTally implements Serializable {

	String name;

	Stats transferred;
	Stats remaining;
	Stats progress;

	/**
	 * progress is not initialised here; the totals count it as zero until setProgress is called.
	 */
	public MediaTransferableTally(String name) {
		this.name = name;
		transferred = new Stats();
		remaining = new Stats();
	}

	public void setTransferred(Stats transferred) {
		this.transferred = transferred;
	}

	/**
	 * Sets the remaining part, which getRemaining returns.
	 */
	public void setPending(Stats remaining) {
		this.remaining = remaining;
	}

	public void setProgress(Stats progress) {
		this.progress = progress;
	}

	public String getName() {
		return name;
	}

	public Stats getTransferred() {
		return transferred;
	}

	public Stats getRemaining() {
		return remaining;
	}

	public Stats getProgress() {
		return progress;
	}

	/**
	 * A null progress counts as zero: 3 transferred plus 2 remaining files with no progress gives
	 * 5. A null transferred or remaining part throws NullPointerException.
	 */
	public int getTotalFiles() {
		return transferred.files + remaining.files + (progress == null ? 0 : progress.files);
	}

	public long getTotalBytes() {
		return transferred.bytes + remaining.bytes + (progress == null ? 0 : progress.bytes);
	}
}
