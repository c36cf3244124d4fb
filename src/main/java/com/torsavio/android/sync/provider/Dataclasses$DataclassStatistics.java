/*
 * Reads per-dataclass sync statistics from a content provider table and asks the provider to
 * recompute them. The scheduleRefresh methods and deleteAccount each register the caller's
 * observer on CONTENT_URI and its descendants, then issue a refresh query or a delete. The refresh
 * query's rows are discarded, so results reach callers only through the observer or a later
 * getByDataclassName. getByDataclassName builds a read-only snapshot from the first matching row,
 * reading each column through the Dataclasses safe getters, so an absent column yields -1 or null
 * rather than an exception.
 */
package com.torsavio.android.sync.provider;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * CONTENT_URI is initialized through Dataclasses.getDataclassStatisticsUri, which reads this same
 * field during class initialization, so it starts out null until Dataclasses.setContentURI assigns
 * it.
 */
public final class Dataclasses$DataclassStatistics implements BaseColumns, Dataclasses$DataclassStatisticsColumns {

	/**
	 * The content:// style URL for this table
	 */
	public static Uri CONTENT_URI =  Dataclasses.getDataclassStatisticsUri();
	
	/**
     * The MIME type of {@link #CONTENT_URI} providing a directory of dataclass stats.
     */
    public static final String CONTENT_TYPE = "vnd.torsavio.cursor.dir/dataclass_stats";

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single stats dataclass entry.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.torsavio.cursor.item/dataclass_stats";

    /**
     * The default sort order for this table
     */
    public static final String DEFAULT_SORT_ORDER = "_id ASC";

    /**
     * The Content directory for this table
     */
    public static final String CONTENT_DIRECTORY = "dataclass_stats";
    
    /**
     * Query parameter name that scheduleRefresh appends with the value "true", giving
     * CONTENT_URI?refresh_data=true as the URI of the refresh query.
     */
    public static final String REFRESH_DATA = "refresh_data";
    
    /**
     * Column list for getByDataclassName. A column missing from the returned cursor is read as -1
     * or null by the safe getters, not as an error.
     */
    public static final String[] PROJECTION = {
    										Dataclasses$DataclassStatistics._ID,
    										Dataclasses$DataclassStatistics.DATACLASS_NAME, 
    										Dataclasses$DataclassStatistics.LAST_SYNC_TIME, 
    										Dataclasses$DataclassStatistics.LAST_SYNC_STATUS, 
    										Dataclasses$DataclassStatistics.LAST_SUCCESS_SYNC_TIME, 
    										Dataclasses$DataclassStatistics.TOTAL_ITEMS_COUNT, 
    										Dataclasses$DataclassStatistics.SYNCED_ITEMS_COUNT,
    										Dataclasses$DataclassStatistics.PENDING_ITEMS_COUNT,
    										Dataclasses$DataclassStatistics.SYNCED_ITEMS_COUNT, 
    										Dataclasses$DataclassStatistics.LAST_UPDATE_TIME,
    										Dataclasses$DataclassStatistics.ACCOUNT_NAME
    										};
    
	private long fId;
	private String fDataclassName;
	private long fLastSyncTime;
	private int fLastSyncStatus;
	private long fLastSuccessSyncTime;
	//The total number of items on the phone
	private int fTotalItemsCount;
	//Number of items are currently being synced
	private int fPendingItemsCount;
	//Number of items that have been synced successfully
	private int fSyncedItemsCount;
	private long fLastUpdateTime;
	
    /**
     * The constructor and all setters are private, so instances come only from getByDataclassName
     * and are read-only to callers.
     */
    private Dataclasses$DataclassStatistics() {}

    
    public final long getId() {
		return fId;
	}

	private void setId(long id) {
		fId = id;
	}

	public final String getDataclassName() {
		return fDataclassName;
	}

	private void setDataclassName (String dataclassName) {
		fDataclassName = dataclassName;
	}
    
	public final long getLastSyncTime() {
		return fLastSyncTime;
	}

	private void setLastSyncTime (long lastSyncTime) {
		fLastSyncTime = lastSyncTime;
	}

	public final int getLastSyncStatus () {
		return fLastSyncStatus;
	}

	private void setLastSyncStatus (int lastSyncStatus) {
		fLastSyncStatus = lastSyncStatus;
	}

	public final long getLastSuccessSyncTime () {
		return fLastSuccessSyncTime;
	}

	private void setLastSuccessSyncTime (long lastSuccessSyncTime) {
		fLastSuccessSyncTime = lastSuccessSyncTime;
	}

	public final int getTotalItemsCount () {
		return fTotalItemsCount;
	}

	private void setTotalItemsCount (int totalItemsCount) {
		fTotalItemsCount = totalItemsCount;
	}

	public final int getPendingItemsCount () {
		return fPendingItemsCount;
	}

	private void setPendingItemsCount (int pendingItemsCount) {
		fPendingItemsCount = pendingItemsCount;
	}

	public final int getSyncedItemsCount () {
		return fSyncedItemsCount;
	}

	private void setSyncedItemsCount (int syncedItemsCount) {
		fSyncedItemsCount = syncedItemsCount;
	}

	public final long getLastUpdateTime () {
		return fLastUpdateTime;
	}

	private void setLastUpdateTime (long lastUpdateTime) {
		fLastUpdateTime = lastUpdateTime;
	}


	/**
	 * Registering with notifyForDescendants true covers CONTENT_URI and every URI below it. The
	 * refresh query has no projection or selection, so it spans all accounts. A null cursor is
	 * tolerated, and a non-null one is closed unread.
	 */
	public static void scheduleRefresh(ContentResolver cr, ContentObserver observer) 
	{
		//register an observer
		cr.registerContentObserver(CONTENT_URI, true, observer);
		//update the stats
		Cursor cursor = cr.query(CONTENT_URI.buildUpon().appendQueryParameter(REFRESH_DATA, "true").build(), null, null, null, null);
		
		//close the cursor: we are not interested in the actual data
		if (cursor != null)
			cursor.close();
	}
	
	/**
	 * Same as the two-argument form, but the refresh query carries the selection account_name=?
	 * with the given account. The observer is still registered on the whole URI, not just that
	 * account.
	 */
	public static void scheduleRefresh(ContentResolver cr, ContentObserver observer, String accountName) 
	{
		//register an observer
		cr.registerContentObserver(CONTENT_URI, true, observer);
		//update the stats
		Cursor cursor = cr.query(CONTENT_URI.buildUpon().appendQueryParameter(REFRESH_DATA, "true").build(), null, 
				"account_name =?", new String[] {accountName}, null);
	
		//close the cursor: we are not interested in the actual data
		if (cursor != null)
			cursor.close();
	}
	
	/**
	 * Deletes every statistics row whose account_name equals accountName, and the row count from
	 * delete is discarded. The observer is registered first, so it is already in place when the
	 * delete runs.
	 */
	public static void deleteAccount(ContentResolver cr, ContentObserver observer, String accountName) 
	{
		//register an observer
		cr.registerContentObserver(CONTENT_URI, true, observer);
		//delete the stats of this account
		cr.delete(CONTENT_URI, "account_name=?", new String[] {accountName});
	
		return;
	}

	/**
	 * Matches on dataclass name alone, so with several accounts it returns whichever matching row
	 * comes first, or null when none match. Fields are assigned directly rather than through the
	 * setters, with the same result.
	 */
	public static Dataclasses$DataclassStatistics getByDataclassName (ContentResolver cr,	String dataclassName) {
	
		Dataclasses$DataclassStatistics dataclassStats = null;
		Cursor cursor = cr.query(Dataclasses$DataclassStatistics.CONTENT_URI, 
				Dataclasses$DataclassStatistics.PROJECTION,
				Dataclasses$DataclassStatistics.DATACLASS_NAME + "=?",
				new String[] {dataclassName},
				null);
		try {
			if (cursor.moveToFirst()) {
				dataclassStats = new Dataclasses$DataclassStatistics();
				dataclassStats.fId = Dataclasses.safeGetLong(cursor, Dataclasses$DataclassStatistics._ID);
				dataclassStats.fDataclassName = Dataclasses.safeGetString(cursor, DATACLASS_NAME);
				dataclassStats.fLastSyncTime = Dataclasses.safeGetLong(cursor, LAST_SYNC_TIME);
				dataclassStats.fLastSyncStatus = Dataclasses.safeGetInt(cursor, LAST_SYNC_STATUS);
				dataclassStats.fLastSuccessSyncTime = Dataclasses.safeGetLong(cursor, LAST_SUCCESS_SYNC_TIME);
				dataclassStats.fTotalItemsCount = Dataclasses.safeGetInt(cursor, TOTAL_ITEMS_COUNT);
				dataclassStats.fSyncedItemsCount = Dataclasses.safeGetInt(cursor, SYNCED_ITEMS_COUNT); 
				dataclassStats.fPendingItemsCount = Dataclasses.safeGetInt(cursor, PENDING_ITEMS_COUNT);
				dataclassStats.fLastUpdateTime = Dataclasses.safeGetLong(cursor, LAST_UPDATE_TIME);
			}
		} finally {
			cursor.close();
		}
		
		return dataclassStats;
	}
	
	/**
	 * A null accountName gives the same selection as the two-argument overload. Otherwise the
	 * query becomes "dataclass_name=? and account_name=?" with params {dataclassName,
	 * accountName}.
	 */
	public static Dataclasses$DataclassStatistics getByDataclassName (ContentResolver cr,	String dataclassName, String accountName) {
					
		Dataclasses$DataclassStatistics dataclassStats = null;
		String selection;
		String[] params; 
		Cursor cursor;
		
		selection = DATACLASS_NAME + "=? ";
		params = new String[] {dataclassName};
		
		if (accountName != null)
		{
			// The settings column constant is used here. Its value, account_name, is the same as
			// this table's ACCOUNT_NAME.
			selection += "and "+Dataclasses$DataclassSettingsColumns.ACCOUNT_NAME + "=?";
					
			params = new String[] {dataclassName, accountName}; 
		}
		
		cursor = cr.query(
				Dataclasses$DataclassStatistics.CONTENT_URI, 
				PROJECTION,
				selection,
				params,
				null);
		
		try {
			// Only the first row is read, and the cursor is closed in finally even when a read
			// throws.
			if (cursor.moveToFirst()) {
				dataclassStats = new Dataclasses$DataclassStatistics();
				dataclassStats.setId(Dataclasses.safeGetLong(cursor, _ID));
				dataclassStats.setDataclassName(Dataclasses.safeGetString(cursor, DATACLASS_NAME));
				dataclassStats.setLastSyncTime(Dataclasses.safeGetLong(cursor, LAST_SYNC_TIME));
				dataclassStats.setLastSyncStatus(Dataclasses.safeGetInt(cursor, LAST_SYNC_STATUS));
				dataclassStats.setLastSuccessSyncTime(Dataclasses.safeGetLong(cursor, LAST_SUCCESS_SYNC_TIME));
				dataclassStats.setTotalItemsCount(Dataclasses.safeGetInt(cursor, TOTAL_ITEMS_COUNT));
				dataclassStats.setSyncedItemsCount(Dataclasses.safeGetInt(cursor, SYNCED_ITEMS_COUNT)); 
				dataclassStats.setPendingItemsCount(Dataclasses.safeGetInt(cursor, PENDING_ITEMS_COUNT));
				dataclassStats.setLastUpdateTime(Dataclasses.safeGetLong(cursor, LAST_UPDATE_TIME));
			}
		} finally {
			cursor.close();
		}
		
		return dataclassStats;
	}
}
