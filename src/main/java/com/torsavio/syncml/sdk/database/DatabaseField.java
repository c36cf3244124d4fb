/*
 * Minimal field contract pairing an integer id with an untyped value object.
 */
package com.torsavio.syncml.sdk.database;

public interface DatabaseField
{
    public int getId ();
    public Object getValue ();
}
