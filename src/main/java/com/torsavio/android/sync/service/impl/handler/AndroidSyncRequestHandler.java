/*
 * Turns an "sp/action/clientSync" event into an ACTION_SYNC_PENDING broadcast to the client and
 * ignores all other events. The account name comes either from the first mapping found for the
 * "deviceUserName" property or from an ACCOUNT_NAME key already in the properties. In both cases
 * the Serializable properties are copied as intent extras. The broadcast is sent only when a
 * String account name ends up among the extras, and only to the app's package and receivers
 * holding the notifications permission.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.torsavio.android.handler.AbstractHandler;
import com.torsavio.android.sync.provider.Settings$MappingsTable;
import com.torsavio.android.sync.utils.SyncServiceConstants;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class AndroidSyncRequestHandler extends AbstractHandler implements SyncServiceConstants {

    private static final String LOG_TAG = AndroidSyncRequestHandler.class.getSimpleName();

    public AndroidSyncRequestHandler() {
        super(null);
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference ref) {
        String accountName = null;

        if ("sp/action/clientSync".equals(event.getName())) {
            // Broadcast the sync request to the client and log
            Intent syncPendingIntent = new Intent("com.minonia.android.sync.notifications.ACTION_SYNC_PENDING");

            if (event.getProperties() != null && !event.getProperties().isEmpty()) {
                // deviceUserName takes priority. If it is present but has no mapping, any
                // ACCOUNT_NAME already in the properties is not copied, so nothing is broadcast.
                if (event.getProperties().containsKey("deviceUserName")) {

                    String deviceUserName = (String) event.getProperties().get("deviceUserName");
                    Cursor cursor = Settings$MappingsTable.readMappingsByDeviceUserName(
                            ((Context) fContext.getService(Context.class.getName())).getContentResolver(), deviceUserName);
                    if (cursor != null && cursor.moveToFirst()) {
                        // only the first mapping of the DeviceUserName is used
                        accountName = cursor.getString(cursor.getColumnIndex("mdn_number"));
                        // Writing the mapped name into the properties before copying them puts it
                        // in the intent, and the event itself also keeps the resolved name.
                        event.getProperties().put("com.minonia.android.sync.extra.ACCOUNT_NAME", accountName);
                        syncPendingIntent.putExtras(hashtableToBundle(event.getProperties()));
                        cursor.close();
                    } else {
                        log.debug(LOG_TAG, "No Record found for this DeviceUserName");
                    }
                } else if (event.getProperties().containsKey("com.minonia.android.sync.extra.ACCOUNT_NAME")) {
                    syncPendingIntent.putExtras(hashtableToBundle(event.getProperties()));
                }
            }
            // getStringExtra returns null when the extra is missing or is not a String, and in
            // that case no broadcast is sent.
            if ((accountName = syncPendingIntent.getStringExtra("com.minonia.android.sync.extra.ACCOUNT_NAME")) != null) {
                log.debug(LOG_TAG, "AndroidSyncRequestHandler|SYNC: Broadcasting sync request to client, Intent = " + syncPendingIntent);
                Context context = (Context) fContext.getService(Context.class.getName());
                syncPendingIntent.setPackage(context.getPackageName());
                context.sendBroadcast(syncPendingIntent, "com.minonia.android.sync.permission.RECEIVE_NOTIFICATIONS");
            } else {
                log.debug(LOG_TAG, "AndroidSyncRequestHandler|SYNC: AccountName not Found for given DeviceUserName");
            }

        }
    }

    /**
     * Values that are not Serializable are skipped, so an Intent stored as a property, for
     * example, never reaches the bundle. Keys are cast to String, so a key of any other type would
     * throw.
     */
    private Bundle hashtableToBundle(Hashtable table) {
        Enumeration enumerator = table.keys();
        Bundle bundle = new Bundle();

        String key = "";
        while (enumerator.hasMoreElements()) {
            key = (String) enumerator.nextElement();

            if (!(table.get(key) instanceof Serializable)) {
                continue;
            }
            bundle.putSerializable(key, (Serializable) table.get(key));
        }

        return bundle;
    }
}
