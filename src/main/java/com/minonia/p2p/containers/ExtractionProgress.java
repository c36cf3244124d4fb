/*
 * Reports extraction progress for one key as current out of count, or a finished state.
 */
package com.minonia.p2p.containers;

import java.io.Serializable;

public class ExtractionProgress implements Serializable {
	private boolean complete;
	private long current;
	private String key;
	private long count;
	
	/**
	 * Leaves complete false.
	 */
	public ExtractionProgress(final String key, final long current, final long count){
		this.key = key;
		this.current = current;
		this.count = count;
	}
	
	/**
	 * Marks completion only: key stays null and both counts stay zero.
	 */
	public ExtractionProgress() {
		this.complete = true;
	}

	public boolean isComplete() {
		return this.complete;
	}
	
	public long getCurrent() {
		return current;
	}

	public long getCount() {
		return count;
	}

	public String getKey() {
		return key;
	}
}
