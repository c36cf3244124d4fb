/*
 * Starts SmsReceiverService for the broadcasts it forwards while holding a partial wake lock
 * shared by all starts, so the device stays awake until the service finishes. Each start acquires
 * the lock, and the service calls releaseWakeLockFor when done; the lock object serialises both
 * paths.
 */
package com.bridato.syncdrive.android.ui.messaging;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * BroadcastReceiver that forwards every broadcast except SMS_RECEIVED to SmsReceiverService
 */
@SuppressLint("NewApi")
public class SmsReceiver extends BroadcastReceiver {

    static PowerManager.WakeLock wakeLock;
    static final Object lock = new Object();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!action.equals("android.provider.Telephony.SMS_RECEIVED")) {
            intent.setClass(context, SmsReceiverService.class);
            // The service receives this receiver's result code in the result extra.
            intent.putExtra("result", getResultCode());
            startWakeLockService(context, intent);
        }
    }

    private static void startWakeLockService(Context context, Intent intent) {
        synchronized (lock) {
            if (wakeLock == null) {
                // This is called from BroadcastReceiver context; the service class is defined in the intent.
                final PowerManager manager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StartingAlertService");
                // Not reference counted, so a single release undoes any number of acquires.
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();
            context.startService(intent);
        }
    }

    public static void releaseWakeLockFor(Service service, int startId) {
        synchronized (lock) {
            if (wakeLock != null) {
                // stopSelfResult returns true only when startId is the most recent start, so the
                // lock stays held while newer starts are still pending.
                boolean empty = service.stopSelfResult(startId);
                if(empty) {
                    wakeLock.release();
                }
            }
        }
    }
}
