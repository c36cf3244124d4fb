package com.torsavio.android.handler;

import com.torsavio.android.Scheduler.SchedulerUtils;
import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.wsg.Params;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFactory;

/**
 * Records per-dataclass sync statistics into account preferences after a sync, and reports item
 * counts on request.
 */
public class DataclassStatisticsHandler extends AbstractHandler implements
		Params {

	public DataclassStatisticsHandler() {
		super("sp/action/updateDataclassStatistics/complete");
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference reference)
			throws SyncplatformServiceException, DatabaseException {

		if ("sp/action/sync"
				.equals(event.getName())) {
			// Taken once before the loop so every data class in this sync gets the same last-sync
			// and last-successful-sync time.
			Long lastSyncTime = System.currentTimeMillis();
			// Throws before anything is written if the requested data classes are not all
			// supported.
			for (String dataclass : getSyncDataClasses(event, fPreferences)) {
				String primaryUsername = (String) event
						.getProperty("accountName");
				String googleAccount = (String) event
						.getProperty("googleAccountName");

				// Write the last sync status for every data class
				writeIntoAccountsPrefs("lastSyncStatus_"
						+ dataclass, event.getParent().getPriority(),
						3, primaryUsername);

				// Write the last sync time for every data class
				writeIntoAccountsPrefs("lastSyncTime_"
						+ dataclass, lastSyncTime, 4,
						primaryUsername);

				// If status is success, include it as last successful sync as
				// well
				if (event.getParent().getPriority() == 0) {
					// Written only when the status code is 0, so a failed sync leaves the previous
					// successful time in place.
					writeIntoAccountsPrefs(
							"lastSuccessfulSyncTime_"
									+ dataclass, lastSyncTime,
							4, primaryUsername);

                    // Update the count of synced items for every dataclass
					String pickedAccount = pickAccountName(primaryUsername, googleAccount);
					// Unless the account contains "@gmail" or the device is marked as a tablet,
					// counts are read from the "Backup Assistant" database, and are stored under
					// that name rather than the primary user.
					if ((pickedAccount == null || !pickedAccount.contains("@gmail")) && (!fPreferences
                        .getBoolean("device_tablet_type", false))){
						pickedAccount = "Backup Assistant";
					}
					// May return null when the factory reports a configuration error; the count is
					// then skipped for this data class.
					Database db = openDatabase(dataclass, pickedAccount);
					if (db != null) {
						try {
							writeIntoAccountsPrefs(
									"syncedItems_"
											+ dataclass,
									db.getSyncedRecordsCount(),
									3, pickedAccount);
						} finally {
							// Closed in finally so the database is released even if counting
							// throws.
							db.close();
						}
					}
				}
			}

		} else if ("sp/action/updateItemsCountDataclassStatistics"
				.equals(event.getName())) {

			// Fills "totalItems_" and "pendingItems_" entries in the event's own properties
			// instead of preferences, so the caller reads them from the event.
			for (String dataclass : getSyncDataClasses(event, fPreferences)) {

				String primaryUsername = (String) event
						.getProperty("accountName");
				// A refresh that names no account counts the provisioned one (SyncHandler's legacy
				// name), and its statistics row is written under it.
				if (primaryUsername == null && fPreferences.getString("phoneNumber", (String) null) != null) {
					primaryUsername = fPreferences.getString("phoneNumber", (String) null);
					event.getProperties().put("accountName", primaryUsername);
				}
				String googleAccount = (String) event
						.getProperty("googleAccountName");
				String pickedAccount =  pickAccountName(primaryUsername,googleAccount);
				// Same account choice as the sync branch, so counts read here and counts written
				// after a sync come from the same database.
				if ((pickedAccount == null || !pickedAccount.contains("@gmail")) && (!fPreferences
                        .getBoolean("device_tablet_type", false))){
					pickedAccount = "Backup Assistant";
				}
				// Get the total and pending items count and store them in
				// operation parameters
				Database db = openDatabase(dataclass, pickedAccount);
				if (db != null) {
					try {
						event.getProperties().put(
								"totalItems_"
										+ dataclass,
								db.getRecordsCount());
						event.getProperties()
								.put("pendingItems_"
										+ dataclass,
										db.getModifiedRecordsCount());
					} finally {
						db.close();
					}
				}

			}
		}
	}

	/**
	 * The Google account name wins whenever present; otherwise the primary name is used, which may
	 * itself be null.
	 */
	private static String pickAccountName(String primaryAccountName, String googleAccountName) {
		String accountName;
		if (googleAccountName == null)
			accountName = primaryAccountName;
		else
			accountName = googleAccountName;

		return accountName;
	}

	/**
	 * Returns the data classes named on the event, or all classes allowed by the
	 * "smSupportedDataClasses" mask when none are named; throws code 4 if any named class falls
	 * outside that mask.
	 */
	private static String[] getSyncDataClasses(Event event, Preferences prefs)
			throws SyncplatformServiceException {
		int smSupported = prefs.getInt(
				"smSupportedDataClasses", 0);
		// Get list of sync data classes
		String syncDataClass[] = (String[]) event
				.getProperty("SYNC_DATACLASSES");
		if (syncDataClass != null) {
			// Check if requested data class is supported
			if (!SchedulerUtils.hasAllFlags(
					SchedulerUtils.toSyncFlags(syncDataClass), smSupported)) {
				// If not match, error for Unsupported data classes
				throw new SyncplatformServiceException(4);
			}
		} else {
			// If not defined, then get all available dataclasses
			syncDataClass = SchedulerUtils.toSyncTypeNames(smSupported);
		}

		return syncDataClass;
	}

	/**
	 * Returns null when the factory has no database for the tag; callers must check for null.
	 */
	private Database openDatabase(String clientTag, String syncAccountName)
			throws DatabaseException {

		DatabaseFactory derivedDbFactory = (DatabaseFactory) fContext
				.getService(DatabaseFactory.class.getName());
		return derivedDbFactory.getDatabase(clientTag, syncAccountName);
	}

}
