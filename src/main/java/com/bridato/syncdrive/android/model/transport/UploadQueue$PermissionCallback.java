/*
 * Reacts to the answer of a permission check before uploading begins. A denied answer goes to
 * guiCallback. A granted one with a head item sets uploading, notifies syncListener, resets the
 * uploaded byte count and calls UploadQueue.access$6000. A granted answer with an empty queue is
 * reported as an error instead. Login failures go to guiCallback, other errors to uploadCallback.
 */
package com.bridato.syncdrive.android.model.transport;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;

class UploadQueue$PermissionCallback extends AbstractGuiCallback {
    final UploadQueue uploadQueue;

    private UploadQueue$PermissionCallback(final UploadQueue queue) {
        super();
        this.uploadQueue = queue;
    }

    /**
     * The byte parameter is ignored; this constructor only forwards to the private one.
     */
    UploadQueue$PermissionCallback(final UploadQueue queue, final byte b) {
        this(queue);
    }

    @Override
    public final void onSuccess(final Object result) {
        // result must be a non-null Boolean, since it is unboxed in the checks below.
        final Boolean granted = (Boolean)result;
        // A denial with no guiCallback reaches the else branch and, since granted is false, does
        // nothing.
        if (this.uploadQueue.guiCallback != null && !granted) {
            this.uploadQueue.guiCallback.onSuccess(granted);
        }
        else if (granted) {
            if (this.uploadQueue.pendingItems.peek() == null) {
                if (this.uploadQueue.guiCallback != null) {
                    this.uploadQueue.guiCallback.onError(new NullPointerException("empty item"));
                }
                else {
                    this.uploadQueue.log.error("transport.UploadQueue", "item is empty");
                }
            }
            else {
                this.uploadQueue.uploading.set(true);
                this.uploadQueue.syncListener.onUploadStarted();
                UploadQueue.access$4200(this.uploadQueue, null);
                this.uploadQueue.currentFileUploadedSize = 0L;
                UploadQueue.access$6000(this.uploadQueue);
            }
        }
    }

    @Override
    public final boolean onError(final Exception ex) {
        boolean handled;
        // Only a ModelException with code err_cannot_login goes to guiCallback, and only when one
        // is set; returns false if no callback takes the error.
        if (ex instanceof ModelException && "err_cannot_login".equals(((ModelException)ex).getCode()) && this.uploadQueue.guiCallback != null) {
            handled = this.uploadQueue.guiCallback.onError(ex);
        }
        else {
            handled = (this.uploadQueue.uploadCallback != null && this.uploadQueue.uploadCallback.onError(ex));
        }
        return handled;
    }
}
