/*
 * Iterator-style contract over DatabaseItem values in which both the check for more items and the
 * fetch can fail.
 */
package com.torsavio.syncml.sdk.database;

public interface DatabaseEnumeration
{
    public boolean hasMoreElements() throws DatabaseException;

    public DatabaseItem nextElement() throws DatabaseException;
}
