/*
 * Adds MediaTransferableCategory entries into running totals of files and bytes, updated once per
 * add. A category changed after it was added leaves the totals as they were. isComplete compares
 * the total size with the bytes transferred.
 */
package com.minonia.p2p.containers;

import java.io.Serializable;
import java.util.ArrayList;

public class AllMediaTransferableCategories implements Serializable {
	private static final long serialVersionUID = 1L;

	ArrayList<MediaTransferableCategory> categories;

	long sizeInBytes; 
	long bytesTransferred;
	long bytesRemaining;
	int totalFiles;
	int transferredFiles;

	public AllMediaTransferableCategories() { 
		categories = new ArrayList<MediaTransferableCategory>();
		totalFiles = 0;
		transferredFiles = 0;
	}

	/**
	 * bytesTransferred is derived as size minus remaining: a category of 100 bytes with 30
	 * remaining adds 70 transferred and 30 remaining.
	 */
	public void add(MediaTransferableCategory cat) {
		categories.add(cat);
		totalFiles += cat.getCount();		
		transferredFiles += cat.getTransferredFiles();
		bytesRemaining += cat.getRemaining();
		bytesTransferred += (cat.getSizeInBytes() - cat.getRemaining());
		sizeInBytes += cat.getSizeInBytes();
	}

	public MediaTransferableCategory get(int index) {
		return categories.get(index);
	}

	public int size() {
		return categories.size();
	}
	
	public int getTotalFiles(){
		return totalFiles;
	}
	
	public int getTransferredFiles(){
		return transferredFiles;
	}
	
	public long getBytesTransferred(){
		return bytesTransferred;
	}
	
	public long getBytesRemaining(){
		return bytesRemaining;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}
	
	/**
	 * Equal only when the summed remaining bytes are zero, so an empty collection also counts as
	 * complete.
	 */
	public boolean isComplete(){
		return sizeInBytes == bytesTransferred;
	}
}
