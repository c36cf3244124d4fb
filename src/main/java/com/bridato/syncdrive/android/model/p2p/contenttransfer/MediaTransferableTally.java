/*
 * Tallies one named type's transfer into transferred, remaining and in-progress Stats. Transferred
 * and remaining start as new empty Stats and can be replaced through the setters, while progress
 * starts as null. getTotalFiles and getTotalBytes add the files or bytes fields of all three
 * parts.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.containers.Stats;

import java.io.Serializable;

/**
 * The progress stats are only present after setProgress; the totals count them as zero until then.
 */
public class MediaTransferableTally implements Serializable {
	String name;
	Stats transferred;
	Stats remaining;
	Stats progress;
	
	public MediaTransferableTally(String name) {
		this.name = name;
		transferred = new Stats();
		remaining = new Stats();
	}

	public void setTransferred(Stats transferred) {
		this.transferred = transferred;
		
	}
	
	
	/**
	 * Writes the remaining field, which getRemaining returns.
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

	public int getTotalFiles() {
		// For example, 2 transferred, 5 remaining and 1 in progress give 8 files. A null
		// transferred or remaining set through a setter makes this throw.
		return transferred.files+remaining.files+(progress == null ? 0 : progress.files);
	}

	public long getTotalBytes() {
		return transferred.bytes+remaining.bytes+(progress == null ? 0 : progress.bytes);
	}
	
}
