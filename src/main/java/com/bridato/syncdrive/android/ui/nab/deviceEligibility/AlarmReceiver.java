package com.bridato.syncdrive.android.ui.nab.deviceEligibility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the device eligibility alarms: an alarm sends the eligibility check as wakeful work and
 * records when it went off; after a reboot, when alarms are lost, they are scheduled again.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmListener listener = new AlarmListener();
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            WakefulIntentService.scheduleAlarms(listener, context, true);
        } else {
            context.getSharedPreferences(WakefulIntentService.NAME, 0).edit()
                    .putLong(WakefulIntentService.LAST_ALARM, System.currentTimeMillis()).commit();
            listener.sendWakefulWork(context);
        }
    }
}
