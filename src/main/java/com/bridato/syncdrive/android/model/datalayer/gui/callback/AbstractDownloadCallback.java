/*
 * Base for download callbacks. It keeps the AsyncTask doing the work so that cancel and
 * isCancelled can reach it, and it gives empty defaults for the progress, status, chunk and
 * message hooks so subclasses override only what they use. Until setTask is called, cancel does
 * nothing and isCancelled returns false. onFinished and onError only write debug logs, and onError
 * returns false.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.callback;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

public abstract class AbstractDownloadCallback<T> implements
        DownloadCallback<T> {

    protected final Log log;

    /**
     * Null until setTask; every cancellation check below guards against that.
     */
    private AsyncTask mTask;

    protected AbstractDownloadCallback(Log logRef) {
        super();
        this.log = logRef;
    }

    @Override
    public final void setTask(AsyncTask task) {
        this.mTask = task;
    }

    @Override
    public void cancel() {
        if (mTask != null) {
            this.log.debug("datalayer.gui.callback.AbstractDownloadCallback",
                    "cancel() - mTask cancelled.");
            mTask.cancel(false);
        }
    }

    @Override
    public final boolean isCancelled() {
        boolean result = false;
        if (mTask != null) {
            result = mTask.isCancelled();
            // Logs only when the task reports cancelled, so callers that poll this often do not
            // fill the log.
            if (result) {
                this.log.debug(
                        "datalayer.gui.callback.AbstractDownloadCallback",
                        "isCancelled() returns true");
            }
        }
        return result;
    }

    public void onProgress(long bytes, long total, long elapsedTime,
            long remainingTime, int kbPerSecond, int progerssPercent) {
    }

    public void onStarted() {
    }

    public void onFinished(boolean success, long bytes, int errorCode) {
        this.log.debug("datalayer.gui.callback.AbstractDownloadCallback",
                "onFinished()");
    }

    /**
     * Final and empty, so download subclasses cannot react to status codes.
     */
    @Override
    public final void onStatus(int statusCode) {
    }

    public void onMessage(final String message) {
        
    }
    
    @Override
    public void onProgressChange(RemoteFileManager.Status status) {
    }

    @Override
    public void onChunkStep(TransportCallback$ChunkRef chunkRef) {
    }

    @Override
    public void onHttpRequestAbort() {
    }

    /** Downloads do not count bytes sent. */
    @Override
    public final void addMobileUpload(int bytes) {
    }

    /**
     * Logs and returns false; subclasses decide what to do with the error.
     */
    @Override
    public boolean onError(Exception e) {
        this.log.debug("datalayer.gui.callback.AbstractDownloadCallback",
                "onError(): false");
        return false;
    }

    @Override
    public void onResult(Object result) {

    }
}
