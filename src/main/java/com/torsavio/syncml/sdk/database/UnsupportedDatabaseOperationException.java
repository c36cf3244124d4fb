/*
 * DatabaseException subtype that only overrides getName to report
 * UnsupportedDatabaseOperationException.
 */
package com.torsavio.syncml.sdk.database;

public class UnsupportedDatabaseOperationException extends DatabaseException {
    @Override
    protected String getName() {
        return "UnsupportedDatabaseOperationException";
    }
}
