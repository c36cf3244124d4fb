/*
 * Snapshot of one category's file and byte counts, set once in the constructor and read-only
 * afterwards.
 */
package com.minonia.p2p.containers;

import java.io.Serializable;

public class ItemCategory implements Serializable {

	private String name;
	private int totalFiles;
	private int completedFiles;
	private int errorFiles;
	private long totalBytes;
	private long completedBytes;

	public ItemCategory(String name, int totalFiles, int completedFiles, int errorFiles, long totalBytes, long completedBytes) {
		this.name = name;
		this.totalFiles = totalFiles;
		this.completedFiles = completedFiles;
		this.errorFiles = errorFiles;
		this.totalBytes = totalBytes;
		this.completedBytes = completedBytes;
	}

	public String getName() {
		return name;
	}

	public int getTotalFiles() {
		return totalFiles;
	}

	public int getCompletedFiles() {
		return completedFiles;
	}

	public int getErrorFiles() {
		return errorFiles;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public long getCompletedBytes() {
		return completedBytes;
	}

	/**
	 * Compares only completed files with the total, so errors do not count: with 10 total, 8
	 * completed and 2 in error, this returns false.
	 */
	public boolean isDone() {
		return totalFiles == completedFiles;
	}


}
