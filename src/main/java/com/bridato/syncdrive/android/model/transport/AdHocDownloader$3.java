/*
 * Runs one queued download as a callable that can be cancelled, paused and resumed. call() runs
 * doDownload. It first waits until no equal request is active. If it had to wait, it reuses a file
 * an equal request already saved; otherwise it runs a pausable or non-pausable retry loop over the
 * FileDownloadController fetched at construction. shouldRetry or shouldRetryPausable make each
 * retry decision, record errorCode and raise the controller's download limit, and a loop that
 * gives up returns a ModelException carrying that code. cancel, pause and resume act on the
 * controller under stateLock, and cancel also clears the controller field, which the loops check
 * for null on every pass.
 */
package com.bridato.syncdrive.android.model.transport;

import android.os.Bundle;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.store.LocalFileManagerImpl$DownloadStatus;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.workers.FileDownloadController;

import java.io.File;

import org.apache.http.HttpException;

class AdHocDownloader$3 implements AdHocDownloader$AdHocDownloadCallable {
    final AdHocDownloader this$0;
    final RequestsQueue.ModelRequest val$request;
    /**
     * Volatile because cancel() sets it to null from another thread; each method copies it into a
     * local once and null-checks the copy, so that copy stays usable for the rest of the step.
     */
    private volatile FileDownloadController fileDownloadController;
    /**
     * Last error code chosen by the retry logic; it becomes the code of the ModelException a loop
     * returns when it gives up. Starts as an empty string.
     */
    private String errorCode;
    /**
     * Monitor shared by cancel, pause and resume, so these three act on the controller one at a
     * time.
     */
    private Object stateLock;
    /**
     * Set only by cancel(); the pausable loop, its pause wait and waitIfPaused read it to stop
     * without building an error.
     */
    private volatile boolean cancelled;

    /**
     * Decides whether the non-pausable loop tries again. It raises the controller's download limit
     * to its download count plus one and records errorCode: the ModelException code, or
     * err_httpcode for any other exception. It refuses when there is no controller or the download
     * count has reached the pending count. It also refuses the memory-card-unmount error, recorded
     * as err_sdcard_unmounted, and retries in every other case.
     */
    private boolean shouldRetry(Exception exception) {
        boolean retry;
        this.this$0.log6.debug("AdHocDownloader", "handleException(%s)", exception.getMessage());
        FileDownloadController controller = this.fileDownloadController;
        if (controller != null) {
            controller.setDownloadLimit(controller.getDownloadCount() + 1);
        }
        if (exception instanceof ModelException) {
            this.errorCode = ((ModelException) exception).getCode();
        } else {
            this.errorCode = "err_httpcode";
        }
        // After cancel has cleared the field, the copy is null and the answer is false.
        if (controller == null || controller.getDownloadCount() >= controller.getPendingCount()) {
            this.this$0.log6.debug("AdHocDownloader", "\ttoo many consecutive attempts failed");
            retry = false;
        } else if ((exception instanceof ModelException) && ((ModelException) exception).getCode().equals("ERROR_LCL_FM_001") && exception.getMessage().equalsIgnoreCase("Abnormal situation Code ERROR_LCL_FM_001/ Abnormal situation Code null/ MemoryCard unmount in process...")) {
            this.errorCode = "err_sdcard_unmounted";
            this.this$0.log6.error("AdHocDownloader", "\tfalse");
            retry = false;
        } else {
            retry = true;
        }
        return retry;
    }

    /**
     * Runs the whole request and returns it on every path. It claims the request's place in
     * activeRequests and works out itemPath from the bundle. If it had waited behind an equal
     * request it reuses that request's saved file, and otherwise it downloads. On leaving, it
     * frees the place and wakes any waiters.
     */
    private RequestsQueue.ModelRequest<Path, AdHocDownloader$AdHocDownloadBundle> doDownload() {
        boolean blockingExecution = false;
        // Only one download per request at a time; equal requests wait for the running one
        synchronized (this.this$0.activeRequests) {
            // A loop rather than a single wait because notifyAll wakes every waiter, and each must
            // recheck whether an equal request still holds the place.
            while (this.this$0.activeRequests.contains(this.val$request)) {
                try {
                    this.this$0.activeRequests.wait();
                    // Records that an equal request ran first, which enables the reuse check
                    // further down.
                    blockingExecution = true;
                } catch (InterruptedException e) {
                    // On interrupt the request is removed and reported as canceled, and no
                    // download is tried.
                    this.this$0.activeRequests.remove(this.val$request);
                    if (this.this$0.requestDoneListener != null) {
                        this.val$request.setRequestState(RequestsQueue.RequestState.CANCELED);
                        this.this$0.requestDoneListener.onRequestCanceled(this.val$request);
                    }
                    return this.val$request;
                }
            }
            // Claims the place; from here every exit has to remove it and call notifyAll, or equal
            // requests would wait forever.
            this.this$0.activeRequests.add(this.val$request);
        }
        RequestsQueue.ModelRequest<Path, AdHocDownloader$AdHocDownloadBundle> request;
        this.this$0.log6.debug("AdHocDownloader", "doInBackground.called, mFileDownloadController: %s", this.fileDownloadController);
        this.val$request.setRequestState(RequestsQueue.RequestState.RUNNING);
        // This Bundle is also what the callback receives; localPath is written into it on success.
        Bundle params = ((AdHocDownloader$AdHocDownloadBundle) this.val$request.getParams()).bundle;
        ItemQueryDto query = AdHocDownloader.access$3000(this.this$0, params);
        AdHocDownloader$AdHocDownloaderCallback<Path> adHocDownloaderCallback = (AdHocDownloader$AdHocDownloaderCallback) this.val$request.getCallback();
        String itemPath = null;
        String path = params.getString("path");
        // With an empty path itemPath stays null, and that null is still used as the requestExtras
        // key and download key.
        if (TextUtils.isEmpty(path)) {
            this.this$0.log6.error("AdHocDownloader", "serverPath is null");
        } else {
            itemPath = new Path(path).getFilePath();
            if (itemPath != null) {
                // cut off everything from the first '&'
                int mtIndex = itemPath.indexOf(38);
                if (mtIndex != -1) {
                    itemPath = itemPath.substring(0, mtIndex);
                }
            } else {
                // When Path yields no file path, fileContentMapper resolves one from the raw path
                // string.
                itemPath = this.this$0.fileContentMapper.getFilePath(path);
            }
        }
        // A missing flag means the non-pausable path.
        boolean pausable = params.getBoolean("is_pausable", false);
        String existingFilePath;
        Exception exception;
        // Only a request that waited behind an equal one looks in requestExtras, where
        // handleDownloadResult maps itemPath to the saved local path.
        if (blockingExecution) {
            existingFilePath = this.this$0.requestExtras.get(itemPath);
            if (existingFilePath != null) {
                // A stale entry whose file is gone falls through to a fresh download.
                if (new File(existingFilePath).exists()) {
                    params.putString("localPath", existingFilePath);
                    this.this$0.requestExtras.put(itemPath, existingFilePath);
                    this.this$0.log6.debug("AdHocDownloader", "file: %s already exists", itemPath);
                    // A cancelled bundle still finishes the request, but the callback is not given
                    // the file.
                    if (params.getBoolean("bundle_request_cancelled", false)) {
                        this.this$0.log6.debug("AdHocDownloader", "file: %s, already exists, but get cancelled", itemPath);
                    } else {
                        adHocDownloaderCallback.onDownloaded(new Path(existingFilePath), params);
                    }
                    request = this.val$request;
                    if (this.this$0.requestDoneListener != null) {
                        this.val$request.setRequestState(RequestsQueue.RequestState.FINISHED);
                        this.this$0.requestDoneListener.onRequestSuccess(this.val$request);
                    }
                    // This early return sits outside the try/finally below, so it must free the
                    // place itself.
                    synchronized (this.this$0.activeRequests) {
                        this.this$0.activeRequests.remove(this.val$request);
                        this.this$0.activeRequests.notifyAll();
                    }
                    return request;
                }
                this.this$0.log6.debug("AdHocDownloader", "file: %s doesn't exist", itemPath);
            } else {
                this.this$0.log6.debug("AdHocDownloader", "can't find for file: %s, keyHash.size: %d", itemPath, Integer.valueOf(this.this$0.requestExtras.size()));
            }
        }
        this.this$0.log6.debug("AdHocDownloader", "try to download");
        Exception exec = null;
        try {
            // One-element array through which the download methods hand back the temporary file
            // they write, so it can be deleted after a failure.
            File[] tempFilePtr = new File[1];
            if (pausable) {
                exec = performPausableDownload(params, query, adHocDownloaderCallback, itemPath, tempFilePtr);
            } else {
                exec = performNonPausableDownload(params, query, adHocDownloaderCallback, itemPath, tempFilePtr);
            }
            // Null means success, or a loop that stopped without an error, for example after
            // cancel. Returning here still runs the finally block.
            if (exec == null) {
                this.this$0.log6.debug("AdHocDownloader", "exec is null");
                request = this.val$request;
                return request;
            }
            // On a failed download the partial file is deleted and the callback gets
            // onFinishedWithBundle instead of onDownloaded; the returned exception is neither
            // thrown nor passed on.
            if (tempFilePtr[0] != null && tempFilePtr[0].exists()) {
                this.this$0.log6.debug("AdHocDownloader", "delete the partially downloaded file");
                tempFilePtr[0].delete();
            }
            adHocDownloaderCallback.onFinishedWithBundle(params);
        } catch (Exception e2) {
            exception = e2;
            this.this$0.log6.debug("AdHocDownloader", "exec: %s", exception);
            exception.printStackTrace();
            adHocDownloaderCallback.onFinishedWithBundle(params);
        } finally {
            request = this.val$request;
            if (this.this$0.requestDoneListener != null) {
                this.val$request.setRequestState(RequestsQueue.RequestState.FINISHED);
                this.this$0.requestDoneListener.onRequestSuccess(this.val$request);
            }
            synchronized (this.this$0.activeRequests) {
                this.this$0.activeRequests.remove(this.val$request);
                this.this$0.activeRequests.notifyAll();
            }
        }
        return request;
    }

    /**
     * Repeats controller.download until it succeeds, until shouldRetry refuses, or until the
     * controller field is null. It returns null on success or on that null stop. Otherwise it
     * returns a ModelException that wraps the last error and uses errorCode as its code.
     */
    private Exception performNonPausableDownload(Bundle bundle, ItemQueryDto query, AdHocDownloader$AdHocDownloaderCallback<Path> adHocDownloaderCallback, String downloadKey, File[] tempFilePtr) {
        Exception exception = null;
        this.this$0.log6.debug("AdHocDownloader", "performNonPausableDownload");
        boolean retry = true;
        while (retry) {
            Path localSave;
            FileDownloadController controller = this.fileDownloadController;
            if (controller == null) {
                break;
            }
            try {
                // Each attempt gets a fresh DownloadStatus, unlike the pausable path, which reuses
                // one across attempts.
                localSave = controller.download(true, new LocalFileManagerImpl$DownloadStatus(), query, adHocDownloaderCallback, tempFilePtr);
                this.this$0.log6.debug("AdHocDownloader", "< save: %s", localSave);
                handleDownloadResult(bundle, query, adHocDownloaderCallback, downloadKey, localSave);
                retry = false;
                exception = null;
            } catch (HttpException e) {
                this.this$0.log6.debug("AdHocDownloader", "HttpException");
                exception = e;
                retry = shouldRetry(exception);
                if (retry) {
                    controller = this.fileDownloadController;
                    if (controller != null) {
                        // Sync is turned off on the controller before the next attempt.
                        controller.setSyncEnabled(false);
                    }
                } else {
                    exception = new ModelException(this.errorCode, exception.getMessage(), exception);
                }
            } catch (ModelException mex) {
                this.this$0.log6.debug("AdHocDownloader", "ModelException code: %s, path: %s", mex.getCode(), query.getPath());
                exception = mex;
                // An unsupported-file code ends the loop at once without calling shouldRetry, so
                // the download limit is not raised for it.
                if (mex.getCode().equals("err_file_not_supported_by_android")) {
                    this.errorCode = mex.getCode();
                    retry = false;
                } else {
                    retry = shouldRetry(exception);
                }
                if (retry) {
                    controller = this.fileDownloadController;
                    if (controller != null) {
                        controller.setSyncEnabled(false);
                    }
                } else {
                    this.this$0.log6.error("AdHocDownloader", "mCode = %s", this.errorCode);
                    exception = new ModelException(this.errorCode, exception.getMessage(), exception);
                }
            }
        }
        return exception;
    }

    /**
     * Records a finished download and tells the callback. With a non-null localSave it does four
     * things. It queues a SAVE request to the thumbnail cache when the bundle has an itemUid and
     * the path has an extension. It inserts a hash unless the query is preview-only. It writes
     * localPath into the bundle and stores the path in requestExtras under downloadKey. A null
     * localSave skips all four, but onDownloaded still runs unless the bundle is marked cancelled.
     */
    private void handleDownloadResult(Bundle bundle, ItemQueryDto query, AdHocDownloader$AdHocDownloaderCallback<Path> adHocDownloaderCallback, String downloadKey, Path localSave) {
        if (localSave != null) {
            String localSavePath = localSave.getPath();
            String itemUid = bundle.getString("itemUid");
            if (itemUid != null) {
                if (localSavePath != null) {
                    String fileExt = Path.retrieveExtension(localSavePath);
                    if (fileExt != null) {
                        this.this$0.thumbnailCacheManagerProvider.getThumbnailCacheManager().submitValueRequest(new ThumbnailCacheManagerImpl.ValueLoadRequest(itemUid, this.this$0.typeRecognizer.toValueType(fileExt), ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.SAVE, localSavePath, this.this$0.thumbnailListener));
                    }
                }
            } else {
                this.this$0.log6.warning("AdHocDownloader", "onSuccess, itemUid is null");
            }
            if (!query.isOnlyPreview()) {
                this.this$0.hashtableWrapper.insertHash(localSave.getPath());
            }
            bundle.putString("localPath", localSave.getPath());
            // This is the entry the reuse branch of doDownload looks up for later equal requests.
            this.this$0.requestExtras.put(downloadKey, localSave.getPath());
        }
        if (bundle.getBoolean("bundle_request_cancelled", false)) {
            this.this$0.log6.debug("AdHocDownloader", "download get cancelled, path: %s", localSave);
        } else {
            adHocDownloaderCallback.onDownloaded(localSave, bundle);
        }
    }

    /**
     * Works like the non-pausable loop but honours pauses. If already paused at the start, it
     * fails at once with err_conn. Before each attempt, waitIfPaused blocks while paused and ends
     * the loop on cancel. One DownloadStatus is passed to every attempt, and false goes where the
     * other path passes true.
     */
    private Exception performPausableDownload(Bundle bundle, ItemQueryDto query, AdHocDownloader$AdHocDownloaderCallback<Path> adHocDownloaderCallback, String downloadKey, File[] tempFilePtr) {
        Exception exception = null;
        this.this$0.log6.debug("AdHocDownloader", "performPausableDownload");
        if (isPaused()) {
            exception = new ModelException("err_conn", "performPausableDownload: Already paused when started.");
        } else {
            LocalFileManagerImpl$DownloadStatus downloadStatus = new LocalFileManagerImpl$DownloadStatus();
            boolean retry = true;
            // The loop also ends when waitIfPaused answers false, for example after cancel, even
            // while retry is still true.
            while (retry && waitIfPaused()) {
                FileDownloadController controller = this.fileDownloadController;
                if (controller == null) {
                    break;
                }
                try {
                    Path localSave = controller.download(false, downloadStatus, query, adHocDownloaderCallback, tempFilePtr);
                    this.this$0.log6.debug("AdHocDownloader", "< save: %s", localSave);
                    handleDownloadResult(bundle, query, adHocDownloaderCallback, downloadKey, localSave);
                    retry = false;
                    exception = null;
                } catch (HttpException e) {
                    this.this$0.log6.debug("AdHocDownloader", "HttpException");
                    retry = shouldRetryPausable(e);
                    // When cancelled, no ModelException is built. Since an exception is set only
                    // on the pass that ends the loop, a cancel makes the method return null.
                    if (retry || this.cancelled) {
                        controller = this.fileDownloadController;
                        if (controller != null) {
                            controller.setSyncEnabled(false);
                        }
                    } else {
                        exception = new ModelException(this.errorCode, e.getMessage(), e);
                    }
                } catch (ModelException mex) {
                    this.this$0.log6.debug("AdHocDownloader", "ModelException code: %s", mex.getCode());
                    boolean isFileNotFoundError = "err_file_not_found_transcoded".equals(mex.getCode());
                    boolean isNotEnouthSpace = "err_no_space_on_device".equals(mex.getCode());
                    // The wait happens only for errors other than a missing transcoded file or no
                    // space, and only if not already paused. A pause that arrives during it makes
                    // shouldRetryPausable below set the limit to 0 and wait instead of failing.
                    if (!(isNotEnouthSpace || isFileNotFoundError || isPaused())) {
                        // give a pause request up to 10 seconds to arrive before treating the error as final
                        for (int i = 0; ((long) i) < 10; i++) {
                            boolean stillCancelled = this.cancelled;
                            if (stillCancelled) {
                                this.this$0.log6.debug("AdHocDownloader", "Waiting for pause: Canceled, ignoring");
                                break;
                            }
                            try {
                                this.this$0.log6.debug("AdHocDownloader", "Waiting for pause sec %d of %d", Integer.valueOf(i + 1), Long.valueOf(10));
                                Thread.sleep(1000);
                                if (isPaused()) {
                                    this.this$0.log6.debug("AdHocDownloader", "Got paused at sec %d of %d", Integer.valueOf(i + 1), Long.valueOf(10));
                                    break;
                                }
                            } catch (InterruptedException e2) {
                                e2.printStackTrace();
                                break;
                            }
                        }
                    }
                    // A cancel at any point ends the loop without an error, so the method returns
                    // null.
                    if (this.cancelled) {
                        this.this$0.log6.debug("AdHocDownloader", "ModelException handling: Canceled, ignoring");
                        retry = false;
                    } else {
                        // Unsupported-file and no-space codes stop at once with that code. A
                        // missing transcoded file goes on to shouldRetryPausable, which refuses
                        // it.
                        if (!mex.getCode().equals("err_file_not_supported_by_android") && !isNotEnouthSpace) {
                            retry = shouldRetryPausable(mex);
                        } else {
                            this.errorCode = mex.getCode();
                            retry = false;
                        }
                        if (retry) {
                            controller = this.fileDownloadController;
                            if (controller != null) {
                                controller.setSyncEnabled(false);
                            }
                        } else {
                            this.this$0.log6.error("AdHocDownloader", "mCode = %s", this.errorCode);
                            exception = new ModelException(this.errorCode, mex.getMessage(), mex);
                        }
                    }
                }
            }
        }
        return exception;
    }

    /**
     * Paused when the current controller reports paused, or when the downloader holds any pause
     * reason (getPauseReasons non-zero). With no controller, only the pause reasons count.
     */
    private boolean isPaused() {
        FileDownloadController currentFileDownloadController = this.fileDownloadController;
        boolean paused = (currentFileDownloadController != null && currentFileDownloadController.isPaused()) || this.this$0.getPauseReasons() != 0;
        this.this$0.log6.debug("AdHocDownloader", "isAdHocDownloaderOrFileDownloadControllerPaused=%b", Boolean.valueOf(paused));
        return paused;
    }

    /**
     * Answers whether the pausable loop may try again: false when cancelled and true when not
     * paused. When paused, it blocks in waitUntilNotifiedLocal on the controller copied at entry
     * and resets that controller's download limit to 0. It then answers true unless cancel arrived
     * during the wait, and answers false if paused with no controller.
     */
    private boolean waitIfPaused() {
        FileDownloadController currentFileDownloadController = this.fileDownloadController;
        boolean result = false;
        if (this.cancelled) {
            this.this$0.log6.debug("AdHocDownloader", "waitIfPaused: Canceled, ignoring");
            result = false;
        } else if (isPaused()) {
            if (currentFileDownloadController != null) {
                this.this$0.log6.debug("AdHocDownloader", "waitIfPaused(), waiting...");
                currentFileDownloadController.waitUntilNotifiedLocal();
                currentFileDownloadController.setDownloadLimit(0);
                result = this.cancelled ? false : true;
            } else {
                result = false;
            }
        } else {
            result = true;
        }
        this.this$0.log6.debug("AdHocDownloader", "waitIfPaused(): %b", Boolean.valueOf(result));
        return result;
    }

    /**
     * Pausable counterpart of shouldRetry, with three differences. While paused it sets the
     * download limit to 0 instead of count plus one. Besides the memory-card-unmount error it also
     * refuses err_file_not_found_transcoded. Otherwise it defers to waitIfPaused, so a paused
     * download blocks here until resumed and retries unless cancelled.
     */
    private boolean shouldRetryPausable(Exception exception) {
        boolean retry = false;
        this.this$0.log6.debug("AdHocDownloader", "handleException(%s)", exception.getMessage());
        boolean paused = isPaused();
        FileDownloadController controller = this.fileDownloadController;
        if (controller != null) {
            controller.setDownloadLimit(paused ? 0 : controller.getDownloadCount() + 1);
        }
        if (exception instanceof ModelException) {
            this.errorCode = ((ModelException) exception).getCode();
        } else {
            this.errorCode = "err_httpcode";
        }
        if (controller == null || controller.getDownloadCount() >= controller.getPendingCount()) {
            this.this$0.log6.debug("AdHocDownloader", "\ttoo many consecutive attempts failed");
        } else {
            if (exception instanceof ModelException) {
                if (((ModelException) exception).getCode().equals("ERROR_LCL_FM_001")) {
                    if (exception.getMessage().equalsIgnoreCase("Abnormal situation Code ERROR_LCL_FM_001/ Abnormal situation Code null/ MemoryCard unmount in process...")) {
                        this.errorCode = "err_sdcard_unmounted";
                        this.this$0.log6.error("AdHocDownloader", "\tfalse");
                        return retry;
                    }
                }
            }
            if (exception instanceof ModelException) {
                if (((ModelException) exception).getCode().equals("err_file_not_found_transcoded")) {
                    this.this$0.log6.error("AdHocDownloader", "\tfalse (not found)");
                    return retry;
                }
            }
            retry = waitIfPaused();
        }
        return retry;
    }

    /**
     * The controller is fetched from the provider once, here. Nothing in this class sets it again,
     * so once cancel clears it the callable cannot download any more.
     */
    AdHocDownloader$3(AdHocDownloader this$0, RequestsQueue.ModelRequest val$request) {
        this.this$0 = this$0;
        this.val$request = val$request;
        this.fileDownloadController = this$0.fileDownloadControllerProvider.get();
        this.errorCode = "";
        this.stateLock = new Object();
        this.cancelled = false;
    }

    @Override
    public Object call() {
        // Returns the request itself; the outcome reaches callers through the callback and
        // requestDoneListener.
        return doDownload();
    }

    @Override
    public final void cancel() {
        // Set before taking stateLock, so loops that poll cancelled see it without waiting for the
        // lock.
        this.cancelled = true;
        this.this$0.log6.debug("AdHocDownloader", "AdHocDownloadCallable.cancel.called");
        synchronized (this.stateLock) {
            FileDownloadController fileDownloadController = this.fileDownloadController;
            this.this$0.log6.debug("AdHocDownloader", "AdHocDownloadCallable.cancel.called, mFileDownloadController: %s", fileDownloadController);
            if (fileDownloadController != null) {
                // Cancelling and then clearing the field makes the retry loops stop at their next
                // null check, and pause and resume do nothing from then on.
                fileDownloadController.cancelDownload();
                this.fileDownloadController = null;
            }
        }
    }

    @Override
    public final void pause() {
        this.this$0.log6.debug("AdHocDownloader", "AdHocDownloadCallable.pause.called");
        synchronized (this.stateLock) {
            FileDownloadController fileDownloadController = this.fileDownloadController;
            this.this$0.log6.debug("AdHocDownloader", "AdHocDownloadCallable.pause.called, mFileDownloadController: %s", fileDownloadController);
            if (fileDownloadController != null) {
                // Only the controller is told; the pausable loop notices the pause through
                // isPaused.
                fileDownloadController.pauseDownload();
            }
        }
    }

    @Override
    public final void resume() {
        this.this$0.log6.debug("AdHocDownloader", "AdHocDownloadCallable.resume.called");
        synchronized (this.stateLock) {
            FileDownloadController fileDownloadController = this.fileDownloadController;
            this.this$0.log6.debug("AdHocDownloader", "AdHocDownloadCallable.resume.called, mFileDownloadController: %s", fileDownloadController);
            if (fileDownloadController != null) {
                fileDownloadController.resumeDownload();
            }
        }
    }
}
