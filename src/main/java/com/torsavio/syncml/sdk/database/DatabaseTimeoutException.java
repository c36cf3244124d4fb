/*
 * Thrown when a database operation runs past the operations timeout; it always has the same fixed
 * message and no cause.
 */
package com.torsavio.syncml.sdk.database;

/**
 * A database operation did not finish within the operations timeout.
 */
public class DatabaseTimeoutException extends DatabaseException {
    public DatabaseTimeoutException() {
        super("database operation timed out");
    }

    @Override
    protected String getName() {
        return "DatabaseTimeoutException";
    }
}
