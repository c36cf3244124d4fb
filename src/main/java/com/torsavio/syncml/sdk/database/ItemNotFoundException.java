/*
 * Thrown when a lookup by item id finds nothing; like the timeout exception, it has a fixed
 * message and no cause.
 */
package com.torsavio.syncml.sdk.database;

/**
 * No item with the requested id exists in the database.
 */
public class ItemNotFoundException extends DatabaseException {
    public ItemNotFoundException() {
        super("item not found");
    }

    @Override
    protected String getName() {
        return "ItemNotFoundException";
    }
}
