/*
 * A checked exception with no message or cause, so its type alone carries the signal to switch
 * storage.
 */
package com.bridato.syncdrive.android.model.util;

/**
 * Thrown when a file can not be written to the current storage, telling the caller to fall back
 * to the other storage and try again.
 */
public class FallbackException extends Exception {

    private static final long serialVersionUID = 1L;

    public FallbackException() {
        super();
    }
}
