/*
 * Starts at most one background download at a time and tracks its active and paused time. pause
 * and resume act on the controller under the task lock, and resume adds each pause's length to
 * pausedTime. getActiveSeconds subtracts that from the time since the background task started.
 */
package com.bridato.syncdrive.android.model.transport;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.workers.FileDownloadController;

import javax.inject.Inject;

/**
 * Downloads a file through the FileDownloadController, retrying on errors.
 */
public class DownloadFileTask extends FileTask<Path> {
    final FileDownloadController fileDownloadController;
    final DownloadQueue downloadQueue;
    private long pauseStartTime = 0;
    private long attemptLimit = 0;

    @Inject
    public DownloadFileTask(FileDownloadController controller, Log log, DownloadQueue queue) {
        super(log);
        fileDownloadController = controller;
        downloadQueue = queue;
        // Sync is switched on in the controller as soon as the task is built.
        fileDownloadController.setSyncEnabled(true);
    }

    public final void pause() {
        log.debug("transport.DownloadFileTask", "pause()");
        synchronized (lock) {
            fileDownloadController.pauseDownload();
            pauseStartTime = System.currentTimeMillis();
        }
    }

    public final void resume() {
        log.debug("transport.DownloadFileTask", "resume()");
        synchronized (lock) {
            if (pauseStartTime > 0) {
                // Counted only after pause() has stamped a start time; for example, paused at 10
                // 000 ms and resumed at 13 500 ms adds 3 500 ms.
                pausedTime += (System.currentTimeMillis() - pauseStartTime);
            }
            fileDownloadController.resumeDownload();
        }
    }

    public final boolean isPaused() {
        return fileDownloadController.isPaused();
    }

    public final void download(
            ItemQueryDto item, FileTask$Callback<Path> callback, RemoteFileManager.Status conflict) {
        log.debug("transport.DownloadFileTask", "> download()");
        this.callback = callback;

        synchronized (lock) {
            // A call while a task still runs logs an error and starts nothing. The field is
            // cleared by the task's release when it ends or is cancelled.
            if (asyncTask == null) {
                asyncTask = new DownloadFileTask$1(this, log, conflict, item, callback);
                asyncTask.execute(new Void[0]);
            } else {
                log.error(
                        "transport.DownloadFileTask", "\tmAsyncTask != null");
            }
        }
        log.debug("transport.DownloadFileTask", "< download()");
    }

    public final long getActiveSeconds() {
        // For example, 100 000 ms since start with 30 000 ms paused gives 70; a negative result is
        // clamped to 0.
        long activeSeconds = (System.currentTimeMillis() - startTime - pausedTime) / 1000;
        return (activeSeconds > 0) ? activeSeconds : 0;
    }

    public final long getPausedSeconds() {
        // Integer division truncates, so 2 999 ms gives 2.
        return pausedTime / 1000;
    }

    public final void setAttemptLimit(long attemptLimit) {
        this.attemptLimit = attemptLimit;
    }

    public final long getAttemptLimit() {
        return attemptLimit;
    }
}
