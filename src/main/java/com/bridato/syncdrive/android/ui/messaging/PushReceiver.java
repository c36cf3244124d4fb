/*
 * Lets only multimedia message pushes through and forwards the same intent, with its action, type
 * and extras, to TransactionService, which parses and stores the push. A wake lock is held while
 * the service starts up.
 */
package com.bridato.syncdrive.android.ui.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Receives the WAP pushes of multimedia messages while the app is the default SMS app (it is
 * enabled only then, during a restore or a content transfer) and hands them on to
 * TransactionService under a short wake lock.
 */
public class PushReceiver extends BroadcastReceiver {

    static final String ACTION_WAP_PUSH_DELIVER = "android.provider.Telephony.WAP_PUSH_DELIVER";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Pushes of any other content type are ignored.
        if (ACTION_WAP_PUSH_DELIVER.equals(intent.getAction())
                && "application/vnd.wap.mms-message".equals(intent.getType())) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The lock lapses by itself after 5000 ms; nothing here releases it.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MMS PushReceiver");
            // Long enough for the service to take over the push.
            wakeLock.acquire(5000);
            // Copying the intent keeps the action that TransactionService checks and the push
            // bytes in its data extra.
            Intent service = new Intent(intent);
            service.setClass(context, TransactionService.class);
            context.startService(service);
        }
    }
}
