/*
 * A MessageException subtype, so handlers catching MessageException also catch it; its message
 * text is fixed.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

/**
 * The platform refused to write a message because this app is not the default SMS app.
 */
public class NotDefaultSmsAppException extends MessageException {

    private static final long serialVersionUID = 1L;

    public NotDefaultSmsAppException() {
        super("This app is not the default SMS app");
    }
}
