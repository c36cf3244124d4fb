/*
 * For each data class, gathers the recorded status values from the account's preferences and the
 * synced-record count from that class's database. A result event holding both is then set as this
 * event's parent. The database account is chosen once, before the loop, and each database is
 * closed after its count is read.
 */
package com.torsavio.android.handler;

import com.torsavio.android.Scheduler.SchedulerUtils;
import com.torsavio.android.wsg.Params;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFactory;

import java.util.Hashtable;

/**
 * Answers "sp/action/getLastSyncStatus" with the state the last sync left for each data class of
 * the account (those named on the event, else the supported ones, contacts by default): the
 * number of items its snapshot holds as synced, and the status and times DataclassStatisticsHandler
 * recorded. The result carries the counts under the data class names, and all of it as text in
 * "results_0".
 */
public class LastSyncStatusHandler extends AbstractHandler implements Params {

    private static final String[] RECORDED = { "lastSyncStatus_", "lastSyncTime_", "lastSuccessfulSyncTime_" };

    public LastSyncStatusHandler() {
        super("sp/action/getLastSyncStatus/complete");
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference reference) throws DatabaseException {
        String accountName = (String) event.getProperty("accountName");
        String googleAccount = (String) event.getProperty("googleAccountName");
        String[] dataclasses = (String[]) event.getProperty("SYNC_DATACLASSES");
        if (dataclasses == null) {
            // SYNC_DATACLASSES on the event wins; otherwise the class names come from the
            // supported-classes preference.
            dataclasses = SchedulerUtils.toSyncTypeNames(fPreferences.getInt("smSupportedDataClasses", 1));
        }
        // the snapshot is kept under the same account the statistics handler counts it under
        String databaseAccount = googleAccount != null ? googleAccount : accountName;
        if ((databaseAccount == null || !databaseAccount.contains("@gmail"))
                && !fPreferences.getBoolean("device_tablet_type", false)) {
            databaseAccount = "Backup Assistant";
        }

        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        Hashtable<String, String> statuses = new Hashtable<String, String>();
        // Statuses are read under the plain account name, not the database account chosen above.
        Preferences accountPreferences = getAccountPreferences(accountName);
        for (String dataclass : dataclasses) {
            for (String recorded : RECORDED) {
                // Keys join the prefix and the class name, such as lastSyncStatus_contacts;
                // missing values are skipped, since a Hashtable can't hold null.
                Object value = accountPreferences.getValue(recorded + dataclass);
                if (value != null) {
                    statuses.put(recorded + dataclass, value.toString());
                }
            }
            DatabaseFactory factory = (DatabaseFactory) fContext.getService(DatabaseFactory.class.getName());
            Database database = factory.getDatabase(dataclass, databaseAccount);
            // Without a database, the class gets no count at all rather than 0.
            if (database != null) {
                try {
                    int synced = database.getSyncedRecordsCount();
                    properties.put(dataclass, Integer.valueOf(synced));
                    // The count goes in twice: as an Integer under the class name and as text in
                    // the statuses table.
                    statuses.put(dataclass, Integer.toString(synced));
                } finally {
                    database.close();
                }
            }
        }
        log.debug("LastSyncStatusHandler", "last sync status of %s: %s", accountName, statuses);
        properties.put("results_0", statuses);
        event.setParent(new Event(null, null, properties, 0, event.getAttachment()));
    }
}
