/*
 * Contract for a record collection that looks up one item by id, enumerates items under a parent
 * id, creates an item from raw bytes and a content type, and adds, replaces or deletes items in
 * batches.
 */
package com.torsavio.syncml.sdk.database;

import java.util.Vector;

public interface DatabaseItemList
{
	public DatabaseItem get (String id) throws ItemNotFoundException;
	public DatabaseEnumeration items (String pid);
	public DatabaseItem create (String pid, byte[] curData, String contentType, String accountName) throws DatabaseException;
	public void add (Vector<DatabaseItem> items);
	public void replace (Vector<DatabaseItem> items);
	public void delete (Vector<DatabaseItem> items);
}
