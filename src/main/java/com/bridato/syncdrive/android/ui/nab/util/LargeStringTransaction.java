/*
 * Keeps a full and a summary text in static fields, so code anywhere in the process can hand them
 * over without passing them along; both are null until set.
 */
package com.bridato.syncdrive.android.ui.nab.util;

public class LargeStringTransaction {

	private static String toc_text_full;
	private static String toc_text_summary;
	
	public static String getToc_text_full() {
		return toc_text_full;
	}
	public static void setToc_text_full(String toc_text_full) {
		LargeStringTransaction.toc_text_full = toc_text_full;
	}
	public static String getToc_text_summary() {
		return toc_text_summary;
	}
	public static void setToc_text_summary(String toc_text_summary) {
		LargeStringTransaction.toc_text_summary = toc_text_summary;
	}	
}
