/*
 * IOException that takes its message from the wrapped cause; a null cause throws
 * NullPointerException inside the constructor.
 */
package com.torsavio.syncml.sdk;

import java.io.IOException;

/**
 * Carries a non-I/O failure, such as a TransportException, through stream methods that may only
 * throw IOException; the wrapped exception is the cause.
 */
public class WrapperIOException extends IOException {
    public WrapperIOException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
