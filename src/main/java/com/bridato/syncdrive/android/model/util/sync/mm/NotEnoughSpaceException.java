/*
 * Raised by the upload when the attachments' total size exceeds the remaining quota; it also has a
 * no-argument form.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

public class NotEnoughSpaceException extends MessageException {
    public NotEnoughSpaceException(Throwable e) {
        super(e);
    }

    public NotEnoughSpaceException(String errorMessage) {
        super(errorMessage);
    }

    public NotEnoughSpaceException() {    }
}
