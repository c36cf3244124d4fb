/*
 * Cursor over one database's records, plus batch add, replace and delete of items.
 * FlatDatabaseTraverser implements it, buffering saveStatus ids until commit and letting
 * rewindToPreviousRecord replay one record.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItem;

import java.util.Vector;

interface DatabaseTraverser
{
	DatabaseItem next();
	
	DatabaseItem create(String sourceUri, byte[] content, String mimeType, String id) throws DatabaseException;
	
	void add(Vector<DatabaseItem> items);
	
	void delete(Vector<DatabaseItem> items);
	
	void replace(Vector<DatabaseItem> items);
	
	boolean hasMore() throws DatabaseException;
	
	void rewindToPreviousRecord();

	void saveStatus(String itemId);
	
	void commit();
}
