/*
 * Accumulates the outcome of a restore: per-category Content records of transferred and failed
 * items and bytes, plus a count of failures for each error code. A Content record is created with
 * all numeric fields zero the first time a category is seen. clear empties both maps for reuse.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import android.annotation.SuppressLint;

import com.minonia.p2p.containers.datacollector.Content;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

@SuppressLint("UseSparseArrays")
public class RestoreResult {

	Map<String, Content> contents = new HashMap<String, Content>();

	/**
	 * Maps an error code to the number of recordError calls that reported it.
	 */
	Map<Integer, Integer> errorCounts = new HashMap<Integer, Integer>();

	public final Map<String, Content> getContents() {
		return contents;
	}

	public final Map<Integer, Integer> getErrorCounts() {
		return errorCounts;
	}

	public final void addTransferred(String categoryId, long item) {
		Content content = getOrCreateContent(categoryId);
		content.setTransferredBytes(content.getTransferredBytes() + item);
		content.setTransferredItems(content.getTransferredItems() + 1);
	}

	public final void recordError(String categoryId, int status, long itemSize, int errorCode) {

		Content content = getOrCreateContent(categoryId);
		// The size is taken as an absolute value, so an itemSize of -512 still adds 512 to the
		// failed bytes.
		content.setFailedBytes(content.getFailedBytes() + Math.abs(itemSize));
		content.setFailedItems(content.getFailedItems() + 1);
		// The first occurrence of a code stores 1; each later one increments the stored count.
		if (!errorCounts.containsKey(errorCode)) {
			errorCounts.put(errorCode, 1);
		} else {
			errorCounts.put(errorCode, errorCounts.get(errorCode) + 1);
		}
	}

	final Content getOrCreateContent(String categoryId) {

		Content content = null;
		if (contents.containsKey(categoryId)) {
			content = contents.get(categoryId);
		} else {
			content = new Content(categoryId, 0, 0, 0, 0, 0, 0);
			contents.put(categoryId, content);
		}
		return content;
	}

	@Override
	public String toString() {
		StringBuilder sb;
		Content content;
		sb = new StringBuilder();
		sb.append("Contents : ");
		// Both maps are HashMaps, so entries appear in no fixed order.
		for (Entry<String, Content> entry : contents.entrySet()) {
			content = entry.getValue();
			sb.append(content.toString());
		}
		for (Entry<Integer, Integer> entry : errorCounts.entrySet()) {
			sb.append("[Error code : ");
			sb.append(entry.getKey());
			sb.append(" count : ");
			sb.append(entry.getValue());
			sb.append("]");
		}
		return sb.toString();
	}

	public final void clear() {
		contents.clear();
		errorCounts.clear();
	}
}
