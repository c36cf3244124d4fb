/*
 * Records which request a queued upload action stands for; each subclass sets request in its
 * constructor.
 */
package com.bridato.syncdrive.android.model.transport;

/**
 * A request queued on the upload queue; subclasses carry its arguments.
 */
abstract class UploadQueue$ActionBase {
    UploadQueue$ActionRequest request;

    UploadQueue$ActionBase(UploadQueue queue, byte unused) {
    }
}
