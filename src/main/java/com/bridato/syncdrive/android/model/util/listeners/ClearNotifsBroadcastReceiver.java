/*
 * Cancels a notification when a broadcast carries its id in the "notifid" extra, using the system
 * NotificationManager.
 */
package com.bridato.syncdrive.android.model.util.listeners;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ClearNotifsBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.hasExtra("notifid")) {
            int notifId = intent.getIntExtra("notifid", -1);
            // A negative id, including the -1 default from getIntExtra, is skipped, so nothing is
            // cancelled.
            if (notifId >= 0) {
                NotificationManager notifsMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notifsMgr.cancel(notifId);
            }
        }
    }
}
