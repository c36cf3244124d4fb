/*
 * Serializable progress snapshot for one key. The three-argument constructor gives an unfinished
 * step with current and count, while the no-argument one marks completion with a null key and zero
 * counts.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import java.io.Serializable;

public class ExtractionProgress implements Serializable{
	private String key;
	private long current;
	private long count;
	private boolean complete;
	

	public ExtractionProgress(String key,long current,long count){
		this.key = key;
		this.current = current;
		this.count = count;
		this.complete = false;
	}
	public ExtractionProgress(){
		this.complete = true;
	}
	public boolean isComplete(){
		return this.complete;
	}
	public long getCurrent(){
		return this.current;
	}
	public long getCount(){
		return this.count;
	}
	public String getKey(){
		return this.key;
	}
}
