/*
 * Base upload callback in which each hook a subclass does not override writes a warning-level
 * "stub" log line, so unhandled upload events show up in the log. It keeps the AsyncTask given to
 * setTask so that cancel and isCancelled can reach it. isCancelled logs every answer it gives.
 * onError logs and returns false, and onResult does nothing.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.callback;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

public abstract class AbstractUploadCallback<T> implements
		UploadCallback<T> {
	
	private final Log log;

	protected AbstractUploadCallback(Log log) {
		this.log = log;
	}

	/**
	 * Null until setTask; until then cancel does nothing and isCancelled returns false.
	 */
	private AsyncTask mTask;

	public void onItemsChanged() {
            this.log.warning("datalayer.gui.callback.AbstractUploadCallback",
                    "onItemsChanged(): stub");
	}

	public void onCancelAll(boolean success) {
            this.log.warning("datalayer.gui.callback.AbstractUploadCallback",
                    "onCancelAll(): stub");
	}

	/**
	 * Upload progress in bytes: of the current item, and of the whole queue, with the count of
	 * items done and queued. The default ignores it.
	 */
	public void onProgressChange(long currentItemUploadedBytes, long currentItemTotalBytes, long uploadedSize,
			long totalUploadSize, int completedCount, int totalQueuedCount) {
            this.log.warning("datalayer.gui.callback.AbstractUploadCallback",
			                "onProgressChange(): stub");
	}

        /**
         * The default ignores both retry and the local item and only logs.
         */
        public void onDuplicate(boolean retry, DescriptionItem localItem) {
            this.log.warning("datalayer.gui.callback.AbstractUploadCallback",
		            "onDuplicate(): stub");
        }

        public void onIndexDuplicate() {
            this.log.warning("datalayer.gui.callback.AbstractUploadCallback",
                    "onIndexDuplicate(): stub");
        }

        public void onStartUploading() {
            this.log.warning("datalayer.gui.callback.AbstractUploadCallback",
                    "onStartUploading(): stub");		
	}

	@Override
	public void onResult(Object result) {
		
	}

        @Override
	public boolean onError(Exception e) {
            this.log.debug("datalayer.gui.callback.AbstractUploadCallback",
                    "onError()");
		return false;
	}

    @Override
    public void onHttpRequestAbort() {
        this.log.warning("datalayer.gui.callback.AbstractUploadCallback",
                         "onHttpRequestAbort(): stub");
    }

        @Override
	public void cancel() {
            this.log.debug("datalayer.gui.callback.AbstractUploadCallback",
                    "cancel()");
		if (mTask != null) {
			// The cancel request goes to the stored task; this callback itself keeps no cancelled
			// flag.
			mTask.cancel(false);
		}
	}

    @Override
    public final boolean isCancelled() {
        boolean result = false;
        // True only when a task has been set and that task reports cancelled.
        if (mTask != null && mTask.isCancelled()) {
            result = true;
        }
        // Logs on every call, so code that polls this writes one debug line per check.
        this.log.debug("datalayer.gui.callback.AbstractUploadCallback",
                "isCancelled(): %b", result);
        return result;
    }

    @Override
    public final void setTask(AsyncTask task) {
        this.log.debug("datalayer.gui.callback.AbstractUploadCallback",
                "taskCancel()");
        this.mTask = task;
    }

    /**
     * A separate overload from the byte-count onProgressChange above; overriding one does not
     * cover the other.
     */
    @Override
    public void onProgressChange(RemoteFileManager.Status status) {
        this.log.warning("datalayer.gui.callback.AbstractUploadCallback", "onProgressChange(Status): stub");
    }

    @Override
    public void onChunkStep(TransportCallback$ChunkRef chunkRef) {
        this.log.warning("datalayer.gui.callback.AbstractUploadCallback", "onChunkStep(): stub");
    }

    /**
     * Not final here, so an upload subclass may count the bytes; the default only logs.
     */
    @Override
    public void addMobileUpload(int bytes) {
        this.log.warning("datalayer.gui.callback.AbstractUploadCallback", "addMobileUpload(): stub");
    }

    public void onThumbnailLoaded() {
        this.log.warning("datalayer.gui.callback.AbstractUploadCallback", "onThumbnailLoaded(): stub");
    }

    public void onFinished() {
        this.log.warning("datalayer.gui.callback.AbstractUploadCallback", "onFinished(): stub");
    }

}
