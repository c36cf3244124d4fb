/*
 * Signals a failed sync session and carries the result code the session ends with, which is passed
 * as the third argument to the F1Exception constructor.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * Protocol failure of a sync session; the exception detail is the SyncResult code it ends with.
 */
public class SynchronizationException extends F1Exception {
    /** Result code used when no specific code is given. */
    static final int GENERIC_FAILURE = 6;

    public SynchronizationException(String message, int resultCode) {
        super(message, null, resultCode);
    }

    /**
     * Wraps a lower-level cause that brings no result code of its own, so the session ends with
     * GENERIC_FAILURE.
     */
    public SynchronizationException(String message, Throwable cause) {
        super(message, cause, GENERIC_FAILURE);
    }

    @Override
    protected String getName() {
        return "SynchronizationException";
    }
}
