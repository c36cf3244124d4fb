/*
 * Decides whether the battery counts as low, meaning not charging and below a percentage
 * threshold, and shows a warning activity only in that case. showWarning checks the level again on
 * each call, so a warning is never shown while the device is charging.
 */
package com.bridato.syncdrive.android.ui.p2p.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;

public class BatteryLevelManager {

    final Context context;
    /**
     * Threshold in percent, for example 20 for twenty percent.
     */
    final int batteryThreshold;

    public BatteryLevelManager(Context context, int batteryThreshold) {
        this.context = context;
        this.batteryThreshold = batteryThreshold;
    }

    public final boolean isBatteryLow() {
        // Passing a null receiver returns the current sticky battery intent without registering
        // anything.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Only the CHARGING status skips the check. FULL, discharging or a missing status (-1) all
        // go on to the level comparison.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
        if (isCharging) {
            return false;
        } else {
            float batteryLevel = (float) batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            float batteryScale = (float) batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Example: level 15 and scale 100 give 0.15, which is below 20 / 100.0F = 0.2, so the
            // battery is low. The float divisor keeps 20 from turning into 0 through integer
            // division.
            float batteryLevelFraction = batteryLevel / batteryScale;
            // the threshold is given in percent
            return batteryLevelFraction < batteryThreshold / 100.0F;
        }
    }

    /**
     * Uses the same extras and flags as the mobile-data warning in AutoConnectHandler.
     */
    public final void showWarning(String title, String message) {
        if (isBatteryLow()) {
            Intent intent = new Intent(context, WarningActivity.class);
            intent.putExtra("TITLE_FULL", title);
            intent.putExtra("BODY_FULL", message);
            intent.putExtra("checking_initial_sync", false);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }
}
