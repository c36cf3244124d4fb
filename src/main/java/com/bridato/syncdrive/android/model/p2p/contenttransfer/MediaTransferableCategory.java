/*
 * A serializable per-type transfer summary. The name, file count, total size and remaining bytes
 * are set once in the constructor. The transferred-file count starts at zero and is set
 * separately. AllMediaTransferableCategories reads these values to build its totals.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer;

import java.io.Serializable;

public class MediaTransferableCategory implements Serializable {

	private static final long serialVersionUID = 1L;
	
	String name;
	int count;
	long size;
	/**
	 * Bytes still to transfer; for example, a size of 1000 with 250 remaining means 750 bytes are
	 * done.
	 */
	long remaining;
	int transferredFiles;
	public MediaTransferableCategory(String name,
									 int count,
									 long sizeInBytes,
									 long remaining) {
		this.name = name;
		this.count = count;
		this.size = sizeInBytes;
		this.remaining = remaining;
	}

	public String getName() {
	    return this.name;
	}

	public int getCount() {
		return this.count;
	}

	public long getSizeInBytes() {
		return this.size;
	}

	public long getRemaining() {
		return this.remaining;
	}

	public int getTransferredFiles() {
		return this.transferredFiles;
	}

	public void setTransferredFiles(int transferredFiles) {
		this.transferredFiles = transferredFiles;
	}

}
