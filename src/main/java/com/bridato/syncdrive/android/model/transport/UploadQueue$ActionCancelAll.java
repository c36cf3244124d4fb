/*
 * Queued action that carries no arguments; its CANCEL_ALL request alone tells the queue what to
 * do.
 */
package com.bridato.syncdrive.android.model.transport;

/**
 * Queued action asking the upload queue to cancel every item.
 */
class UploadQueue$ActionCancelAll extends UploadQueue$ActionBase {
    public UploadQueue$ActionCancelAll(final UploadQueue queue) {
        super(queue, (byte) 0);
        super.request = UploadQueue$ActionRequest.CANCEL_ALL;
    }
}
