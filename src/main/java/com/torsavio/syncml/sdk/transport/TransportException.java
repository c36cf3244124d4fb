/*
 * Passes message, cause and the optional detail code unchanged to F1Exception; constructors
 * without a detail leave F1Exception's default. getName is overridden here and again by subclasses
 * so each reports its own name.
 */
package com.torsavio.syncml.sdk.transport;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * Failure while exchanging data with a server; the exception detail carries the server or
 * network error code when there is one.
 */
public class TransportException extends F1Exception {
    public TransportException() {
        super();
    }

    public TransportException(String message) {
        super(message);
    }

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransportException(String message, Throwable cause, int exceptionDetail) {
        super(message, cause, exceptionDetail);
    }

    @Override
    protected String getName() {
        return "TransportException";
    }
}
