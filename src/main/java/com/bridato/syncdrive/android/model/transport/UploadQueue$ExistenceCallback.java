/*
 * Handles the answer to a check of whether an item's content already exists before it is uploaded.
 * On success, unless cancelled or paused, a match on the account has two outcomes. A manual upload
 * with wifiOnlyResource set still goes ahead; otherwise the item is treated as a duplicate,
 * reported and indexed. A removed external card fails the item. Any other answer copies token and
 * checksum from a SAL match, calls onStartUploading and passes the file size to
 * UploadQueue.access$5200. onError fails the item while uploading and unpaused, and otherwise
 * hands the error to permissionCallback.
 */
package com.bridato.syncdrive.android.model.transport;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentQueryResponse;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractUploadCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

class UploadQueue$ExistenceCallback extends AbstractGuiCallback {
    /**
     * The item that was checked; every branch updates this item, not the head of pendingItems.
     */
    private final DescriptionItem item;
    final UploadQueue uploadQueue;

    public UploadQueue$ExistenceCallback(final UploadQueue queue, final DescriptionItem item) {
        super();
        this.uploadQueue = queue;
        this.item = item;
    }

    @Override
    public final void onSuccess(final Object result) {
        final ContentQueryResponse contentQueryResponse = (ContentQueryResponse)result;
        this.uploadQueue.log.debug("util.UploadQueue.ExistenceCallback", "> onSuccess()");
        // Timing is recorded before the cancel and pause check, so even a discarded answer adds to
        // sessionTransferData.
        if (this.uploadQueue.existenceTask != null) {
            this.uploadQueue.sessionTransferData.addExistingCallTime(this.uploadQueue.existenceTask.getElapsedTime());
        }
        // A cancelled callback or any pause reason drops the answer with no state change and no
        // callback.
        if (!this.isCancelled() && this.uploadQueue.pauseReasons == 0) {
            if (contentQueryResponse != null && contentQueryResponse.getLocation() == ContentQueryResponse.Location.ACCOUNT) {
                // A manual upload with wifiOnlyResource set proceeds even though the content is on
                // the account: token and checksum are copied and UploadQueue.access$6000 is
                // called.
                if (this.uploadQueue.wifiOnlyResource && this.item.isManualUpload()) {
                    this.item.setContentToken(contentQueryResponse.getContentToken());
                    this.item.setChecksum(contentQueryResponse.getChecksum());
                    if (this.uploadQueue.transferCallback != null) {
                        this.uploadQueue.transferCallback.onStartUploading();
                    }
                    UploadQueue.access$6000(this.uploadQueue);
                }
                else {
                    final String contentToken = contentQueryResponse.getContentToken();
                    this.uploadQueue.log.debug("util.UploadQueue.ExistenceCallback", "setDuplicate()");
                    final boolean usingWrapperServiceInForegroundMode = this.uploadQueue.isUsingWrapperServiceInForegroundMode();
                    // The item is marked SKIPPED and finished unless it is the single queued item,
                    // not backed up, in foreground wrapper mode; in that case only the callbacks
                    // below are told.
                    if (this.item.isBackedUp() || !this.uploadQueue.isSingleItemQueued() || !usingWrapperServiceInForegroundMode) {
                        this.item.setState(DescriptionItem.DescriptionItemState.SKIPPED);
                        this.uploadQueue.hashtableWrapper.addItem(this.item);
                        final boolean removedHash = this.uploadQueue.filePathHashtableHandler.removeItemHash(this.item);
                        if (this.uploadQueue.mediaUploadListener != null) {
                            this.uploadQueue.mediaUploadListener.onMediaUploaded(this.item, removedHash);
                        }
                        this.uploadQueue.finishItem(this.item);
                    }
                    if (this.uploadQueue.transferCallback != null) {
                        // onIndexDuplicate is sent only when the server returned a content token;
                        // onDuplicate is sent either way.
                        if (!TextUtils.isEmpty((CharSequence)contentToken)) {
                            // The callback is read before UploadQueue.access$4500 runs, so
                            // onIndexDuplicate goes to that same object.
                            final AbstractUploadCallback callback = this.uploadQueue.transferCallback;
                            UploadQueue.access$4500(this.uploadQueue, this.item);
                            callback.onIndexDuplicate();
                        }
                        this.uploadQueue.transferCallback.onDuplicate(this.uploadQueue.isSingleItemQueued(), this.item);
                    }
                }
                this.uploadQueue.log.debug("util.UploadQueue.ExistenceCallback", "item already exists in server, re-caching...");
                // Runs for both account branches, also when the returned token is null or empty.
                UploadQueue.access$4900(this.uploadQueue, this.item, contentQueryResponse.getContentToken());
            }
            else if (this.uploadQueue.isExternalStorageRemoved() && this.uploadQueue.externalStorageRemoved) {
                // If uploading has already stopped, the item is left untouched and nothing is
                // reported.
                if (!this.uploadQueue.isUploading()) {
                    return;
                }
                this.item.setState(DescriptionItem.DescriptionItemState.FAILED);
                this.uploadQueue.finishItem(this.item);
                if (this.uploadQueue.transferCallback != null) {
                    // The card error goes to transferCallback if set, otherwise to
                    // permissionCallback; with neither, only the item's FAILED state records it.
                    this.uploadQueue.transferCallback.onError(new ModelException("err_card_not_inserted"));
                }
                else if (this.uploadQueue.permissionCallback != null) {
                    this.uploadQueue.permissionCallback.onError((Exception)new ModelException("err_card_not_inserted"));
                }
            }
            else {
                // A null response, or one with any other location, goes straight to the upload; a
                // SAL match first copies token and checksum and indexes them.
                if (contentQueryResponse != null && contentQueryResponse.getLocation() == ContentQueryResponse.Location.SAL) {
                    this.item.setContentToken(contentQueryResponse.getContentToken());
                    this.item.setChecksum(contentQueryResponse.getChecksum());
                    UploadQueue.access$4900(this.uploadQueue, this.item, this.item.getContentToken());
                }
                if (this.uploadQueue.transferCallback != null) {
                    this.uploadQueue.transferCallback.onStartUploading();
                }
                UploadQueue.access$5200(this.uploadQueue, this.item.getFileSize());
            }
            this.uploadQueue.log.debug("util.UploadQueue.ExistenceCallback", "< onSuccess()");
        }
    }

    @Override
    public final boolean onError(final Exception ex) {
        this.uploadQueue.log.debug("util.UploadQueue.ExistenceCallback", "onError(%s)", ex);
        if (this.uploadQueue.existenceTask != null) {
            this.uploadQueue.sessionTransferData.addExistingCallTime(this.uploadQueue.existenceTask.getElapsedTime());
        }
        boolean handled;
        // While uploading and unpaused, the error fails this item, is passed to transferCallback
        // and the method returns false.
        if (this.uploadQueue.isUploading() && this.uploadQueue.pauseReasons == 0) {
            this.item.setState(DescriptionItem.DescriptionItemState.FAILED);
            this.uploadQueue.finishItem(this.item);
            if (this.uploadQueue.transferCallback != null) {
                this.uploadQueue.transferCallback.onError(ex);
            }
            handled = false;
        }
        else {
            if (this.uploadQueue.permissionCallback != null) {
                // When paused, a running file task is cancelled and null is passed to
                // UploadQueue.access$4400, and null goes to UploadQueue.access$4200 when an
                // existence task exists.
                if (this.uploadQueue.pauseReasons != 0) {
                    if (this.uploadQueue.fileTask != null) {
                        this.uploadQueue.fileTask.cancelUpload();
                        UploadQueue.access$4400(this.uploadQueue, null);
                    }
                    if (this.uploadQueue.existenceTask != null) {
                        UploadQueue.access$4200(this.uploadQueue, null);
                    }
                }
                final AbstractGuiCallback permissionCallback = this.uploadQueue.permissionCallback;
                Exception reported;
                // A paused queue passes null instead of the exception, so permissionCallback
                // receives onError(null).
                if (this.uploadQueue.pauseReasons == 0) {
                    reported = ex;
                }
                else {
                    reported = null;
                }
                permissionCallback.onError(reported);
            }
            // This branch returns true even when permissionCallback is null.
            handled = true;
        }
        return handled;
    }
}
