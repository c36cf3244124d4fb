/*
 * Reacts to the events of the file being uploaded. onSuccess marks the head item uploaded and
 * indexes its content token when the response has one. It then records the item in
 * hashtableWrapper, drops its path hash, informs mediaUploadListener and finishes it.
 * onProgressChange writes a percentage to the head item and clears retryCount when bytes move
 * forward. onError and cancel mark the head failed. onChunkStep and onHttpRequestAbort both call
 * processActionQueue; the abort path holds stateLock while it either stops with err_conn or raises
 * retryCount and calls UploadQueue.access$6000.
 */
package com.bridato.syncdrive.android.model.transport;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RemoteFileManagerImpl$UploadStatus;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractUploadCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback$ChunkRef;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ObjectArray;

import java.io.IOException;
import java.util.List;

/**
 * Transfer callback for the file currently at the head of pendingItems; each event is mirrored to
 * transferCallback when one is set.
 */
class UploadQueue$2 extends AbstractUploadCallback {
    final UploadQueue uploadQueue;

    UploadQueue$2(final UploadQueue queue, final Log log) {
        super(log);
        this.uploadQueue = queue;
    }

    /**
     * Empty; nothing is done with a generic result here.
     */
    @Override
    public final void onResult(final Object o) {
    }

    @Override
    public final void onSuccess(final Object response) {
        // The response is cast unchecked to a list of file nodes; a null or empty list is handled
        // by the branches below.
        final List<FileNode> list = (List<FileNode>)response;
        this.uploadQueue.log.debug("util.UploadQueue.mCallback", "onSuccess()");
        // currentFileUploadedSize is zeroed and that zero is what UploadQueue.access$5400
        // receives, so the counter is reset even when the isUploading check then fails.
        UploadQueue.access$5400(this.uploadQueue, this.uploadQueue.currentFileUploadedSize = 0L);
        // Every step below peeks the head of pendingItems; if uploading has stopped, the result is
        // dropped and transferCallback is not told.
        if (this.uploadQueue.isUploading()) {
            this.uploadQueue.pendingItems.peek().setUploaded();
            this.uploadQueue.log.warning("util.UploadQueue.mCallback", "onSuccess() mCallbackTransfer: %s", this.uploadQueue.transferCallback != null ? this.uploadQueue.transferCallback.getClass().getName() : null);
            final DescriptionItem descriptionItem = this.uploadQueue.pendingItems.peek();
            // Only the first node's token is used; a null list, an empty list or a blank token
            // takes the else branch and only logs.
            if (list != null && list.size() > 0 && !TextUtils.isEmpty(list.get(0).getContentToken())) {
                UploadQueue.access$4900(this.uploadQueue, descriptionItem, list.get(0).getContentToken());
            }
            else {
                this.uploadQueue.log.warning("util.UploadQueue.mCallback", "can't find contentToken won't index");
                this.uploadQueue.log.debug("util.UploadQueue.mCallback", "responose: %s", new ObjectArray((List)list));
            }
            // When the list is empty the item is still finished below, but it is not added to
            // hashtableWrapper or reported to mediaUploadListener.
            if (list != null && !list.isEmpty()) {
                this.uploadQueue.hashtableWrapper.addItem(descriptionItem);
                final boolean removedHash = this.uploadQueue.filePathHashtableHandler.removeItemHash(descriptionItem);
                if (this.uploadQueue.mediaUploadListener != null) {
                    this.uploadQueue.mediaUploadListener.onMediaUploaded(descriptionItem, removedHash);
                }
                UploadQueue.access$4800(this.uploadQueue, list.get(0), descriptionItem);
            }
            else {
                this.uploadQueue.log.warning("util.UploadQueue.mCallback", "onSuccess() - potential error, response returned empty!");
            }
            // finishCurrentItem runs before transferCallback.onSuccess, so the callback is
            // notified only after the item has been finished.
            this.uploadQueue.finishCurrentItem();
            if (this.uploadQueue.transferCallback != null) {
                this.uploadQueue.transferCallback.onSuccess(list);
            }
        }
    }

    @Override
    public final void onProgressChange(final RemoteFileManager.Status status) {
        final long bytesTransferred = status.getBytesTransferred();
        final long totalBytes = status.getTotalBytes();
        this.uploadQueue.log.debug("util.UploadQueue.mCallback", "> onProgressChange(currentBytes=%d, totalBytes=%d", bytesTransferred, totalBytes);
        // A negative total is treated as an I/O failure and routed through onError, which marks
        // the head item failed and finishes it.
        if (totalBytes < 0L) {
            this.onError((Exception)new ModelException("err_io"));
        }
        else if (totalBytes > 0L && this.uploadQueue.isUploading()) {
            // Multiplying by 100 before dividing keeps whole percents in long arithmetic: 512 of
            // 2048 bytes gives 51200 / 2048 = 25.
            final int percent = (int)(100L * bytesTransferred / totalBytes);
            // Only real forward progress clears retryCount, so a restart that resends bytes
            // already counted keeps its count toward the limit checked in onHttpRequestAbort.
            if (this.uploadQueue.currentFileUploadedSize < bytesTransferred) {
                this.uploadQueue.log.debug("util.UploadQueue.mCallback", "mRestartCount -> 0");
                this.uploadQueue.retryCount = 0;
            }
            this.uploadQueue.currentFileUploadedSize = bytesTransferred;
            final DescriptionItem descriptionItem = this.uploadQueue.pendingItems.peek();
            if (descriptionItem != null) {
                descriptionItem.setProgress(percent);
            }
            else {
                this.uploadQueue.log.error("util.UploadQueue.mCallback", "element = null");
            }
            if (this.uploadQueue.transferCallback != null) {
                this.uploadQueue.transferCallback.onProgressChange(bytesTransferred, totalBytes, this.uploadQueue.getUploadedSize(), this.uploadQueue.totalUploadSize, this.uploadQueue.completedCount, this.uploadQueue.totalQueuedCount);
            }
            else {
                this.uploadQueue.log.warning("util.UploadQueue.mCallback", "mCallbackTransfer = null");
            }
        }
        this.uploadQueue.log.debug("util.UploadQueue.mCallback", "< onProgressChange()");
    }

    @Override
    public final boolean onError(final Exception ex) {
        this.uploadQueue.log.debug("util.UploadQueue.mCallback", "onError(%s)", ex);
        // A null exception skips marking and finishing, but is still passed on to
        // transferCallback.
        if (ex != null) {
            this.uploadQueue.log.error("util.UploadQueue.mCallback", "Upload fail");
            ex.printStackTrace();
            this.uploadQueue.log.error("util.UploadQueue.mCallback", "Upload fail after print");
            // The count check keeps peek from returning null before setFailed is called.
            if (this.uploadQueue.getPendingItemCount() > 0) {
                this.uploadQueue.pendingItems.peek().setFailed();
            }
            this.uploadQueue.finishCurrentItem();
        }
        // Returns true only when transferCallback exists and itself reports the error as handled.
        return this.uploadQueue.transferCallback != null && this.uploadQueue.transferCallback.onError(ex);
    }

    @Override
    public final void cancel() {
        this.uploadQueue.log.debug("util.UploadQueue.mCallback", "> cancel()");
        // The running file task is stopped before the base cancel and before the head item is
        // marked failed.
        if (this.uploadQueue.fileTask != null) {
            this.uploadQueue.fileTask.cancelUpload();
        }
        super.cancel();
        if (!this.uploadQueue.pendingItems.isEmpty()) {
            this.uploadQueue.pendingItems.peek().setFailed();
        }
        // transferCallback is cancelled only for a user cancel or when exactly one item is
        // pending; syncListener hears of the cancel in every case.
        if (this.uploadQueue.transferCallback != null && (this.uploadQueue.cancelledByUser || this.uploadQueue.getPendingItemCount() == 1)) {
            this.uploadQueue.transferCallback.cancel();
            UploadQueue.access$5000(this.uploadQueue, false);
        }
        this.uploadQueue.syncListener.onSyncCancelled();
        this.uploadQueue.log.debug("util.UploadQueue.mCallback", "< cancel()");
    }

    @Override
    public final void onChunkStep(final TransportCallback$ChunkRef chunkRef) {
        this.uploadQueue.log.debug("util.UploadQueue.mCallback", "onChunkStep()");
        // Only with a chunk reference is the status given the current mobileUploadCounter and
        // passed with the chunk to UploadQueue.access$4700; an IOException is logged and the
        // upload carries on.
        if (chunkRef != null) {
            try {
                ((RemoteFileManagerImpl$UploadStatus)this.uploadQueue.currentUploadStatus).setQueueMobileUploadCounter(this.uploadQueue.mobileUploadCounter);
                UploadQueue.access$4700(this.uploadQueue, (RemoteFileManagerImpl$UploadStatus)this.uploadQueue.currentUploadStatus, chunkRef);
            }
            catch (IOException ex) {
                this.uploadQueue.log.debug("util.UploadQueue.mCallback", "onChunkStep: Could not persist status and chunkref");
                ex.printStackTrace();
            }
        }
        // Queued actions are handled after every chunk step, whether or not the status was saved.
        this.uploadQueue.processActionQueue();
    }

    @Override
    public final void addMobileUpload(final int bytes) {
        // Delegates the byte count to the queue's addMobileUploadBytes.
        this.uploadQueue.addMobileUploadBytes(bytes);
    }

    @Override
    public final void onHttpRequestAbort() {
        this.uploadQueue.log.debug("util.UploadQueue.mCallback", "> onHttpRequestAbort()");
        // The lock covers queued actions, the retry decision and the restart as one step; unlock
        // sits in finally so an exception still releases it.
        this.uploadQueue.stateLock.lock();
        try {
            this.uploadQueue.processActionQueue();
            this.uploadQueue.log.debug("util.UploadQueue.mCallback", "mRestartCount = %d", this.uploadQueue.retryCount);
            // Gives up after two restarts or when the state check fails.
            if (this.uploadQueue.getActiveNetworkType() < 0 || this.uploadQueue.retryCount >= 2) {
                // With no progress between aborts, retryCount goes 0 to 1 to 2 over two restarts
                // and the third abort lands here, reporting err_conn through uploadCallback.
                UploadQueue.access$5300(this.uploadQueue, false);
                this.uploadQueue.uploadCallback.onError(new ModelException("err_conn"));
            }
            else {
                if (this.uploadQueue.fileTask != null) {
                    // The counter rises only when a file task existed to restart.
                    this.uploadQueue.retryCount++;
                    UploadQueue.access$4400(this.uploadQueue, null);
                }
                // Processing resumes only when no pause reason is set and items remain.
                if (this.uploadQueue.pauseReasons == 0 && !this.uploadQueue.pendingItems.isEmpty()) {
                    UploadQueue.access$6000(this.uploadQueue);
                }
            }
        }
        finally {
            this.uploadQueue.stateLock.unlock();
        }
        this.uploadQueue.log.debug("util.UploadQueue.mCallback", "< onHttpRequestAbort()");
    }
}
