/*
 * Contract for a record store that a sync run opens for a type and user name, queries for record
 * counts, content types and supported fields, reads full or modified record lists from, keeps sync
 * anchors in, and closes. Only some methods declare DatabaseException; getRecordsCount, getRecords
 * and getModifiedRecords do not.
 */
package com.torsavio.syncml.sdk.database;

import java.util.Vector;

public interface Database
{
	public abstract int getRecordsCount ();

	public abstract int getModifiedRecordsCount () throws DatabaseException;

	public abstract int getSyncedRecordsCount () throws DatabaseException;
	public abstract void open (String type, String username) throws DatabaseException;

	public abstract void reset ()
		throws DatabaseException;

	public abstract void clear ()
		throws DatabaseException;

	public abstract Vector getContentTypes ();

	/**
	 * Unlike getContentTypes, which returns a raw Vector, this returns typed field descriptions
	 * for one content type and may fail.
	 */
	public abstract Vector<DatabaseSupportedField > getSupportedFields (ContentType contentType)
		throws DatabaseException;

	public abstract int getMaxItemSize ();

	public abstract DatabaseItemList getRecords ();

	public abstract DatabaseItemList getModifiedRecords ();

	public abstract void commitClientRecords ();

	public abstract String getAnchor ()
		throws DatabaseException;

	public abstract void setAnchor (String cur_anchor)
		throws DatabaseException;

	public abstract String getNextAnchor ()
		throws DatabaseException;

	public abstract void close ()
		throws DatabaseException;

	public abstract boolean supportsFieldLevel ();

	public abstract boolean supportsHierarchy ();

	public abstract boolean supportsPhotoState ();

	public abstract void setOperationsTimeout (int timeoutInSeconds);
}
