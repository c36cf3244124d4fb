/*
 * Starts a single background job that runs an upload query through a RemoteFileManager and hands
 * the resulting FileNode list back through the FileTask machinery. The first pass calls
 * queryFileNodes and every retry calls listFilesByStatus. The job blocks on its own monitor while
 * the remote manager reports isAvailable(). resume() wakes it by notifying that same object, since
 * asyncTask is the anonymous task instance. Failures are sorted into queue cancellation, task
 * cancellation, retry after a pause, or a report to the callback.
 */
package com.bridato.syncdrive.android.model.transport;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManagerFactory;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.FileRequestItem;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.SyncState;

import java.util.List;

/**
 * Runs an upload query on a background task that can be paused, resumed and cancelled from other
 * threads. Shared state is guarded by lock.
 */
public class UploadFileTask extends FileTask<List<FileNode>> {

    final ApiConfigManager apiConfigManager;

    /**
     * Built in the constructor with this task as its owner; pause, resume, close and isAvailable
     * on it drive the wait loop in the background job.
     */
    RemoteFileManager remoteFileManager;

    final UploadQueue uploadQueue;

    final SyncState  syncState;

    /**
     * Time at which pause() was called, or 0 if it has never been called; resume() adds only a
     * positive value to pausedTime.
     */
    private long mPauseTime = 0;

    private long expectedSize = 0;

    public UploadFileTask(RemoteFileManagerFactory fileManagerOperator,
            Log log, ApiConfigManager configManager, UploadQueue uploadQueue, SyncState  syncState) {
        super(log);
        apiConfigManager = configManager;
        remoteFileManager = fileManagerOperator.createRemoteFileManager(this, true);
        this.uploadQueue = uploadQueue;
        this.syncState = syncState;
    }

    /**
     * The remote manager is paused only if a background job exists, and the abort is then passed
     * on to FileTask.
     */
    @Override
    public final void onAbort() {
        log.debug("transport.UploadFileTask", "> onHttpRequestAbort()");
        if (asyncTask != null) {
            remoteFileManager.pause();
        }
        super.onAbort();
        log.debug("transport.UploadFileTask", "< onHttpRequestAbort()");
    }

    /**
     * Records when the pause began so that resume() can add the paused span to pausedTime.
     */
    public final void pause() {
        log.debug("transport.UploadFileTask", "pause()");
        synchronized (lock) {
            remoteFileManager.pause();
            mPauseTime = System.currentTimeMillis();
        }
    }

    /**
     * Wall time since startTime minus the time spent paused, clamped at 0. Example: 65000 ms since
     * start with 5000 ms paused gives 60.
     */
    public final long getElapsedSeconds() {
        long value = (System.currentTimeMillis() - startTime - pausedTime)/1000;
        if (value <= 0)
            value = 0;
        return value;
    }

    public final long getPausedSeconds() {
        return pausedTime/1000;
    }

    public final void setExpectedSize(long size) {
        expectedSize = size;
    }

    public final long getExpectedSize() {
        return expectedSize;
    }

    /**
     * Notifying asyncTask wakes the wait() in doInBackground, which synchronizes on that same
     * object.
     */
    public final void resume() {
        log.debug("transport.UploadFileTask", "resume()");
        synchronized (lock) {
            remoteFileManager.resume();
            if (mPauseTime > 0) {
                pausedTime += System.currentTimeMillis() - mPauseTime;
            }
            if (asyncTask != null) {
                log.debug("transport.UploadFileTask", "\tnotify...");
                synchronized (asyncTask) {
                    asyncTask.notify();
                }
                log.debug("transport.UploadFileTask", "\t...notified");
            } else {
                log.error("transport.UploadFileTask", "mAsyncTask == null");
            }
        }
    }

    /**
     * Returns the remote manager's isAvailable() flag, which the background loop treats as the
     * signal to wait.
     */
    public final boolean isPaused() {
        return remoteFileManager.isAvailable();
    }

    /**
     * Clearing asyncTask lets a later upload() call start a fresh job.
     */
    public final void cancelUpload() {
        log.debug("transport.UploadFileTask", "cancel()");
        synchronized (lock) {
            remoteFileManager.close();
            if (asyncTask != null) {
                asyncTask.cancel(true);
                asyncTask = null;
            }
        }
    }

    /**
     * The callback is replaced even when a job is already running, but a second job is never
     * started; that case is only logged.
     */
    public final void upload(String requestItemName, FileTask$Callback<List<FileNode>> callback, RemoteFileManager.Status uploadStatus,
            String folderPath, String secondaryPath) {
        log.debug("transport.UploadFileTask", "> upload()");
        synchronized (lock) {
            this.callback = callback;
            if (asyncTask == null) {
                asyncTask = new FileTask$Task(this, log) {
                    @Override
                    protected List<FileNode> doInBackground(Object... params) {
                        log.debug("transport.UploadFileTask.mAsyncTask", "> doInBackground[0x%h]()", this);

                        ItemRepositoryQuery repositoryQuery = new ItemRepositoryQuery();
                        repositoryQuery.setRepoName(apiConfigManager.getUploadRepositoryName());

                        FileRequestItem requestItem = new FileRequestItem();
                        requestItem.setName(requestItemName);

                        List<FileNode> nodes = null;
                        // The error field starts out holding uploadStatus, and that value is what
                        // both query calls receive.
                        UploadFileTask.this.error = uploadStatus;
                        boolean isLogin = true;
                        // The loop repeats until a node list arrives or the task is cancelled;
                        // exception paths either continue to retry or return null.
                        do {
                            if (remoteFileManager.isAvailable()) {
                                log.debug("transport.UploadFileTask.mAsyncTask", "waiting...");
                                try {
                                    // isAvailable() is checked again while holding the monitor so
                                    // a resume() that lands between the outer check and wait() is
                                    // not missed.
                                    synchronized (this) {
                                        if (remoteFileManager.isAvailable()) {
                                            wait();
                                        }
                                    }
                                } catch (InterruptedException e) {
                                    log.debug("transport.UploadFileTask.mAsyncTask", "...interrupted");
                                    break;
                                }
                                log.debug("transport.UploadFileTask.mAsyncTask", "...resumed");
                            }
                            try {
                                // Only the first pass runs the full repository query; later passes
                                // after a pause just list files by the same status.
                                if (isLogin) {
                                    isLogin = false;
                                    nodes = remoteFileManager.queryFileNodes(repositoryQuery, requestItem,
                                            UploadFileTask.this.error, folderPath, secondaryPath);
                                } else {
                                    nodes = remoteFileManager.listFilesByStatus(UploadFileTask.this.error);
                                }
                            } catch (ModelException e) {
                                log.info("transport.UploadFileTask.mAsyncTask",
                                        "ModelException: %s", e.getCode());
                                // This code cancels the whole upload queue and marks the sync as
                                // cancelled, not only this job.
                                if("err_cancel_queue".equals(e.getCode())) {
                                    log.debug("transport.UploadFileTask.mAsyncTask", "< doInBackground(): Got ERR_CANCEL_QUEUE, Cancelling upload queue...");
                                    error = null;
                                    syncState.setCancelled(true);
                                    uploadQueue.cancelAll();
                                    return null;
                                }
                                if (isCancelled()) {
                                    log.debug("transport.UploadFileTask.mAsyncTask",
                                            "< doInBackground(): null, mBackgroundException = null, cancelled");
                                    error = null;
                                    return null;
                                }
                                // an I/O error without details is reported as an unmounted SD card
                                if(e.getMessage().equalsIgnoreCase("Abnormal situation Code err_io/ null")){
                                    log.debug("transport.UploadFileTask.mAsyncTask",
                                            "< doInBackground(): null, mBackgroundException = ModelException.ERR_SDCARD_UNMOUNTED");
                                    e = new ModelException("err_sdcard_unmounted",e.getMessage(),e);
                                }
                                // A paused upload retries the query once resumed instead of
                                // reporting the failure.
                                if (isUploadPaused()) {
                                    continue;
                                }
                                // on I/O errors give the upload a few seconds to get paused before reporting
                                if ("err_io".equals(e.getCode())) {
                                    // Polls once a second for up to 10 seconds and stops early
                                    // once a pause is detected or the sleep is interrupted.
                                    for (int i=0; i<10L; ++i) {
                                        try {
                                            log.debug("transport.UploadFileTask.mAsyncTask", "Waiting for pause sec %d of %d", (i+1), 10L);
                                            Thread.sleep(1000);
                                            if (isUploadPaused()) {
                                                log.debug("transport.UploadFileTask.mAsyncTask", "Got paused at sec %d of %d", (i+1), 10L);
                                                break;
                                            }
                                        } catch (InterruptedException ex) {
                                            ex.printStackTrace();
                                            break;
                                        }
                                    }
                                }
                                if (isUploadPaused()) {
                                    continue;
                                }
                                // A false result from onError stores the exception and ends the
                                // job; a true result ends it without an error unless the upload
                                // has been paused meanwhile.
                                if (!callback.onError(e)) {
                                    log.debug("transport.UploadFileTask.mAsyncTask",
                                            "< doInBackground(): null, mBackgroundException = %s", e);
                                    error = e;
                                    return null;
                                }
                                if (isUploadPaused()) {
                                    continue;
                                }
                                log.debug("transport.UploadFileTask.mAsyncTask",
                                        "< doInBackground(): null, mBackgroundException = null");
                                error = null;
                                return null;
                            }
                        } while (nodes == null && !isCancelled());
                        // checkAfterCancelAll runs only after a node list has been obtained, not
                        // on cancelled or failed runs.
                        if (nodes != null) {
                            uploadQueue.checkAfterCancelAll();
                        }
                        error = null;
                        log.debug("transport.UploadFileTask.mAsyncTask", "result: %s", nodes);
                        return nodes;
                    }

                    // Paused means either the remote manager's flag is set or the upload queue
                    // reports any non-zero pause reasons.
                    private boolean isUploadPaused() {
                        boolean isUploadPaused = remoteFileManager.isAvailable() ||
                                uploadQueue.getPauseReasons() != 0;
                        log.debug("transport.UploadFileTask.mAsyncTask", "isUploadQueueOrRemoteFileManagerPaused=%b", isUploadPaused);
                        return isUploadPaused;
                    }
                };
                asyncTask.execute();
            } else {
                log.error("transport.UploadFileTask", "\tmUploadTask != null");
            }
        }
        log.debug("transport.UploadFileTask", "< upload()");
    }
}
