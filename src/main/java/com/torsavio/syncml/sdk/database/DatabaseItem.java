/*
 * Contract for one stored record: its ids, account and target, content type, modification code,
 * raw bytes and field list, plus mark to flag a conflict; only mark and getBinaryValue declare
 * DatabaseException.
 */
package com.torsavio.syncml.sdk.database;

import java.util.Vector;

public interface DatabaseItem
{
	public String getId ();
	public String getParentId ();
	public String getPhotoId ();
	public String getGoogleAccountId ();
	public String getContentType ();
	public int modification ();
	public void mark(boolean hasConflict) throws DatabaseException;
	public byte [] getBinaryValue () throws DatabaseException;
	public boolean isFieldLevel ();
	public DatabaseField getPhotoField ();
	public String getAccountName ();
	public String getTarget ();
	public Vector<DatabaseField> getFields();
}
