/*
 * Raised when a SyncML message cannot be written or parsed; the two-argument constructor keeps the
 * underlying error as the cause.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * A SyncML document could not be encoded or decoded.
 */
public class ProtocolCodecException extends F1Exception {
    public ProtocolCodecException(String message) {
        super(message);
    }

    public ProtocolCodecException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    protected String getName() {
        return "ProtocolCodecException";
    }
}
