/*
 * Runs one file download as a file action, using a Bundle of arguments. execute reads the
 * arguments, builds an item query, and checks the storage, free space and size limit. It then puts
 * a queued task on the download queue, which reports back through one anonymous callback that
 * handles progress, success, duplicates, errors, cancellation and the end of the batch. Static
 * lists of waiting listeners, keyed by server path, and of running actions are shared by every
 * instance. Results go to the listeners whose path matches this action's, and each is removed once
 * told. execute must run before any callback event, because the callback uses the arguments,
 * main-thread handler and progress handler it sets.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.analytics.Analytics;
import com.bridato.syncdrive.android.model.application.ThumbnailCacheManagerProvider;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractDownloadCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback$ChunkRef;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.EmptyAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.handlers.ProgressHandler;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.transport.DownloadQueue$DownloadQueuedTask;
import com.bridato.syncdrive.android.model.transport.PauseableTransport;
import com.bridato.syncdrive.android.model.transport.PauseableTransport$Callback;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.model.util.TypeRecognizationUtils;
import com.bridato.syncdrive.android.model.workers.FileDownloadController;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.DownloadStatusActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.NetworkSwitchingDialogs;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WifiDialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers.NotificationHandlerFactory;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Besides acting as a file action, the instance registers itself as the queue's callback in
 * execute, so pause-reason changes and network-switch questions arrive here while its download is
 * queued.
 */
public class DownloadFileAction implements Constants, FileAction, PauseableTransport$Callback {

    /**
     * Read and incremented only inside the synchronized nextId, so each instance built in this
     * process gets its own id, starting from 1.
     */
    private static int idCounter = 1;

    /**
     * Shared by all instances: each entry pairs the server path an action was started for with the
     * listener waiting on it. Success, error, cancel and local-path results remove the entries
     * they notify, so a listener hears at most one of those outcomes.
     */
    static ArrayList<DownloadFileAction.Listener> listeners = new ArrayList<DownloadFileAction.Listener>();

    /**
     * Shared by all instances: execute adds the action, and success or completeDownload removes
     * just this one. An error or cancel in any action clears the whole list.
     */
    static ArrayList<DownloadFileAction> runningActions = new ArrayList<DownloadFileAction>();

    /**
     * Stays null until execute runs, so isFirst and isSingleItemBatch return false before then. On
     * success the callback writes "localPath" into it, so listeners can read the result through
     * getArguments.
     */
    protected Bundle arguments;

    final Converter converter;

    final TypeRecognizationUtils typeUtils;

    final Context context;

    final DataStorage dataStorage;

    final DownloadQueue downloadQueue;

    final FileDownloadController downloadController;

    final DownloadDescriptionItemHolder descriptionHolder;

    private final ApiConfigManager apiConfigManager;

    protected final ThumbnailCacheManagerProvider thumbnailProvider;

    private final LocalDescriptionHelper descriptionHelper;

    final Log log;

    final Analytics analytics;

    private final NetworkSwitchingDialogs dialogs;

    /**
     * Taken from the first entry of the bundle's description container, or null when there is
     * none. Every callback path that updates item state checks for null first.
     */
    DescriptionItem descriptionItem;

    /**
     * Built once in the constructor and handed to every queued task this action creates, so its
     * throttling state and cancelled flag persist across re-executions.
     */
    final AbstractDownloadCallback<Path> downloadCallback;

    /**
     * Created by the notification factory at each execute and possibly swapped via
     * setProgressHandlerReference. Callback methods dereference it without a null check, so they
     * depend on execute having run first.
     */
    ProgressHandler progressHandler = null;

    final ToastFactory toastFactory;

    private final NotificationHandlerFactory notificationFactory;

    final DownloadStatusActivityUtils statusUtils;

    /**
     * Taken from "retry_file". When set, the item is not added to the holder again and the queued
     * task is flagged as a duplicate.
     */
    private boolean retry = false;

    private ItemQueryDto queryDto;

    private FileDetailQueryParameters queryParameters;

    /**
     * Title with an extension derived from the item type appended; single-file progress shows it
     * as the status text.
     */
    String fileTitle = null;

    /**
     * Last status line shown. onPauseReasonChange falls back to it when a pause reason has no
     * message of its own.
     */
    String lastProgressText = null;

    private final int id;

    private Dialog dialog;

    /**
     * Passed unchanged to every queued task built by execute.
     */
    private final long requestId;

    /**
     * String form of the query path, set in execute; listener entries are matched against it by
     * string equality.
     */
    String serverPath = null;

    /**
     * Static, so only the first execute in the whole process copies "size" into "orginal_size";
     * later actions never write that key.
     */
    private static boolean originalSizeSaved = false;

    /**
     * Bound to the main looper in execute. Toasts, progress titles and listener notifications from
     * worker threads are posted through it.
     */
    Handler handler;

    /**
     * The anonymous callback is created here and reads analytics, handler and other fields only
     * when its methods run later, so assigning analytics after it is harmless. Instance field
     * initializers such as responseListener run before this body, so the callback can reference
     * them.
     */
    private DownloadFileAction(Log log, Converter converter, TypeRecognizationUtils typeUtils,
            DownloadDescriptionItemHolder descriptionHolder,
            ApiConfigManager apiConfigManager, DownloadQueue downloadQueue, DataStorage dataStorage,
            FileDownloadController downloadController,
            ThumbnailCacheManagerProvider thumbnailProvider,
            LocalDescriptionHelper descriptionHelper, NetworkSwitchingDialogs dialogs,
            ToastFactory toastFactory, NotificationHandlerFactory notificationFactory,
            DownloadStatusActivityUtils statusUtils, Context context, Dialog dialog, long requestId,
            Analytics analytics) {
        this.log = log;
        this.log.debug("gui.dialogs.fileactions.DownloadFileAction", "DownloadFileAction[0x%h]",
                this);
        this.converter = converter;
        this.typeUtils = typeUtils;
        this.descriptionHolder = descriptionHolder;
        this.apiConfigManager = apiConfigManager;
        this.downloadQueue = downloadQueue;
        this.dataStorage = dataStorage;
        this.downloadController = downloadController;
        this.thumbnailProvider = thumbnailProvider;
        this.descriptionHelper = descriptionHelper;
        this.dialogs = dialogs;
        this.toastFactory = toastFactory;
        this.notificationFactory = notificationFactory;
        this.statusUtils = statusUtils;
        this.context = context;
        // Callback for the queued download. It shares this action's fields and also updates the
        // holder, the queue, the storage lock and the static listener lists.
        this.downloadCallback = new AbstractDownloadCallback<Path>(this.log) {

            // onProgressChange clamps to this value, so 2048 of 2048 bytes shows 99 rather than
            // 100. Full progress appears only through onFinished's updateProgress(100, ...).
            private final int maxProgress = 99;

            // Starts at -1 so the first computed percentage, never negative for valid sizes,
            // always counts as a change.
            private int lastProgress = -1;

            // Starting at zero makes the one-second time check pass on the first progress call.
            private long lastUpdateTime = 0;

            @Override
            public void onSuccess(Path path) {
                log.debug("gui.dialogs.fileactions.DownloadFileAction.callback", "> onSuccess()");

                // Written before the listeners are told, so an onActionAccepted handler can
                // already read the local path from the action's arguments.
                arguments.putString("localPath", path.getPath());

                // Only listeners whose server path matches are told. The action then leaves the
                // running list, but other running actions stay.
                signalActionPerformed();

                synchronized (runningActions) {
                    runningActions.remove(DownloadFileAction.this);
                }

                if (descriptionItem != null) {
                    descriptionItem.setDownloaded();
                }

                // The local file path serves as the content token, so its extension picks the
                // thumbnail type. cleanUp then releases the download storage lock.
                saveThumbnail(path.getPath());
                cleanUp();
                log.debug("gui.dialogs.fileactions.DownloadFileAction.callback", "< onSuccess()");
            }

            @Override
            public boolean onError(Exception e) {
                log.debug("gui.dialogs.fileactions.DownloadFileAction.callback", "> onError(%s)",
                        e);

                // Only ModelException codes are inspected. Any other exception leaves both flags
                // false and is handled as a plain single-item failure.
                final boolean noSpaceError;
                if ((e instanceof ModelException) && ("err_no_space_on_device".equals(
                        ((ModelException) e).getCode()))) {
                    noSpaceError = true;
                } else {
                    noSpaceError = false;
                }

                final boolean unspecifiedError;
                if ((e instanceof ModelException) && ("err_file_could_not_be_downloaded".equals(
                        ((ModelException) e).getCode()))) {
                    unspecifiedError = true;
                } else {
                    unspecifiedError = false;
                }

                // Out-of-space and generic could-not-download errors count as affecting the whole
                // batch; any other code fails only this item.
                final boolean errorForMultipleDownloads = unspecifiedError || noSpaceError;

                // Calls the base cancel directly and skips the override below. That override would
                // notify listeners, clear the running list and unlock storage, and this method
                // does all of that itself further down.
                if (errorForMultipleDownloads) {
                    super.cancel();
                }

                // For a batch-wide error the holder is marked skipped and the item cancelled;
                // otherwise only this item is marked failed.
                if (descriptionItem != null) {
                    if (errorForMultipleDownloads) {
                        descriptionHolder.setSkipped(true);
                        descriptionHolder.cancelItem(descriptionItem);
                    } else {
                        descriptionItem.setFailed();
                    }
                }

                log.debug("gui.dialogs.fileactions.DownloadFileAction.callback", "onError after2");

                // The progress title is set only for a one-item holder or an out-of-space error.
                // For example, err_filenotfound in a three-item batch changes no title and sends
                // no empty action; it only marks the item failed.
                if (descriptionHolder.getItems().size() == 1 || noSpaceError) {
                    log.debug("gui.dialogs.fileactions.DownloadFileAction",
                            "triggerDownloadFailActivity(): e.code = %s",
                            (e instanceof ModelException) ? ((ModelException) e).getCode() : null);

                    if (statusUtils.isStatusVisible()) {
                        statusUtils.hideStatus();
                    }

                    // The codes are tested in order: unsupported type, no space, not found,
                    // transcoded not found, then the rest. The first match decides the title.
                    if ((e instanceof ModelException) && "err_file_not_supported_by_android"
                            .equals(((ModelException) e).getCode())) {
                        progressHandler.setTitle("err_file_not_supported_by_android");
                    } else if ((e instanceof ModelException) && "err_no_space_on_device"
                            .equals(((ModelException) e).getCode())) {
                        progressHandler.setTitle("err_no_space_on_device");
                    } else {

                        final boolean isFileNotFound;
                        if (e instanceof ModelException) {
                            final String code = ((ModelException) e).getCode();
                            // A plain HTTP 404 code and "err_filenotfound" are treated alike. Both
                            // set the not-found title and send an EmptyAction rejection through
                            // notifyEmptyAction.
                            isFileNotFound = String.valueOf(HttpURLConnection.HTTP_NOT_FOUND).equals(code) || "err_filenotfound"
                                    .equals(code);
                        } else {
                            isFileNotFound = false;
                        }

                        // notifyEmptyAction rejects through every registered listener, not just
                        // matching ones. For example, a 404 error triggers it along with the
                        // not-found title.
                        if (isFileNotFound) {
                            progressHandler.setTitle("err_filenotfound");
                            notifyEmptyAction();
                        } else {
                            final boolean isFileNotFoundTranscoded;
                            if (e instanceof ModelException) {
                                isFileNotFoundTranscoded = "err_file_not_found_transcoded"
                                        .equals(((ModelException) e).getCode());
                            } else {
                                isFileNotFoundTranscoded = false;
                            }

                            if (isFileNotFoundTranscoded) {
                                log.debug("gui.dialogs.fileactions.DownloadFileAction", "isFileNotFoundTranscoded true");
                                progressHandler.setTitle("err_file_not_found_transcoded");
                                notifyEmptyAction();
                            } else {
                                final boolean isSdcrardUnmounted;
                                if (e instanceof ModelException) {
                                    isSdcrardUnmounted = "err_sdcard_unmounted"
                                            .equals(((ModelException) e).getCode());
                                } else {
                                    isSdcrardUnmounted = false;
                                }

                                final boolean isShareNotFound;
                                if (e instanceof ModelException) {
                                    isShareNotFound = "err_share_not_found"
                                            .equals(((ModelException) e).getCode());
                                } else {
                                    isShareNotFound = false;
                                }

                                // An unmounted card or a missing share gets no title here; any
                                // other code falls back to the generic could-not-download title.
                                if (!isSdcrardUnmounted && !isShareNotFound) {
                                    progressHandler.setTitle("err_file_could_not_be_downloaded");
                                }
                            }
                        }
                    }
                }

                log.debug("gui.dialogs.fileactions.DownloadFileAction", "> signalActionError()");

                // The size is read again on every pass because matching entries are removed inside
                // the loop. Entries with a null path or a different path are left in place.
                for (int i = 0; i < listeners.size(); ++i) {
                    final DownloadFileAction.Listener listener = listeners.get(i);
                    if (listener != null) {
                        if ((listener.serverPath != null) && listener.serverPath
                                .equals(serverPath)) {
                            listener.fileActionListener.onActionRejected(DownloadFileAction.this);

                            synchronized (listeners) {
                                if (listeners.remove(listener)) {
                                    // Stepping back one index keeps the entry that slid into slot
                                    // i from being skipped. For example, with [A, B] both
                                    // matching, A is removed at i=0, i becomes -1 then 0, and B is
                                    // handled next.
                                    --i;
                                } else {
                                    log.debug("gui.dialogs.fileactions.DownloadFileAction",
                                            "can't remove listener: %s", listener);
                                }
                            }
                        }
                    }
                }

                // Clears every running action, including those of other instances, not just this
                // one.
                synchronized (runningActions) {
                    runningActions.clear();
                }

                log.debug("gui.dialogs.fileactions.DownloadFileAction", "< signalActionError()");
                cleanUp();
                // The failure is recorded on the shared holder, which execute resets to false at
                // the start of the next action.
                descriptionHolder.setFailed(true);
                log.debug("gui.dialogs.fileactions.DownloadFileAction.callback", "< onError()");
                return false;
            }

            // Not part of the download callback: a duplicate is marked skipped by whoever finds it.
            public void onDuplicate(String contentToken) {
                log.debug("gui.dialogs.fileactions.DownloadFileAction.callback", "onDuplicate()");

                // Only the item is marked skipped here. For a lone item in a single-item queue,
                // the queue is also paused with reason 8, which showCancelMessage's resumeFor(8)
                // lifts and onPauseReasonChange answers by finishing the progress handler.
                if (descriptionItem != null) {
                    descriptionItem.setState(DescriptionItem.DescriptionItemState.SKIPPED);
                    if (downloadQueue.isSingleItemQueue() && isSingleItemBatch()) {
                        downloadQueue.pauseFor(8);
                    }
                }

                if (contentToken != null) {
                    saveThumbnail(contentToken);
                }
            }

            @Override
            public void onStarted() {
                super.onStarted();
                log.debug("gui.dialogs.fileactions.DownloadFileAction.callback",
                        "onNotDuplicate()");
                // Covers the case execute leaves out: a lone first item in a single-item queue
                // gets its start toast only once the transfer actually begins.
                if (downloadQueue.isSingleItemQueue() && isSingleItemBatch() && isFirst()) {
                    showStartMessage();
                }
            }

            // Keys the thumbnail by the item's uid, or by the "itemUid" argument when there is no
            // item. When neither gives an id, only a warning is logged and nothing is saved.
            private void saveThumbnail(String contentToken) {
                String id = null;
                if (descriptionItem != null) {
                    id = descriptionItem.getItemUid();
                } else {
                    id = arguments.getString("itemUid");
                }
                if (id != null) {
                    if (contentToken != null) {
                        String extension = Path.retrieveExtension(contentToken);
                        // A token without a recognisable extension has no value type, so no
                        // request is made. Otherwise a SAVE request goes to the thumbnail cache,
                        // whose replies only reach the logging responseListener.
                        if (extension != null) {
                            final ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType valueType = typeUtils
                                    .toValueType(extension);

                            final ThumbnailCacheManagerImpl.ValueLoadRequest loadRequest =
                                    new ThumbnailCacheManagerImpl.ValueLoadRequest(
                                            id, valueType,
                                            ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.SAVE,
                                            contentToken, responseListener);
                            thumbnailProvider.getThumbnailCacheManager().submitValueRequest(loadRequest);
                        }
                    }
                } else {
                    log.warning("gui.dialogs.fileactions.DownloadFileAction.callback",
                            "onSuccess, contentToken is null");
                }
            }

            // Synchronized together with the isCancelled check, so concurrent or repeated cancels
            // run the teardown once; later calls do nothing.
            @Override
            public synchronized void cancel() {
                log.debug("gui.dialogs.fileactions.DownloadFileAction.callback", "> cancel()");
                if (!isCancelled()) {
                    super.cancel();
                    // The progress handler is told onStarted on cancel. It is null-checked because
                    // cancel can be reached before execute has created one.
                    if (progressHandler != null) {
                        progressHandler.onStarted();
                    }
                    cleanUp();

                    // A known item is cancelled through the holder. Without one, the queued task
                    // is cancelled by the "path" argument, and nothing happens when that is
                    // absent.
                    if (descriptionItem != null) {
                        descriptionHolder.setSkipped(true);
                        descriptionHolder.cancelItem(descriptionItem);
                    } else if (arguments != null) {
                        final String path = arguments.getString("path");
                        if (path != null) {
                            downloadQueue.cancelTask(path);
                        }
                    }

                    log.debug("gui.dialogs.fileactions.DownloadFileAction", "> signalActionError()");

                    // Matching listeners are rejected and removed as in onError, and the whole
                    // running list is cleared. Unlike onError, the holder is not marked failed.
                    for (int i = 0; i < listeners.size(); ++i) {
                        final Listener listener = listeners.get(i);
                        if (listener != null) {
                            if ((listener.serverPath != null) && listener.serverPath
                                    .equals(serverPath)) {
                                listener.fileActionListener.onActionRejected(DownloadFileAction.this);

                                synchronized (listeners) {
                                    if (listeners.remove(listener)) {
                                        --i;
                                    } else {
                                        log.debug("gui.dialogs.fileactions.DownloadFileAction",
                                                "can't remove listener: %s", listener);
                                    }
                                }
                            }
                        }
                    }

                    synchronized (runningActions) {
                        runningActions.clear();
                    }

                    log.debug("gui.dialogs.fileactions.DownloadFileAction", "< signalActionError()");
                    log.debug("gui.dialogs.fileactions.DownloadFileAction.callback", "< cancel()");
                }
            }

            // Builds the end-of-batch summary, records restore analytics, updates the notification
            // and status, and tells the holder the batch is done.
            @SuppressLint("StringFormatMatches")
            @Override
            public void onFinished(boolean singleFile, long size, int totalFileCount) {
                log.debug("gui.dialogs.fileactions.DownloadFileAction.callback",
                        "onFinished[0x%h](singleFile=%b, size=%d, fileCount=%d)", this, false,
                        size, totalFileCount);

                // Starts from the total and subtracts one for each holder item that is neither
                // downloaded nor skipped. For example, a total of 3 with items DOWNLOADED, FAILED
                // and SKIPPED gives 2.
                int downloadedFileCount = totalFileCount;
                for (final DescriptionItem item : descriptionHolder.getItems()) {
                    final DescriptionItem.DescriptionItemState state = item.getState();
                    if (state != DescriptionItem.DescriptionItemState.DOWNLOADED
                            && state != DescriptionItem.DescriptionItemState.SKIPPED) {
                        --downloadedFileCount;
                    }
                }

                final String totalFiles = String.valueOf(totalFileCount);

                final String format = context.getResources().getString(
                        descriptionHolder.isRestoring() ? R.string.txtSuccessfullyRestored :
                                R.string.txtSuccessfullyDownloaded);

                // The format takes the downloaded count, the total as text and the formatted byte
                // size, in that order.
                final String message =
                        String.format(format, downloadedFileCount, totalFiles,
                                converter.formatSize(size));

                // For example, restoring 5 files with 4 downloaded records "failed" with
                // failedFiles "1"; 5 of 5 records "succeeded".
                if (descriptionHolder.isRestoring()) {
                    final HashMap<String, String> map = new HashMap<String, String>();
                    if (downloadedFileCount != totalFileCount) {
                        map.put("restoreresult", "failed");
                        map.put("failedFiles", String.valueOf(totalFileCount - downloadedFileCount));
                    } else {
                        map.put("restoreresult", "succeeded");
                    }
                    analytics.completeRestore(map);
                }

                // A single-file batch that was skipped or failed marks its item FAILED. Otherwise
                // the progress handler gets an empty path. A multi-file batch shows the summary as
                // a warning unless it was skipped.
                if (totalFileCount == 1) {
                    final Path downloadPath = new Path("");
                    if (descriptionHolder.isSkipped() || descriptionHolder.isFailed()) {
                        if (descriptionItem != null) {
                            descriptionItem.setState(DescriptionItem.DescriptionItemState.FAILED);
                        }
                    } else {
                        progressHandler.onPathChanged(downloadPath);
                    }
                } else if (!descriptionHolder.isSkipped()) {
                    progressHandler.onWarning(message);
                }

                // The status reaches 100 only when nothing was cancelled or skipped. The
                // completion toast waits until the queue has no further tasks.
                if (!isCancelled() && !descriptionHolder.isSkipped()) {
                    log.debug("gui.dialogs.fileactions.DownloadFileAction.callback",
                            "onFinished: not cancelled - update progress");
                    statusUtils.updateProgress(100, message, "");

                    if (downloadQueue.isQueueEmpty()) {
                        // The restore flag is captured before posting, so the toast reflects the
                        // holder's mode at finish time: the restore text when restoring, the
                        // download text otherwise.
                        final boolean success = descriptionHolder.isRestoring();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                final String file = context.getString(R.string.file);
                                final int messageRes = success ? R.string.toast_restore_completed
                                        : R.string.toast_download_completed;
                                final String msg = context.getString(messageRes, file);
                                toastFactory.makeToastFromText(msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }

                // These two calls run on every finish, including cancelled or skipped batches, so
                // the in-progress state and the holder are always reset.
                statusUtils.setInProgress(false);

                descriptionHolder.onDownloadFinished();
            }

            // Releases the download storage lock. It runs on success, on error and on the first
            // cancel.
            private void cleanUp() {
                log.debug("gui.dialogs.fileactions.DownloadFileAction.callback", "cleanUp[0x%h]",
                        this);
                dataStorage.unlockDownloadStorage();
            }

            // Byte-level progress: it ignores 0 of 0 and reports err_io when the total is zero or
            // negative but bytes were counted. For example, 512 of 2048 gives 25 percent.
            @Override
            public void onProgressChange(RemoteFileManager.Status status) {
                final long currently = status.getBytesTransferred();
                final long avaliable = status.getTotalBytes();
                log.verbose("gui.dialogs.fileactions.DownloadFileAction.callback",
                        "onProgressChange(currently=%d, avaliable=%d)", currently, avaliable);
                // A call with both counts zero is ignored entirely and also does not move the
                // throttle clock.
                if (currently != 0 || avaliable != 0) {
                    if (avaliable > 0) {
                        int percent = (int) ((currently * 100) / avaliable);
                        final boolean shouldUpdate = percent != lastProgress;
                        final boolean updateNow = shouldUpdateProgress(shouldUpdate);
                        if (updateNow) {
                            // The clamp applies after the throttle decision, so lastProgress
                            // stores 99 rather than 100 when a transfer is complete.
                            if (percent > maxProgress) {
                                percent = maxProgress;
                            }
                            if (!downloadCallback.isCancelled()) {
                                progressHandler.setProgress(percent);

                                if (currently > 0) {
                                    final String bitRate = statusUtils.getBitRate();
                                    statusUtils.updateTransferredBytes(currently, avaliable, bitRate);
                                }
                            }
                            lastProgress = percent;
                        }
                    } else {
                        onError(new ModelException("err_io"));
                    }
                }

            }

            // Per-file and whole-batch progress. numerator is the zero-based index of the current
            // file and denominator the file count, where 1 means a single file.
            @Override
            public void onProgress(long currently, long available, long currentAll,
                    long availableAll, int numerator, int denominator) {
                // The same guards as onProgressChange apply: 0 of 0 does nothing, and a
                // non-positive total with counted bytes is reported as err_io.
                if (currently != 0 || available != 0) {
                    if (available > 0) {
                        int percent = (int) ((currently * 100) / available);
                        final boolean shouldUpdate = percent != lastProgress;
                        final boolean updateNow = shouldUpdateProgress(shouldUpdate);
                        if (updateNow) {
                            log.debug("gui.dialogs.fileactions.DownloadFileAction.callback",
                                    "onProgressChange(): shouldUpdate==true, beg");

                            if (descriptionItem != null) {
                                descriptionItem.setProgress(percent);
                            }

                            final Resources resources = context.getResources();
                            final long transferred;
                            // For a batch, both transferred and the local available switch to
                            // whole-batch totals. For example, file index 0 of 3 with 1 MB of 4 MB
                            // overall shows "1" of "3" and 25 percent.
                            if (denominator == 1) {
                                // single file
                                transferred = currently;
                            } else {
                                transferred = currentAll;
                                available = availableAll;
                            }

                            final String bitRate = statusUtils.getBitRate();
                            // The status line is refreshed only once bytes have moved. A
                            // denominator of 0 or less falls into neither branch here.
                            if (currently > 0) {
                                if (denominator == 1) {
                                    // single file
                                    statusUtils.updateTransferredBytes(transferred, available, bitRate);
                                } else if (denominator > 1) {
                                    final int percentAll =
                                            (int) ((currentAll * 100) / availableAll);
                                    final String downloadFormat;
                                    if (descriptionHolder.isRestoring()) {
                                        downloadFormat = resources
                                                .getString(
                                                        R.string.txtMultipleFilesRestoringProgress);
                                    } else {
                                        downloadFormat = resources
                                                .getString(R.string.txtMultipleFilesProgress);
                                    }
                                    final String status = String.format(downloadFormat,
                                            String.valueOf(numerator + 1),
                                            String.valueOf(denominator),
                                            converter.formatSize(transferred).toString(), converter
                                                    .formatSize(availableAll));
                                    statusUtils.updateProgress(percentAll, status, bitRate);
                                }
                            }

                            // While the queue has any pause reason, or the download is cancelled,
                            // the notification is left alone. This keeps the pause message from
                            // being overwritten by progress text.
                            if (!downloadCallback.isCancelled() && downloadQueue
                                    .getPauseReasons() == 0) {

                                if (denominator == 1) {
                                    // single file

                                    lastProgressText = fileTitle;
                                    statusUtils.updateTransferredBytes(transferred, available, bitRate);
                                    progressHandler.onResult(percent, lastProgressText, bitRate);
                                } else {

                                    final int percentAll =
                                            (int) ((currentAll * 100) / availableAll);
                                    final String downloadFormat;
                                    if (descriptionHolder.isRestoring()) {
                                        downloadFormat = resources
                                                .getString(
                                                        R.string.txtMultipleFilesRestoringProgress);
                                    } else {
                                        downloadFormat = resources
                                                .getString(R.string.txtMultipleFilesProgress);
                                    }
                                    lastProgressText = String.format(downloadFormat,
                                            String.valueOf(numerator + 1),
                                            String.valueOf(denominator),
                                            converter.formatSize(transferred).toString(), converter
                                                    .formatSize(availableAll));
                                    statusUtils.updateProgress(percentAll, lastProgressText, bitRate);
                                    progressHandler.onResult(percentAll, lastProgressText, bitRate);
                                }
                            }
                            // The per-file percentage is stored even in batch mode, so throttling
                            // follows the current file, not the batch total.
                            lastProgress = percent;
                            log.debug("gui.dialogs.fileactions.DownloadFileAction.callback",
                                    "onProgressChange(): shouldUpdate==true, end");
                        }
                        // Runs on every call with a positive total, including throttled calls.
                        downloadController.setDownloadLimit(0);
                    } else {
                        onError(new ModelException("err_io"));
                    }
                }
            }

            // Shared by both progress methods through lastProgress and lastUpdateTime.
            private boolean shouldUpdateProgress(final boolean shouldUpdate) {

                boolean result = false;
                final long currentTime = System.currentTimeMillis();
                final long timeSinceUpdate = currentTime - lastUpdateTime;

                // Passes on a percentage change or once 1000 ms have gone by. For example, an
                // unchanged percent 400 ms after the last update is dropped, but 1200 ms after it
                // is passed through.
                if (shouldUpdate || (timeSinceUpdate >= 1000)) {
                    lastUpdateTime = currentTime;
                    log.debug("gui.dialogs.fileactions.DownloadFileAction.callback",
                            "shouldUpdateProgress: Progress needs to be updated: forceUpdate=%b",
                            shouldUpdate);
                    result = true;
                }

                return result;
            }

            // Chunk steps and aborted HTTP requests are only logged; they change no state.
            @Override
            public void onChunkStep(TransportCallback$ChunkRef ref) {
                log.debug("gui.dialogs.fileactions.DownloadFileAction.callback", "onChunkStep()");
            }

            @Override
            public void onHttpRequestAbort() {
                log.debug("gui.dialogs.fileactions.DownloadFileAction.callback",
                        "onHttpRequestAbort()");
            }
        };
        // Taken from the synchronized static counter, so ids stay distinct across threads.
        id = nextId();
        this.dialog = null;

        this.requestId = requestId;
        this.analytics = analytics;
    }

    /**
     * Public entry point; it delegates with a null dialog.
     */
    @SuppressLint("StringFormatMatches")
    public DownloadFileAction(Log log, Converter converter, TypeRecognizationUtils typeUtils,
            DownloadDescriptionItemHolder descriptionHolder,
            ApiConfigManager apiConfigManager, DownloadQueue downloadManager,
            DataStorage dataStorage,
            FileDownloadController downloadController,
            ThumbnailCacheManagerProvider thumbnailProvider,
            LocalDescriptionHelper descriptionHelper, NetworkSwitchingDialogs dialogs,
            ToastFactory toastFactory, NotificationHandlerFactory notificationFactory,
            DownloadStatusActivityUtils statusUtils, Context context, long requestId,
            Analytics analytics) {
        this(log, converter, typeUtils, descriptionHolder, apiConfigManager, downloadManager,
                dataStorage, downloadController, thumbnailProvider, descriptionHelper, dialogs,
                toastFactory, notificationFactory, statusUtils, context, null, requestId,
                analytics);
    }

    /**
     * Returns false only when a precondition fails: the storage is not connected, the space is
     * short or the file is too large. In each case the error title is shown and matching listeners
     * are rejected. The local-path mode and queued downloads return true, and their outcome
     * arrives later.
     */
    @Override
    public final boolean execute(Bundle arguments, FileActionListener actionListener) {
        log.debug("gui.dialogs.fileactions.DownloadFileAction", "> perform[0x%h]", this);

        // Stored first, because isFirst, isSingleItemBatch and the callback all read these
        // arguments.
        this.arguments = arguments;
        handler = new Handler(Looper.getMainLooper());

        // Clears the shared failure flag that an earlier action's error may have left set.
        descriptionHolder.setFailed(false);

        DescriptionContainer container =
                (DescriptionContainer) arguments.getSerializable("description_container");
        descriptionItem = null;
        // A non-null container must hold at least one result; get(0) on an empty list throws.
        if (container != null) {
            descriptionItem = (DescriptionItem) container.getResultList().get(0);
        }

        // Read before the item is added to the holder, because a retry must not add the item a
        // second time.
        retry = arguments.getBoolean("retry_file", false);

        if (!originalSizeSaved) {
            originalSizeSaved = true;
            this.arguments.putLong("orginal_size", arguments.getLong("size"));
        }

        if (actionListener == null) {
            log.warning("gui.dialogs.fileactions.DownloadFileAction", "\tactionListener == null");
        } else {
            log.debug("gui.dialogs.fileactions.DownloadFileAction", "\tactionListener == [0x%h]",
                    actionListener);
        }

        final Dialog dialog = this.dialog;

        // Replaces any handler set through setProgressHandlerReference, so every run gets a fresh
        // one from the factory.
        progressHandler = notificationFactory.createProgressHandler(this);

        // Only the first item of a batch, with nothing queued yet, resets the status to zero
        // progress on the main thread.
        if (isFirst() && downloadQueue.isQueueEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    statusUtils.updateProgress(0, "", "");
                }
            });
        }

        queryDto = new ItemQueryDto();
        queryDto.setTypeOfItem(this.arguments.getString("item_type"));
        queryDto.setOnlyPreview(false);
        final String path = this.arguments.getString("path");
        queryDto.setMimeType("");
        queryDto.setPath(new Path(path));
        queryDto.setFileName(this.arguments.getString("name"));

        queryDto.setSize(this.arguments.getLong("size"));
        queryDto.setContentToken(this.arguments.getString("content_token"));

        // "item_type" must be present, since getTypeOfItem() is searched with contains here. Song
        // items also send their transcoded path.
        if (queryDto.getTypeOfItem().contains("SONG")) {
            queryDto.setTranscodedPath(this.arguments.getString("path_transcoded"));
        }

        // Pictures ask for an image size. When "expected_image_width" or "expected_image_height"
        // is absent, the default display's pixel size is used in its place.
        if (queryDto.getTypeOfItem().contains("PICTURE")) {
            final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            queryDto.setScreenWidth(this.arguments.getInt("expected_image_width", display.getWidth()));
            queryDto.setScreenHeight(this.arguments.getInt("expected_image_height", display.getHeight()));
        }
        if (queryDto.getTypeOfItem().contains("ALBUMS")) {
            queryDto.setOnlyPreview(false);
        }

        queryDto.setShareUid(this.arguments.getString("share_uid"));

        queryDto.setServer(this.arguments.getString("server"));

        // Computed before listener registration, because the listener entry and every later match
        // use this string.
        serverPath = queryDto.getPath().toString();
        log.debug("gui.dialogs.fileactions.DownloadFileAction", "mServerPath = %s", serverPath);

        // Registered before any check, so even a failure reported later reaches this listener by
        // path. A null listener registers nothing.
        if (actionListener != null) {
            synchronized (listeners) {
                listeners.add(new DownloadFileAction.Listener(serverPath, actionListener));
            }
        }

        // Added before the mode and precondition checks, so a failing run still enters the list;
        // signalError then clears it.
        synchronized (runningActions) {
            runningActions.add(this);
        }

        // In mode 2 no download is queued. The local path is resolved in place, and the outcome is
        // posted to the main thread: rejection without "localPath", acceptance with it.
        if (this.arguments.getInt("MODE") == 2) {
            descriptionHelper.resolveLocalPath(context, this.arguments);
            // A rejection here goes only to the listener passed in; other entries registered under
            // the same path are left waiting.
            if (!this.arguments.containsKey("localPath")) {
                if (actionListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            actionListener.onActionRejected(DownloadFileAction.this);
                        }
                    });
                }
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        log.debug("gui.dialogs.fileactions.DownloadFileAction",
                                "signalActionPerformed()");

                        for (int i = 0; i < listeners.size(); ++i) {
                            final DownloadFileAction.Listener listener = listeners.get(i);
                            if (listener != null) {
                                if ((listener.serverPath != null) && listener.serverPath
                                        .equals(serverPath)) {
                                    listener.fileActionListener
                                            .onActionAccepted(DownloadFileAction.this);

                                    synchronized (listeners) {
                                        if (listeners.remove(listener)) {
                                            --i;
                                        } else {
                                            log.debug("gui.dialogs.fileactions.DownloadFileAction",
                                                    "can't remove listener: %s", listener);
                                        }
                                    }
                                }
                            }
                        }

                        synchronized (runningActions) {
                            runningActions.remove(DownloadFileAction.this);
                        }
                    }
                });
            }
            log.debug("gui.dialogs.fileactions.DownloadFileAction", "< perform()");
            return true;
        }

        // Only the first action of a batch checks that the download storage is connected; later
        // ones assume the first check holds.
        if (isFirst() && !dataStorage
                .isDownloadStorageConnected("gui.dialogs.fileactions.DownloadFileAction")) {
            log.debug("gui.dialogs.fileactions.DownloadFileAction",
                    "isDownloadsStorageConnected(): false");
            showError("err_card_not_inserted");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    signalError();
                }
            });
            return false;
        }

        // Space checking is on unless disabled; wifi-only queuing is off unless requested.
        boolean checkSpace = this.arguments.getBoolean("checkSpace", true);
        boolean wifiOnly = this.arguments.getBoolean("wifiOnly", false);

        log.debug("gui.dialogs.fileactions.DownloadFileAction", "> checkPreconditions(%b, %b)",
                checkSpace, wifiOnly);

        boolean isAvailable = true;
        final boolean isFirstInBatch = isFirst();
        if (isFirstInBatch) {
            if (checkSpace) {
                final long fileSize;
                // "overall_size" is preferred over "size". A size of zero or less skips the check,
                // and isAvailable stays true.
                if (arguments.containsKey("overall_size")) {
                    fileSize = arguments.getLong("overall_size");
                } else {
                    fileSize = arguments.getLong("size");
                }
                if (fileSize > 0) {
                    // Adds the holder's pending bytes. For example, an overall size of 300 with
                    // 200 pending asks hasEnoughSpace for 500.
                    final long requiredMbs = fileSize + descriptionHolder.getPendingSize();
                    isAvailable = downloadController.hasEnoughSpace(requiredMbs);
                }
            }
        }

        log.debug("gui.dialogs.fileactions.DownloadFileAction",
                "isAvailable = %b, isFirstInBatch = %b", isAvailable, isFirstInBatch);

        if (!isAvailable) {
            showError("err_no_space_on_device");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    signalError();
                }
            });
            log.debug("gui.dialogs.fileactions.DownloadFileAction", "< checkPreconditions()");
            return false;
        }

        queryParameters = new FileDetailQueryParameters();

        final List<Path> branches = new ArrayList<Path>();
        branches.add(new Path("path=%2F" + converter.encodeUrl(this.arguments.getString("name"))));
        queryParameters.setListOfBranches(branches);
        // When the controller rejects the declared size, the file-too-large error goes through the
        // same show-and-signal path as the other checks.
        if (!downloadController.hasRemoteFile(this.arguments.getLong("size"))) {
            showError("err_file_too_large");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    signalError();
                }
            });
            log.debug("gui.dialogs.fileactions.DownloadFileAction", "< checkPreconditions()");
            return false;
        }

        log.debug("gui.dialogs.fileactions.DownloadFileAction", "> startProperDownload(%b)",
                wifiOnly);

        // Builds the title first, so the progress handler and lastProgressText start with it.
        final String title = arguments.getString("title");
        final ApiConfigManager apiConfigManager = this.apiConfigManager;
        final String type = arguments.getString("item_type");
        fileTitle = ApiConfigManager.appendExtension(title, type);

        lastProgressText = fileTitle;
        // Only the first action passes the title; later actions of a batch pass null for the
        // status text.
        progressHandler.setStatus(isFirst() ? fileTitle : null, descriptionHolder.isRestoring());
        // Pause reasons and network-switch questions from the queue now go to this action,
        // replacing whichever action set itself before.
        downloadQueue.setCallback(this);

        // The item turns pending before queuing, so the holder never shows it in an earlier state
        // while the task waits.
        if (descriptionItem != null) {
            descriptionItem.setPending();

            if (!retry) {
                descriptionHolder.addItem(descriptionItem);
            }
        }

        final DownloadQueue$DownloadQueuedTask task = new DownloadQueue$DownloadQueuedTask(
                requestId, queryDto, downloadCallback, downloadController, descriptionItem);
        task.setDuplicate(retry);
        // Clears a skipped flag left by an earlier cancel or batch-wide error, so this download's
        // finish is reported normally.
        descriptionHolder.setSkipped(false);
        // When wifiOnly is set, the queue holds the task until wifi is available.
        downloadQueue.putDownloadTaskInQueue(task, wifiOnly);

        log.debug("gui.dialogs.fileactions.DownloadFileAction", "< startProperDownload()");

        // a single item in a single-item queue gets its start message once the download starts
        if (isFirstInBatch && (!isSingleItemBatch() || !downloadQueue.isSingleItemQueue())) {
            // Other first items, or any first item in a multi-item queue, get the start toast
            // right after queuing.
            showStartMessage();
        }

        log.debug("gui.dialogs.fileactions.DownloadFileAction", "< checkPreconditions()");

        log.debug("gui.dialogs.fileactions.DownloadFileAction", "< perform()");

        return true;
    }

    /**
     * Absent arguments or an absent "is_first" flag both count as not first.
     */
    final boolean isFirst() {
        return (arguments != null) && arguments.getBoolean("is_first");
    }

    /**
     * A missing count reads as 0, so it counts as a single-item batch. For example, counts 0 and 1
     * give true, and 2 gives false.
     */
    final boolean isSingleItemBatch() {
        return (arguments != null) && (arguments.getInt("batch_item_count", 0) < 2);
    }

    /**
     * Only the first item shows the toast. The text is formatted now but shown through the
     * handler, so this is callable off the main thread.
     */
    final void showStartMessage() {
        if (isFirst()) {
            final String file = context.getString(R.string.file);
            final String messageFormat;
            if (descriptionHolder.isRestoring()) {
                messageFormat = context.getString(R.string.toast_restore_started);
            } else {
                messageFormat = context.getString(R.string.toast_download_started);
            }
            final String message = String.format(messageFormat, file);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    toastFactory.makeToastFromText(message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Disables cancelling right away. The title is posted, so it lands before a signalError that
     * the caller posts next on the same handler. An "err_conn" title is never shown.
     */
    private void showError(final String title) {
        progressHandler.setCancelable(false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!"err_conn".equals(title)) {
                    progressHandler.setTitle(title);
                }
            }
        });
    }

    /**
     * Notifies the listeners registered for this action's server path that it was rejected
     * and clears the list of running actions.
     */
    private void signalError() {
        log.debug("gui.dialogs.fileactions.DownloadFileAction", "> signalActionError()");

        for (int i = 0; i < listeners.size(); ++i) {
            final Listener listener = listeners.get(i);
            if (listener != null) {
                if ((listener.serverPath != null) && listener.serverPath
                        .equals(serverPath)) {
                    listener.fileActionListener.onActionRejected(this);

                    synchronized (listeners) {
                        if (listeners.remove(listener)) {
                            --i;
                        } else {
                            log.debug("gui.dialogs.fileactions.DownloadFileAction",
                                    "can't remove listener: %s", listener);
                        }
                    }
                }
            }
        }

        synchronized (runningActions) {
            runningActions.clear();
        }

        log.debug("gui.dialogs.fileactions.DownloadFileAction", "< signalActionError()");
    }

    /**
     * Shows the started toast directly on the caller's thread and lifts queue pause reason 8,
     * which onDuplicate sets.
     */
    public final void showCancelMessage() {
        final String file = context.getString(R.string.file);
        final String messageFormat;
        if (descriptionHolder.isRestoring()) {
            messageFormat = context.getString(R.string.toast_restore_started);
        } else {
            messageFormat = context.getString(R.string.toast_download_started);
        }
        final String message = String.format(messageFormat, file);
        toastFactory.makeToastFromText(message, Toast.LENGTH_SHORT).show();
        // Ends the pause set with the same reason value in onDuplicate.
        downloadQueue.resumeFor(8);
    }

    @Override
    public final Bundle getArguments() {
        return arguments;
    }

    /**
     * A constant, the same for every instance.
     */
    @Override
    public final int getActionType() {
        return 2;
    }

    /**
     * Unlike the other notifiers, this one ignores server paths and keeps every listener. Each
     * registered listener receives its own EmptyAction rejection built from these arguments. With
     * no listeners, the context receives it when it is a FileActionListener.
     */
    final void notifyEmptyAction() {
        if (listeners.isEmpty()) {
            if (context instanceof FileActionListener) {
                ((FileActionListener) context)
                        .onActionRejected(new EmptyAction(arguments, 5));
            }
        } else {
            for (final Listener listener : listeners) {
                listener.fileActionListener
                        .onActionRejected(new EmptyAction(arguments, 5));
            }
        }
    }

    /**
     * The callback's own cancel also checks the flag under its lock. This outer check only changes
     * whether a warning is logged.
     */
    public final void cancel() {
        log.debug("gui.dialogs.fileactions.DownloadFileAction", "cancel()");
        if (!downloadCallback.isCancelled()) {
            downloadCallback.cancel();
        } else {
            log.warning("gui.dialogs.fileactions.DownloadFileAction", "\talready cancelled");
        }
    }

    /**
     * Tells every listener waiting for this action's server path that it succeeded, and forgets
     * them.
     */
    final void signalActionPerformed() {
        log.debug("gui.dialogs.fileactions.DownloadFileAction", "signalActionPerformed()");

        // Matching entries are removed as they are told, with the index stepped back, as in the
        // error paths.
        for (int i = 0; i < listeners.size(); ++i) {
            final DownloadFileAction.Listener listener = listeners.get(i);
            if (listener != null) {
                if ((listener.serverPath != null) && listener.serverPath
                        .equals(serverPath)) {
                    listener.fileActionListener.onActionAccepted(this);

                    synchronized (listeners) {
                        if (listeners.remove(listener)) {
                            --i;
                        } else {
                            log.debug("gui.dialogs.fileactions.DownloadFileAction",
                                    "can't remove listener: %s", listener);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends a download whose file is complete on the device (the progress dialog's flow): the
     * listeners hear of the success, with the arguments' "localPath", and the action leaves the
     * running list.
     */
    public final void completeDownload() {
        log.debug("gui.dialogs.fileactions.DownloadFileAction", "completeDownload[0x%h]", this);
        // Unlike the callback's success path, this stores no "localPath", marks no item
        // downloaded, saves no thumbnail and does not unlock storage.
        signalActionPerformed();
        synchronized (runningActions) {
            runningActions.remove(this);
        }
    }

    /** Replaces the progress handler; null lets the next execute create a new one. */
    public final void setProgressHandlerReference(ProgressHandler progressHandler) {
        this.progressHandler = progressHandler;
    }

    /**
     * Runs the action again with its arguments (for example once overwriting was allowed); the
     * listeners registered the first time still wait for its result.
     */
    public final boolean execute() {
        return execute(arguments, null);
    }

    /**
     * Set once in the constructor from the shared counter.
     */
    public final int getId() {
        return id;
    }

    /**
     * Synchronized on the class, so two threads constructing actions at once cannot receive the
     * same value.
     */
    private static synchronized int nextId() {
        return idCounter++;
    }

    /**
     * No equals is defined, so ArrayList.remove finds an entry by identity. Two entries with the
     * same path and listener are still distinct.
     */
    static class Listener {

        final String serverPath;

        final FileActionListener fileActionListener;

        Listener(final String serverPath, FileActionListener fileActionListener) {
            this.serverPath = serverPath;
            this.fileActionListener = fileActionListener;
        }
    }

    /**
     * Used for the thumbnail SAVE requests from the callback. It returns drawables unchanged and
     * only logs results and errors.
     */
    ThumbnailCacheManager.OnLoadResponseListener responseListener =
            new ThumbnailCacheManager.OnLoadResponseListener() {
                @Override
                public Drawable decorate(Drawable drawable,
                        ThumbnailCacheManager.LoadRequest loadRequest) {
                    return drawable;
                }

                @Override
                public void onValueLoaded(ThumbnailCacheManager.LoadRequest request, String value) {
                    log.debug("gui.dialogs.fileactions.DownloadFileAction",
                            "value operation successful, r.key: %s, value: %s ", request.getKey(),
                            value);
                }

                @Override
                public void onError(ThumbnailCacheManager.LoadRequest request, Throwable e) {
                    log.debug("gui.dialogs.fileactions.DownloadFileAction",
                            "operation failed r.key: %s, r: %s", request.getKey(), request);
                }

                @Override
                public void onLoaded(ThumbnailCacheManager.LoadRequest r,
                        Drawable drawable) {

                }
            };

    /**
     * Ignored while the queue is inactive. Otherwise it shows the reason's message, or the last
     * progress text when there is none, and toggles the pause indicator.
     */
    @Override
    public final void onPauseReasonChange(int pauseReason, boolean paused) {
        if (downloadQueue.isActive()) {
            // A pause reason that includes bit 8, the value onDuplicate pauses with, also finishes
            // the progress handler.
            if ((pauseReason & 8) != 0) {
                progressHandler.onFinished();
            }

            String message = statusUtils.getPauseReasonMessage(pauseReason, false);
            // When the reason has no message, the last progress text is shown again, so the
            // notification keeps its current line.
            if (message == null) {
                message = lastProgressText;
            }
            progressHandler.onMessage(message);
            statusUtils.setStatusText(message);
            // The indicator is only made invisible, not gone, so the layout keeps its space.
            statusUtils.setPauseIndicatorVisibility(paused ? View.VISIBLE : View.INVISIBLE);
        } else {
            log.debug("gui.dialogs.fileactions.DownloadFileAction",
                    "onPauseReasonChange(%d): Not downloading; Ignored", pauseReason);
        }
    }

    /**
     * Shows the question dialog tied to the queue and returns the dialog helper's answer unchanged
     * to the queue.
     */
    @Override
    public final boolean onSwitchingToGreyNetwork() {
        boolean result = dialogs
                .showDialog(WifiDialogDetails.WifiDialogType.WIFI_SWITCHING_TO_MOBILE_QUESTION,
                        downloadQueue);
        log.debug("gui.dialogs.fileactions.DownloadFileAction", "onSwitchingToGreyNetwork(): %b ",
                result);
        return result;
    }
}
