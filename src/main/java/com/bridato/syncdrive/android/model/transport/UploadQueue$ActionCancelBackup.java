/*
 * Queued action for CANCEL_BACKUP with no arguments, so the request tag alone tells the queue
 * which items to drop.
 */
package com.bridato.syncdrive.android.model.transport;

/**
 * Queued action asking the upload queue to cancel the items queued by automatic backup.
 */
class UploadQueue$ActionCancelBackup extends UploadQueue$ActionBase {
    public UploadQueue$ActionCancelBackup(final UploadQueue queue) {
        super(queue, (byte) 0);
        super.request = UploadQueue$ActionRequest.CANCEL_BACKUP;
    }
}
