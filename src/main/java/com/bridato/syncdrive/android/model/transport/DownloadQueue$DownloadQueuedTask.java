/*
 * Holds one queued download. It keeps the query that describes the file, the caller's callback
 * that receives progress and outcome, the controller and description item used for the duplicate
 * check, and the batch id that lets DownloadQueue reject tasks from cancelled batches. The
 * duplicate flag changes how DownloadQueue counts the task when it is enqueued.
 */
package com.bridato.syncdrive.android.model.transport;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractDownloadCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.workers.FileDownloadController;

public class DownloadQueue$DownloadQueuedTask {
	public final ItemQueryDto query;
	public final AbstractDownloadCallback<Path> callback;
	public final FileDownloadController controller;
	final DescriptionItem item;
	private final long batchId;
	private boolean duplicate = false;

	public DownloadQueue$DownloadQueuedTask(long batchId, ItemQueryDto query, AbstractDownloadCallback<Path>
			callback, FileDownloadController controller, DescriptionItem item) {
		this.batchId = batchId;
		this.query = query;
		this.callback = callback;
		this.controller = controller;
		this.item = item;
	}

	public final ItemQueryDto getQuery() {
		return this.query;
	}

	public final AbstractDownloadCallback<Path> getCallback() {
		return this.callback;
	}

	public final void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}

	public final boolean isDuplicate() {
		return this.duplicate;
	}

	// Tasks are equal when they describe the same item
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if(o instanceof DownloadQueue$DownloadQueuedTask) {
			DownloadQueue$DownloadQueuedTask other = (DownloadQueue$DownloadQueuedTask)o;
			// Only the query is compared. As a result, contains and remove on the download queue
			// match a task by its query whatever its callback or batch.
			result = this.query.equals(other.query);
		}

		return result;
	}

	public final long getBatchId() {
		return this.batchId;
	}
}
