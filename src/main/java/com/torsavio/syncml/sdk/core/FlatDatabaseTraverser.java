/*
 * Implements DatabaseTraverser over a SyncDatabase. On first use it loads either all records
 * (refresh sync) or only the modified ones, and enumerates the items under databaseName. next
 * pulls from that enumeration unless a rewind is pending, in which case it returns the previous
 * item once more. saveStatus appends processed ids to an in-memory buffer, and commit later reads
 * them back and calls mark(false) on each matching item. create, add, replace and delete pass
 * straight through to the loaded item list.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.database.DatabaseEnumeration;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseItemList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

class FlatDatabaseTraverser implements DatabaseTraverser
{

	private final SyncDatabase database;
	
	private DatabaseItem currentItem;
	
	// ids of processed items, written with writeUTF until commit
	private ByteArrayOutputStream statusBuffer;
	
	/**
	 * Number of ids written into statusBuffer; commit reads back exactly this many.
	 */
	private int statusCount;
	
	private String databaseName;
	/**
	 * True when the next call to next should return currentItem again instead of advancing the
	 * enumeration.
	 */
	private boolean rewound;
	
	private DatabaseItemList items;
	
	private DatabaseEnumeration enumeration;
	
	public FlatDatabaseTraverser(SyncDatabase database, String databaseName) {
		this.database = database;
		this.databaseName = databaseName;
	}
	
	@Override
	public final boolean hasMore()
			throws DatabaseException
	{
		ensureInitialized();
		// A pending rewind counts as one more item even after the enumeration is exhausted.
		return rewound || enumeration.hasMoreElements();
	}

	@Override
	public final DatabaseItem next()
	{
		ensureInitialized();
		if (!rewound) {
			try {
				// If nextElement throws, the exception is dropped and currentItem keeps its
				// previous value, which next then returns.
				currentItem = enumeration.nextElement();
			} 
			catch (Exception e) 
			{
			}
		}
		rewound = false;
		return currentItem;
	}

	/**
	 * Lazily creates the status buffer and loads the item list, each at most once, so the choice
	 * between all and modified records is fixed at first use.
	 */
	private void ensureInitialized()
	{
		if (statusBuffer == null)
		{
			statusBuffer = new ByteArrayOutputStream();
			statusCount = 0;
		}
		if (items == null)
		{
			// A refresh sync walks all records, otherwise only the modified ones.
			items = database.isRefreshSync() ? database
					.getDatabase().getRecords() : database
					.getDatabase().getModifiedRecords();
			enumeration = items.items(databaseName);
			rewound = false;
		}
	}


	@Override
	public final void rewindToPreviousRecord()
	{
		// Only one step back is kept, so a second rewind before next is rejected.
		if (rewound)
		{
			throw new IllegalStateException(
					"rewindToPreviousRecord is called twice");
		}
		rewound = true;
	}
	
	private DatabaseItemList getItemList() 
	{
		ensureInitialized();
		return items;
	}

	@Override
	public final void commit()
	{			
		if (statusBuffer != null)
		{			
			// Reads the ids back in the order saveStatus wrote them.
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(statusBuffer.toByteArray()));
			
			try 
			{
				for (int i = 0; i < statusCount; i++) 
				{					
					String id = stream.readUTF();
			        DatabaseItem item;
					// A DatabaseException from the lookup skips that id, and commit goes on with
					// the next one.
					try 
					{
						item = this.getItemList().get(id);
						item.mark(false);
					} 
					catch (DatabaseException e) 
					{
					}
				}
			}
			catch (IOException e)
			{
				throw new RuntimeException("Failed to commit record: "+e.toString());
			}
		}
	}

	@Override
	public final void saveStatus(String id)
	{
		// The buffer exists only after ensureInitialized has run through hasMore, next or one of
		// the item-list calls; before that, saveStatus throws.
		if (statusBuffer == null)
		{
			throw new IllegalStateException("status hashtable is null");
		} 
		try
		{
			// Each call wraps the same buffer in a new DataOutputStream. writeUTF writes a
			// two-byte length and then modified UTF-8 bytes, the format readUTF expects in commit.
			DataOutputStream stream = new DataOutputStream(statusBuffer);
			stream.writeUTF(id);
			statusCount++;
		} 
		catch (IOException e) 
		{
			throw new RuntimeException("Failed to save status: "+e.toString());
		}		 
	}

	@Override
	public final DatabaseItem create(String sourceUri, byte[] content,
			String mimeType, String id) throws DatabaseException
	{
		return getItemList().create(sourceUri, content, mimeType, id);
	}

	@Override
	public final void add(Vector<DatabaseItem> items) {
		getItemList().add(items);
	}

	@Override
	public final void replace(Vector<DatabaseItem> items) {
		getItemList().replace(items);
	}

	@Override
	public final void delete(Vector<DatabaseItem> items) {
		getItemList().delete(items);
	}

}
