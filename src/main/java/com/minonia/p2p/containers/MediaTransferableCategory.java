/*
 * Describes one transferable category by name, file count, total bytes and remaining bytes.
 */
package com.minonia.p2p.containers;

import java.io.Serializable;

public class MediaTransferableCategory implements Serializable {
	private static final long serialVersionUID = 1L;

	String name; 
	int count; 
	/**
	 * Zero after construction; only setTransferredFiles changes it.
	 */
	int transferredFiles;
	long size; 
	long remaining;

	public MediaTransferableCategory(String name, int count, long size, long remaining) {
		this.name = name;
		this.count = count;
		this.size = size; //total bytes
		this.remaining = remaining; //how much to read
	}

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	public long getSizeInBytes() {
		return size;
	}

	public long getRemaining() {
		return remaining;
	}

	public int getTransferredFiles() {
		return transferredFiles;
	}

	public void setTransferredFiles(int transferredFiles) {
		this.transferredFiles = transferredFiles;
	}
}
