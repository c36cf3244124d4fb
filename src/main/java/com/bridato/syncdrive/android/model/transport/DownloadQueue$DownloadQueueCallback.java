/*
 * Receives transfer events from the DownloadFileTask that DownloadQueue runs, and forwards them to
 * the callback of the task at the head of the queue, which is the item being transferred. On
 * success it records the file's hash, asks the media scanner to index the file and advances the
 * queue through finishCurrentItem. Errors also advance the queue, except running out of space,
 * which cancels every task. Events that arrive while the queue is inactive are only logged.
 */
package com.bridato.syncdrive.android.model.transport;

import android.media.MediaScannerConnection;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractDownloadCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback$ChunkRef;
import com.bridato.syncdrive.android.model.util.Log;

class DownloadQueue$DownloadQueueCallback extends AbstractDownloadCallback<Path> {
	final DownloadQueue queue;

	public DownloadQueue$DownloadQueueCallback(DownloadQueue queue, final Log log) {
		super(log);
		this.queue = queue;
	}

	@Override
	public final void onSuccess(Path downloadedFileUri) {
		// These are reset even when the queue is inactive, so getDownloadedBytes stops counting
		// this file's partial bytes.
		this.queue.currentBytesTransferred = 0L;
		this.queue.currentFileSize = 0L;
		if(this.queue.isActive()) {
			log.debug("util.DownloadQueue.mCallback", "onSuccess()");
			DownloadQueue$DownloadQueuedTask task = this.queue.queue.peek();
			if(task != null) {
				this.queue.hashtable.insertHash(downloadedFileUri.toString());
				AbstractDownloadCallback<Path> cb = task.getCallback();
				cb.onSuccess(downloadedFileUri);
			}

			this.queue.log.debug("transport.DownloadQueue", "scanFile, path: %s", new Object[]{downloadedFileUri
					.getPath()});
			MediaScannerConnection.scanFile(this.queue.context, new String[]{downloadedFileUri.getPath()}, new
					String[]{null}, this.queue.scanListener);
			this.queue.finishCurrentItem();
		} else {
			log.warning("util.DownloadQueue.mCallback", "onSuccess(): inactive");
		}

	}

	@Override
	public final void onProgressChange(RemoteFileManager.Status status) {
		// A negative total is treated as an I/O error and a total of zero is ignored. Only
		// positive totals update the counters that getDownloadedBytes and the progress report use.
		if(status.getTotalBytes() < 0L) {
			this.onError(new ModelException("err_io"));
		} else if(status.getTotalBytes() != 0L) {
			if(this.queue.isActive()) {
				this.queue.currentBytesTransferred = status.getBytesTransferred();
				this.queue.currentTotalBytes = status.getTotalBytes();
				DownloadQueue$DownloadQueuedTask task = this.queue.queue.peek();
				task.getCallback().onProgress(status.getBytesTransferred(), status.getTotalBytes(), this.queue
						.getDownloadedBytes(), this.queue.totalQueuedBytes, this.queue.finishedCount, this.queue
						.queuedCount);
			} else {
				log.warning("util.DownloadQueue.mCallback", "onProgressChange(): inactive");
			}
		}

	}

	@Override
	public final void onChunkStep(TransportCallback$ChunkRef chunkRef) {
		log.warning("util.DownloadQueue.mCallback", "onChunkStep(): stub");
	}

	@Override
	public final void onHttpRequestAbort() {
		log.warning("util.DownloadQueue.mCallback", "onHttpRequestAbort(): stub");
	}

	@Override
	public final boolean onError(Exception ex) {
		boolean result = false;
		log.errorWithThrowable("util.DownloadQueue.mCallback", "onError(%s)", ex, new Object[0]);
		if(this.queue.isActive()) {
			// Running out of space stops the whole queue instead of just this item
			boolean cancelAll = false;
			if(ex instanceof ModelException && "err_no_space_on_device".equals(((ModelException)ex).getCode())) {
				cancelAll = true;
			}

			DownloadQueue$DownloadQueuedTask task = this.queue.queue.peek();
			// The head task is read before cancelAll empties the queue, so its callback can still
			// receive the error. finishCurrentItem is skipped in that case because cancelAll has
			// already ended the session.
			if(cancelAll) {
				this.queue.cancelAll();
			}

			if(task != null) {
				task.getCallback().onError(ex);
			}

			if(!cancelAll) {
				this.queue.finishCurrentItem();
			}
		} else {
			log.warning("util.DownloadQueue.mCallback", "onError(): inactive");
			result = true;
		}

		return result;
	}

	@Override
	public final void cancel() {
		log.debug("util.DownloadQueue.mCallback", "cancel()");
		// After cancelling itself, it passes the cancel on to the head task's callback and to
		// cancelRestore on the shared analytics object.
		super.cancel();
		DownloadQueue$DownloadQueuedTask currentTask = this.queue.queue.peek();
		if(currentTask != null) {
			currentTask.getCallback().cancel();
		}

		this.queue.syncUtils.mClientAnalytics.cancelRestore();
	}

	@Override
	public final void onResult(Object result) {
	}
}
