/*
 * Receives transport events and forwards them to the current FileTask$Callback, ignoring them when
 * none is set, as after a task's release. lock guards creating the background task and, in
 * DownloadFileTask, pause, resume and cancel.
 */
package com.bridato.syncdrive.android.model.transport;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback$ChunkRef;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

/**
 * Abstract base for a file operation task.
 */
public abstract class FileTask<T> implements TransportCallback {
    protected AsyncTask<Void, Integer, T> asyncTask = null;
    protected FileTask$Callback<T> callback = null;
    protected Object lock = new Object();
    protected RemoteFileManager.Status error = null;
    protected long startTime = 0;
    protected long pausedTime = 0;
    protected final Log log;

    protected FileTask(Log log) {
        this.log = log;
    }

    @Override
    public final void onStatus(RemoteFileManager.Status conflict) {
        // The status is kept even when no callback is set.
        error = conflict;
        if (callback != null) {
            callback.onProgressChange(conflict);
        }
    }

    @Override
    public final void onChunk(TransportCallback$ChunkRef chunk) {
        if (callback != null) {
            callback.onChunkStep(chunk);
        }
    }

    @Override
    public final void onProgress(int progress) {
        if (callback != null) {
            // Progress values are forwarded through addMobileUpload.
            callback.addMobileUpload(progress);
        }
    }

    @Override
    public void onAbort() {
        log.debug("transport.FileTask", "> onHttpRequestAbort()");
        // Captured first so the abort notice still reaches the callback if cancelling releases the
        // task and clears the field.
        FileTask$Callback<T> tmpCallback = callback;

        if (asyncTask != null) {
            asyncTask.cancel(true);
            log.warning("transport.FileTask", "mAsyncTask -> null");
            asyncTask = null;
        }

        if (tmpCallback != null) {
            tmpCallback.onHttpRequestAbort();
        }
        log.debug("transport.FileTask", "< onHttpRequestAbort()");
    }
}
