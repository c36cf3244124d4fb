/*
 * Maps a row of the dataclass settings table to a mutable object and back. getByDataclassName
 * selects by dataclass name, optionally narrowed by account, and copies the first matching row
 * into a new instance tagged with the requested account. Callers then change it through the
 * setters and call store, which rebuilds the same name-and-account selection to update that row.
 */
package com.torsavio.android.sync.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * CONTENT_URI is initialized from Dataclasses.getDataclassSettingsUri, which reads this same field
 * while the class is still initializing, so it starts out null. Dataclasses.setContentURI has to
 * assign it before any lookup or store runs.
 */
public final class Dataclasses$DataclassSettings implements BaseColumns, Dataclasses$DataclassSettingsColumns {

	/**
	 * The content:// style URL for this table
	 */
    public static Uri CONTENT_URI =  Dataclasses.getDataclassSettingsUri();
    
    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of dataclass settings.
     */
    public static final String CONTENT_TYPE = "vnd.torsavio.cursor.dir/dataclass_settings";

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single settings dataclass entry.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.torsavio.cursor.item/dataclass_settings";

    /**
     * The default sort order for this table
     */
    public static final String DEFAULT_SORT_ORDER = "_id ASC";

    /**
     * The Content directory for this table
     */
    public static final String CONTENT_DIRECTORY = "dataclass_settings";
    
    /**
     * Leaves out ACCOUNT_NAME, so the lookup cannot read the account back from the row and copies
     * its own argument instead.
     */
    public static final String[] PROJECTION = { Dataclasses$DataclassSettings._ID,
												Dataclasses$DataclassSettings.DATACLASS_NAME, 
												Dataclasses$DataclassSettings.SYNC_SCHEDULE_RULE, 
												Dataclasses$DataclassSettings.SYNC_URL, 
												Dataclasses$DataclassSettings.SYNC_AUTO,
												Dataclasses$DataclassSettings.ENABLED};
    
	private long fId;
	private String fDataclassName;
	private String fSyncScheduleRule;
	private String fSyncUrl;
	private int fSyncAuto;
	private int fEnabled;
	/**
	 * Not loaded from the table. getByDataclassName sets it from its argument, and store uses it,
	 * when non-null, as a second key in the update selection.
	 */
	private String fAccountName;

    
    public final String getAccountName() {
		return fAccountName;
	}


	public final void setAccountName(String accountName) {
		fAccountName = accountName;
	}
	
	public final long getId() {
		return fId;
	}

	public final void setId(long id) {
		fId = id;
	}
	
	public final String getDataclassName() {
		return fDataclassName;
	}
	public final void setDataclassName(String dataclassName) {
		fDataclassName = dataclassName;
	}
	
	public final String getSyncScheduleRule() {
		return fSyncScheduleRule;
	}
	public final void setSyncScheduleRule(String syncScheduleRule) {
		fSyncScheduleRule = syncScheduleRule;
	}
	
	public final String getSyncUrl() {
		return fSyncUrl;
	}
	public final void setSyncUrl(String syncUrl) {
		fSyncUrl = syncUrl;
	}
	
	public final int getSyncAuto() {
		return fSyncAuto;
	}
	public final void setSyncAuto(int syncAuto) {
		fSyncAuto = syncAuto;
	}
	
	public final int getEnabled() {
		return fEnabled;
	}
	public final void setEnabled(int enabled) {
		fEnabled = enabled;
	}
	
	
	/**
	 * Returns null when no row matches. A null accountName selects on the name alone. Otherwise
	 * the selection is "dataclass_name=? and account_name=?" with params {dataclassName,
	 * accountName}.
	 */
	public static Dataclasses$DataclassSettings getByDataclassName (String accountName, ContentResolver cr, String dataclassName) {
		Dataclasses$DataclassSettings dataclassSettings = null;
		String selection;
		String[] params;
		Cursor cursor;
		
		selection = DATACLASS_NAME + "=? ";
		params = new String[] {dataclassName};
		
		if (accountName != null)
		{
			selection += "and "+Dataclasses$DataclassSettingsColumns.ACCOUNT_NAME + "=?";
			
			params = new String[] {dataclassName, accountName};
					
		}
		
		cursor = cr.query(
				Dataclasses$DataclassSettings.CONTENT_URI, 
				Dataclasses$DataclassSettings.PROJECTION,
				selection,
				params,
				null);
		try {
			// Only the first matching row is read, and no sort order is passed.
			if (cursor.moveToFirst()) {
				dataclassSettings = new Dataclasses$DataclassSettings();
				dataclassSettings.setId(cursor.getLong(cursor.getColumnIndex(Dataclasses$DataclassSettings._ID)));
				dataclassSettings.setDataclassName(cursor.getString(cursor.getColumnIndex(Dataclasses$DataclassSettings.DATACLASS_NAME)));
				dataclassSettings.setSyncScheduleRule(cursor.getString(cursor.getColumnIndex(Dataclasses$DataclassSettings.SYNC_SCHEDULE_RULE)));
				dataclassSettings.setSyncUrl(cursor.getString(cursor.getColumnIndex(Dataclasses$DataclassSettings.SYNC_URL)));
				dataclassSettings.setSyncAuto(cursor.getInt(cursor.getColumnIndex(Dataclasses$DataclassSettings.SYNC_AUTO)));
				dataclassSettings.setEnabled(cursor.getInt(cursor.getColumnIndex(Dataclasses$DataclassSettings.ENABLED)));
				
				dataclassSettings.setAccountName(accountName);
			}
		} finally {
			cursor.close();
		}
		
		return dataclassSettings;
	}

	public static Dataclasses$DataclassSettings getByDataclassName (ContentResolver cr, String dataclassName) {
		return getByDataclassName(null, cr, dataclassName);
	}
	
	/**
	 * Returns the number of rows the update changed, or 0 when none match. Rows are keyed by
	 * dataclass name and account name, never by fId.
	 */
	public final int store(ContentResolver cr) {
		String selection;
		String[] params;

		selection = DATACLASS_NAME + "=? ";
		params = new String[] {getDataclassName()};
		
		// With a null account name, every row with this dataclass name is updated, across all
		// accounts.
		if (getAccountName() != null)
		{
			selection += "and "+Dataclasses$DataclassSettingsColumns.ACCOUNT_NAME + "=? ";
			
			params = new String[] {getDataclassName(), getAccountName()};
					
		}
		
		
		// Only these four columns are written, so the name, account and id in the table stay
		// unchanged.
		ContentValues values = new ContentValues();
		
		values.put(Dataclasses$DataclassSettings.ENABLED, getEnabled());
		values.put(Dataclasses$DataclassSettings.SYNC_SCHEDULE_RULE, getSyncScheduleRule());
		values.put(Dataclasses$DataclassSettings.SYNC_URL, getSyncUrl());
		values.put(Dataclasses$DataclassSettings.SYNC_AUTO, getSyncAuto());
		
		return cr.update(Dataclasses$DataclassSettings.CONTENT_URI, values, selection, params);
		
	}
}
