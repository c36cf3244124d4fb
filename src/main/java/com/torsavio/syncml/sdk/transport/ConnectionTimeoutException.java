/*
 * A TransportException with a fixed message, no cause and the default detail; getName reports its
 * own class name.
 */
package com.torsavio.syncml.sdk.transport;

/**
 * The server did not answer within the timeout, after all retries.
 */
public class ConnectionTimeoutException extends TransportException {
    public ConnectionTimeoutException() {
        super("connection timed out");
    }

    @Override
    protected String getName() {
        return "ConnectionTimeoutException";
    }
}
