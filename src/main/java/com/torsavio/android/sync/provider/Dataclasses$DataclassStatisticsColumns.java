package com.torsavio.android.sync.provider;

public interface Dataclasses$DataclassStatisticsColumns {

	public static final String DATACLASS_NAME = "dataclass_name";

	public static final String LAST_SYNC_TIME = "last_sync_time";

	/**
	 * Expected to hold one of the SYNC_STATUS_* values defined in Dataclasses.
	 */
	public static final String LAST_SYNC_STATUS = "last_sync_status";

	public static final String LAST_SUCCESS_SYNC_TIME = "last_success_sync_time";

	/**
	 * The total number of items on the phone
	 */
	public static final String TOTAL_ITEMS_COUNT = "total_items_count";

	/**
	 * Number of items are currently being synced
	 */
	public static final String PENDING_ITEMS_COUNT = "pending_items_count";

	/**
	 * Number of items that have been synced successfully
	 */
	public static final String SYNCED_ITEMS_COUNT = "synced_items_count";

	/**
	 * Stored as a long (milliseconds).
	 */
	public static final String LAST_UPDATE_TIME = "last_update_time";

	public static final String ACCOUNT_NAME = "account_name";
}
