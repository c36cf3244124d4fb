package com.torsavio.android.sync.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public final class Dataclasses$Dataclass implements BaseColumns, Dataclasses$DataclassColumns {

    public static final String DATACLASS_CONTACTS = "contacts";
    
	/**
	 * The content:// style URL for this table
	 */
	public static Uri CONTENT_URI =  Dataclasses.getDataclassUri();
	
	/**
     * The MIME type of {@link #CONTENT_URI} providing a directory of dataclasses.
     */
    public static final String CONTENT_TYPE = "vnd.torsavio.cursor.dir/dataclasses";

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single dataclass entry.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.torsavio.cursor.item/dataclasses";

    /**
     * The default sort order for this table
     */
    public static final String DEFAULT_SORT_ORDER = "name ASC";

    /**
     * The Content directory for this table
     */
    public static final String CONTENT_DIRECTORY = "dataclasses";
    
    public static final String[] PROJECTION = {_ID, NAME};
    
	private long fId;
	private String fName;

    /**
     * Instances only come from getDataclassByName.
     */
    private Dataclasses$Dataclass() {}

    public final long getId() {
		return fId;
	}
	public final void setId(long id) {
		fId = id;
	}
	
	public final String getName() {
		return fName;
	}
	private void setName(String name) {
		fName = name;
	}
	
	public static Dataclasses$Dataclass getDataclassByName (ContentResolver cr, String dataclassName) {
		Dataclasses$Dataclass dataclass = null;
		// Unlike the statistics lookup, this does not check for a null cursor, so a failed query
		// throws here.
		Cursor cursor = cr.query(
				Dataclasses$Dataclass.CONTENT_URI, 
				Dataclasses$Dataclass.PROJECTION,
				Dataclasses$Dataclass.NAME + "=?",
				new String[] {dataclassName},
				null);
		try {
			// Only the first matching row is read; with duplicate names, which row wins depends on
			// the provider's order. No match returns null.
			if (cursor.moveToFirst()) {
				dataclass = new Dataclasses$Dataclass();
				// Reads columns by index without the -1 check, so the projection must keep both
				// _ID and NAME.
				dataclass.fId = cursor.getLong(cursor.getColumnIndex(Dataclasses$Dataclass._ID));
				dataclass.fName = cursor.getString(cursor.getColumnIndex(Dataclasses$Dataclass.NAME));
			}
		} finally {
			cursor.close();
		}
		
		return dataclass;
	}
}
