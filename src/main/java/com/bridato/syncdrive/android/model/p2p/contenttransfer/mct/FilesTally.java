/*
 * Mutable pair of int values, count and total, written through two final setters.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

public class FilesTally {
	private int count;
	private int total;
	
	public final void setCount(int count) {
		this.count = count;
	}
	public final void setTotal(int total) {
		this.total = total;
	}
	
}
