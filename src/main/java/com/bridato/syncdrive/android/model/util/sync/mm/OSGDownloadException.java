/*
 * Wraps any attachment download failure that is not among ServerMessageStoreImpl's aborting
 * exception kinds.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

public class OSGDownloadException extends MessageException {

    public OSGDownloadException(Throwable e) {
        super(e);
    }

    public OSGDownloadException(String s) {
        super(s);
    }
}
