/*
 * One-method contract that yields a Database for a type and user id, or throws DatabaseException.
 */
package com.torsavio.syncml.sdk.database;

public interface DatabaseFactory
{
        public abstract Database getDatabase(String type, String userId) throws DatabaseException;
}
