/*
 * Tags each queued upload action with the kind of work it asks for.
 */
package com.bridato.syncdrive.android.model.transport;

/**
 * The kinds of request the upload queue runs one at a time.
 */
enum UploadQueue$ActionRequest {
    PAUSE_RESUME, PUT_ITEM, PUT_ITEM_IN_PROGRESS, RETRY_ITEM, CANCEL_ITEM, CANCEL_BACKUP, CANCEL_ALL
}
