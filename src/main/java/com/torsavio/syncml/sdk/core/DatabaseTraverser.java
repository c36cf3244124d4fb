package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItem;

import java.util.Vector;

/**
 * Walks one database's records and applies batched changes; rewindToPreviousRecord lets the caller
 * re-read the last item once.
 */
interface DatabaseTraverser
{
	DatabaseItem next();
	
	DatabaseItem create2(String sourceUri, byte[] content, String mimeType, String id) throws DatabaseException;
	
	void add2(Vector<DatabaseItem> items);
	
	void delete2(Vector<DatabaseItem> items);
	
	void replace2(Vector<DatabaseItem> items);
	
	boolean hasMore() throws DatabaseException;
	
	void rewindToPreviousRecord();

	void saveStatus(String itemId);
	
	void commit();
}
