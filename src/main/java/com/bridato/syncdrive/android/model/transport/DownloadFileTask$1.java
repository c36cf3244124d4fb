/*
 * Runs one download on a background thread and returns the resulting Path on success. Each pass
 * first waits out any pause, then calls the controller. On failure, the exception type and error
 * code decide between giving up and retrying. handleException weighs the controller's download and
 * pending counts, and waitIfPaused blocks until resume. When the loop ends without a result, any
 * partial file reported through a one-slot array is deleted and null is returned, leaving error
 * for onPostExecute to pass on.
 */
package com.bridato.syncdrive.android.model.transport;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.File;

import org.apache.http.HttpException;

/**
 * Background task of a DownloadFileTask: downloads the file, waiting while paused and retrying on errors.
 */
class DownloadFileTask$1 extends FileTask$Task {
    final DownloadFileTask downloadTask;
    final RemoteFileManager.Status status;
    final ItemQueryDto query;
    final FileTask$Callback callback;
    /**
     * Code for the final ModelException; it stays empty until handleException or the
     * ModelException branch sets it.
     */
    private String errorCode = "";

    /**
     * Returns whether to try again. The download limit becomes the download count plus one, or 0
     * while paused. Once the download count reaches the pending count, e.g. 3 of 3, the result is
     * false. Otherwise the SD-card message and the not-transcoded code give false, and anything
     * else defers to waitIfPaused.
     */
    private boolean handleException(Exception e) {
        boolean retry = false;

        mLog.debug("transport.DownloadFileTask.mAsyncTask", "handleException(%s)",
                e.getMessage());

        boolean paused = isPaused();
        downloadTask.fileDownloadController.setDownloadLimit(paused ? 0 :
                downloadTask.fileDownloadController.getDownloadCount() + 1);

        if (e instanceof ModelException) {
            errorCode = ((ModelException)e).getCode();
        } else {
            errorCode = "err_httpcode";
        }

        if (downloadTask.fileDownloadController.getDownloadCount() >=
                downloadTask.fileDownloadController.getPendingCount()) {
            // There are no more attempts
            mLog.debug("transport.DownloadFileTask.mAsyncTask",
                    "\ttoo many consecutive attempts failed");
        } else {
            if (e instanceof ModelException &&
                    ((ModelException)e).getCode()
                            .equals("ERROR_LCL_FM_001")) {
                // Only this exact text, compared ignoring case, maps to err_sdcard_unmounted;
                // other ERROR_LCL_FM_001 messages fall through to waitIfPaused.
                String AbnormalSituationWhileFileManipulation = "Abnormal situation Code ERROR_LCL_FM_001/ Abnormal situation Code null/ MemoryCard unmount in process...";
                if (e.getMessage().equalsIgnoreCase(
                        AbnormalSituationWhileFileManipulation)) {
                    errorCode = "err_sdcard_unmounted";
                    mLog.error("transport.DownloadFileTask.mAsyncTask", "\tfalse");
                    return retry;
                }
            } else if (e instanceof ModelException &&
                    ((ModelException)e).getCode()
                            .equals("err_file_not_found_transcoded")) {
                mLog.error("transport.DownloadFileTask.mAsyncTask",
                        "\tfalse (not found)");
                return retry;
            }
            retry = waitIfPaused();
        }
        return retry;
    }

    /**
     * True means carry on. Returns false when cancelled, including a cancel that arrives while
     * blocked. When paused, it blocks on the controller until notified, then resets the download
     * limit to 0.
     */
    private boolean waitIfPaused() {
        boolean res = true;
        if (isCancelled()) {
            mLog.debug("transport.DownloadFileTask.mAsyncTask",
                    "waitIfPaused: Canceled, ignoring");
            res = false;
        } else if (isPaused()) {
            mLog.debug("transport.DownloadFileTask.mAsyncTask", "waitIfPaused(), waiting...");
            downloadTask.fileDownloadController.waitUntilNotifiedLocal();
            downloadTask.fileDownloadController.setDownloadLimit(0);
            res = !isCancelled();
        }
        mLog.debug("transport.DownloadFileTask.mAsyncTask", "waitIfPaused(): %b", res);
        return res;
    }

    private boolean isPaused() {
        // Either source pauses this task: the controller's own pause flag, or any pause-reason bit
        // on the download queue.
        boolean res = downloadTask.fileDownloadController.isPaused() ||
                downloadTask.downloadQueue.getPauseReasons() != 0;
        mLog.debug("transport.DownloadFileTask.mAsyncTask",
                "isDownloadQueueOrFileDownloadControllerPaused=%b", res);
        return res;
    }

    @Override
    protected void onPostExecute(Object o) {
        // Replaces the base handling. The limit is reset first and an error wins over a result.
        // When both are null, as after a cancel at the top of the loop, no callback fires. No
        // onChunkStep(null) is sent, but release always runs.
        Path result = (Path) o;
        try {
            downloadTask.fileDownloadController.setDownloadLimit(0);
            if (error != null) {
                mLog.debug("transport.DownloadFileTask.mAsyncTask",
                        "onPostExecute(): error");
                callback.onError(error);
            } else if (result != null) {
                mLog.debug("transport.DownloadFileTask.mAsyncTask",
                        "onPostExecute(): success");
                callback.onSuccess(result);
            }
        } finally {
            release();
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        return runDownload();
    }

    private Path runDownload() {
        boolean retry = true;
        // Seeds the owner's status field; each attempt passes that field's current value, which
        // onStatus may have replaced.
        downloadTask.error = status;
        mLog.debug("transport.DownloadFileTask.mAsyncTask", "> doInBackground()");
        // One-slot array through which the controller can report the local file it writes, so a
        // partial file can be deleted after a failed run.
        File[] mFile = new File[1];

        while (retry) {
            // Checked before every attempt, so a cancel or pause between retries is honoured
            // before downloading again.
            if (!waitIfPaused()) {
                break;
            }
            try {
                Path result = downloadTask.fileDownloadController
                        .download(false, downloadTask.error, query, callback, mFile);
                mLog.debug("transport.DownloadFileTask.mAsyncTask",
                        "< doInBackground(): %s", result);
                return result;
            } catch (HttpException e) {
                mLog.debug("transport.DownloadFileTask.mAsyncTask",
                        "HttpException");
                retry = handleException(e);
                // A cancelled run leaves error null, so onPostExecute reports nothing.
                if (!retry && !isCancelled()) {
                    error = new ModelException(errorCode,
                            e.getMessage(), e);
                }
            } catch (ModelException e) {
                mLog.debug("transport.DownloadFileTask.mAsyncTask",
                        "ModelException code: %s", e.getCode());

                // These three codes skip the wait for a pause below; no-space and share-not-found
                // also end the retries at once.
                boolean isNoSpace =
                        "err_no_space_on_device"
                                .equals(e.getCode());
                boolean isNotTranscoded =
                        "err_file_not_found_transcoded"
                                .equals(e.getCode());
                boolean isShareNotFound =
                        "err_share_not_found"
                                .equals(e.getCode());

                // Wait up to 10 seconds for a pause before handling the error
                if (!isNoSpace && !isNotTranscoded &&
                        !isShareNotFound && !isPaused()) {
                    // Polls once a second for up to 10 seconds and stops early on cancel, pause or
                    // interrupt. A pause that arrives just after the failure is thus seen by
                    // handleException, which then blocks in waitIfPaused.
                    int i = 0;
                    while (i < 10L) {
                        try {
                            if (isCancelled()) {
                                mLog.debug("transport.DownloadFileTask.mAsyncTask",
                                        "Waiting for pause: " +
                                                "Canceled, ignoring");
                                break;
                            } else {
                                mLog.debug("transport.DownloadFileTask.mAsyncTask",
                                        "Waiting for pause sec %d of %d",
                                        i + 1, 10L);
                                Thread.sleep(1000);
                                if (isPaused()) {
                                    mLog.debug("transport.DownloadFileTask.mAsyncTask",
                                            "Got paused at sec %d of %d",
                                            i + 1, 10L);
                                    break;
                                }
                                i++;
                            }
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                            break;
                        }
                    }
                }

                if (isCancelled()) {
                    mLog.debug("transport.DownloadFileTask.mAsyncTask",
                            "ModelException handling: Canceled, ignoring");
                    retry = false;
                } else {
                    // Handle exception & retry if necessary
                    String code = e.getCode();
                    // These codes end the run with their own code and never touch the controller's
                    // counts.
                    if (code.equals("err_file_not_supported_by_android") ||
                            isNoSpace ||
                            isShareNotFound) {
                        errorCode = code;
                        retry = false;
                    } else {
                        retry = handleException(e);
                    }

                    // The final exception carries errorCode, which can differ from the caught
                    // code, e.g. err_sdcard_unmounted.
                    if (!retry) {
                        mLog.error("transport.DownloadFileTask.mAsyncTask",
                                "mCode = %s", errorCode);
                        error = new ModelException(errorCode, e.getMessage(),
                                e);
                    }
                }
            }
        }

        // Reached only on failure or cancel, because success returns inside the loop.
        if (mFile[0] != null && mFile[0].exists()) {
            mLog.debug("transport.DownloadFileTask.mAsyncTask",
                    "delete the partially downloaded file");
            mFile[0].delete();
        }

        mLog.debug("transport.DownloadFileTask.mAsyncTask",
                "< doInBackground(): null, showing UI exception");
        return null;
    }

    DownloadFileTask$1(DownloadFileTask task, Log log, RemoteFileManager.Status status, ItemQueryDto query,
            FileTask$Callback callback) {
        super(task, log);
        this.downloadTask = task;
        this.status = status;
        this.query = query;
        this.callback = callback;
    }

    @Override
    public void onCancelled() {
        mLog.debug("transport.DownloadFileTask.mAsyncTask",
                "onCancelled()");
        // Uses the same owner lock as pause and resume; the base class then releases the owner's
        // task and callback.
        synchronized (downloadTask.lock) {
            downloadTask.fileDownloadController.cancelDownload();
        }
        super.onCancelled();
    }
}
