/*
 * Broadcast receiver whose only work is handing the clock change to the injected TimeChange.
 */
package com.bridato.syncdrive.android.model.application;

import android.content.Context;
import android.content.Intent;

import javax.inject.Inject;

/**
 * On a change of the clock or the time zone, moves the stored data change timestamps to now.
 */
public class TimeChangeReceiver extends InjectedBroadcastReceiver {

    @Inject
    TimeChange timeChange;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass's handling runs before timeChange is used, and the timestamp update
        // follows on the same call.
        super.onReceive(context, intent);
        timeChange.updateChangeTimestamps();
    }
}
