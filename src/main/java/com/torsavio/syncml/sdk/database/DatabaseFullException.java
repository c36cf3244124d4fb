/*
 * DatabaseException subtype that only overrides getName and is built through the default
 * constructor, so it carries no message.
 */
package com.torsavio.syncml.sdk.database;

public class DatabaseFullException extends DatabaseException
{
    @Override
    protected String getName ()
    {
        return "DatabaseFullException";
    }
}
