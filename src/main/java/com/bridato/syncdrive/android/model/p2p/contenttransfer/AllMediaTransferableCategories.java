/*
 * Holds a list of MediaTransferableCategory items together with running totals. Each add appends a
 * category and folds its file count, transferred files, remaining bytes, transferred bytes and
 * size into those totals. The totals therefore reflect each category's values at the moment it was
 * added, and later changes to a category are not picked up.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer;

import java.io.Serializable;
import java.util.ArrayList;

public class AllMediaTransferableCategories implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	ArrayList<MediaTransferableCategory> items = new ArrayList<MediaTransferableCategory>();
	int totalFiles;
	int transferredFiles;
	long bytesRemaining;
	long bytesTransferred;
	long sizeInBytes;

	public void add(MediaTransferableCategory category) {
		items.add(category);
		totalFiles += category.getCount();
		transferredFiles += category.getTransferredFiles();
		bytesRemaining += category.getRemaining();
		// Transferred bytes are derived as size minus remaining; for example, a size of 1000 with
		// 300 remaining adds 700.
		bytesTransferred += (category.getSizeInBytes()-category.getRemaining());
		sizeInBytes += category.getSizeInBytes();
	}

	public MediaTransferableCategory get(int index) {
		return items.get(index);
	}


	public int size() {
		return items.size();
	}

	public int getTotalFiles() {
		return totalFiles;
	}

	public int getTransferredFiles() {
		return transferredFiles;
	}

	public long getBytesTransferred() {
		return bytesTransferred;
	}

	public long getBytesRemaining() {
		return bytesRemaining;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}

	public boolean isComplete(){
		// Complete when the summed transferred bytes equal the summed size. An empty collection
		// counts as complete, since 0 equals 0.
		return sizeInBytes == bytesTransferred;
	}
}
