/*
 * MessageException subtype that ServerMessageStoreImpl rewraps as MessageException, stopping an
 * upload or download instead of skipping.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

public class NetworkNotAllowedException extends MessageException {

    private static final long serialVersionUID = 1L;

    public NetworkNotAllowedException(Throwable e) {
        super(e);
    }

    public NetworkNotAllowedException(String errorMessage) {
        super(errorMessage);
    }
}
