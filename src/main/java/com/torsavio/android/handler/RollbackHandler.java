package com.torsavio.android.handler;

import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.wsg.Params;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFactory;

import java.util.Hashtable;

/**
 * Rolls the phone's contacts back to what the last sync left. "sp/action/prepareRollback" answers
 * how many contacts the snapshot of that sync holds (3006 when none); "sp/action/applyRollback"
 * makes the next sync a slow one, which resets the snapshot, sends no deletes and takes the
 * server's copy back to the phone.
 */
public class RollbackHandler extends AbstractHandler implements Params {

    private final String topic;

    public RollbackHandler(String topic) {
        super(topic + "/complete");
        this.topic = topic;
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference reference)
            throws SyncplatformServiceException, DatabaseException {
        String accountName = (String) event.getProperty("accountName");
        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        if ("sp/action/prepareRollback".equals(topic)) {
            String googleAccount = (String) event.getProperty("googleAccountName");
            int synced = snapshotSize(googleAccount != null ? googleAccount : accountName);
            log.debug("RollbackHandler", "snapshot of the last sync holds %d contacts", synced);
            if (synced == 0) {
                throw new SyncplatformServiceException(3006);
            }
            properties.put("prepareRollbackResponse", Integer.valueOf(synced));
        } else {
            fPreferences.putInt("smSyncMode", 201);
            properties.put("applyRollbackResponse", Boolean.TRUE);
        }
        event.setParent(new Event(null, null, properties, 0, event.getAttachment()));
    }

    /** The contacts the snapshot holds, under the account LastSyncStatusHandler reads. */
    private int snapshotSize(String accountName) throws DatabaseException {
        String databaseAccount = accountName;
        if (databaseAccount == null || !databaseAccount.contains("@gmail")
                && !fPreferences.getBoolean("device_tablet_type", false)) {
            databaseAccount = "Backup Assistant";
        }
        DatabaseFactory factory = (DatabaseFactory) fContext.getService(DatabaseFactory.class.getName());
        Database database = factory.getDatabase("contacts", databaseAccount);
        if (database == null) {
            return 0;
        }
        try {
            return database.getSyncedRecordsCount();
        } finally {
            database.close();
        }
    }
}
