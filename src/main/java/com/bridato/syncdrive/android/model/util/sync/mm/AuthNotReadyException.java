/*
 * A MessageException subtype, so callers that catch MessageException also catch it; the error text
 * is passed straight to the superclass.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

/**
 * The server can not be called yet: there is no signed-in user or token, possibly while the
 * sign-in screen is showing.
 */
public class AuthNotReadyException extends MessageException {

    private static final long serialVersionUID = 1L;

    public AuthNotReadyException(String errorMessage) {
        super(errorMessage);
    }
}
