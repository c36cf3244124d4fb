/*
 * Static helpers that decide whether the periodic event sync is due and record when it finished.
 * syncStart checks the config flag and the elapsed time before queueing a rating points update,
 * and syncCompleted stores the current time that the next check measures from.
 */
package com.welmerix.appenrich.android.sdk.appevent;

import com.welmerix.appenrich.android.sdk.config.ConfigManager;
import com.welmerix.appenrich.android.sdk.param.Params;
import com.welmerix.appenrich.android.sdk.rating.RatingPointsTableUpdate;
import com.welmerix.appenrich.android.sdk.sync.SyncTaskQueue;
import com.welmerix.appenrich.android.sdk.utils.DateUtils;
import com.welmerix.appenrich.android.sdk.utils.Log;

public class EventSyncTask {

    private static boolean isSyncRequired(ConfigManager configManager) {
        long previousSyncDate = configManager.get().getLastEventSyncDate();
        long currentDate = DateUtils.now();
        long eventSyncInterval = configManager.get().getEventSyncInterval();
        // -1 means no sync was ever recorded, so that case always syncs. Otherwise the gap is
        // divided by 1000 to match the interval's seconds, e.g. 700000000 gives 700000 > 604800
        // under the one-week default.
        return previousSyncDate == -1 || (currentDate - previousSyncDate) / 1000 > eventSyncInterval;
    }

    public static void syncStart(ConfigManager configManager, Params params) {
        if(configManager.isEventSyncEnabled() == false || isSyncRequired(configManager) == false) {
            Log.debug("EventSyncTask: Sync not required!");
            return;
        }

        Log.debug("EventSyncTask: Syncing, date=" + DateUtils.dateToIso8601String(DateUtils.now()));

        SyncTaskQueue.getInstance().add(new RatingPointsTableUpdate(params));
    }

    public static void syncCompleted(ConfigManager configManager) {
        Log.debug("EventSyncTask: Synced, date=" + DateUtils.dateToIso8601String(DateUtils.now()));
        configManager.setLastEventSyncDate(DateUtils.now());
    }

}
