/*
 * Caches the server's message counts and refetches them only when the cache may be stale. Stale
 * means more than a minute old, a backup status of 1, or a change in either stored last-sync time
 * since the previous fetch. The two last-sync times are read from SharedPreferences on every call,
 * so a sync that writes new times invalidates the cache right away.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

import android.content.SharedPreferences;

import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Singleton;

@Singleton
public class MMCountHandler {

    private MessagesCounts cachedCounts;
    private long lastUpdateTime = 0L;
    private final ServerMessageStore serverMessageStore;
    private final SharedPreferences preferences;
    private final Log log;
    private final PreferencesEndPoint preferencesEndPoint;
    private MmSyncValueMigrationListener migrationListener;
    private long lastMessageSyncTime;
    private long lastCallLogsSyncTime;


    public MMCountHandler(MmSyncValueMigrationListener migrationListener, Log log, ServerMessageStore serverMessageStore,
                          SharedPreferences preferences, PreferencesEndPoint pref) {
        this.log = log;
        this.serverMessageStore = serverMessageStore;
        this.preferences = preferences;
        this.migrationListener = migrationListener;
        this.preferencesEndPoint = pref;
        lastMessageSyncTime = readLastSyncTime("message_last_sync_key");
        lastCallLogsSyncTime = readLastSyncTime("call_logs_last_sync_key");
    }

    /**
     * Returns -1 when the key is missing. If the stored value is not a long, it triggers the
     * migration listener and reads again. If that second read also fails, it logs the problem,
     * removes the key and returns -1.
     */
    private long readLastSyncTime(String messagesLastSync) {
        long callLogsTime = -1L;
        try {
            callLogsTime = preferences.getLong(messagesLastSync, -1L);
        } catch (ClassCastException ignored) {
            migrationListener.onMigrationComplete();
            try {
                callLogsTime = preferences.getLong(messagesLastSync, -1L);
            } catch (Exception e) {
                log.error("MMCountHandler", "value is not convertible");
                preferencesEndPoint.remove(messagesLastSync);
            }
        }
        return callLogsTime;
    }

    public final MessagesCounts getMessagesCounts() throws MessageException {
        long messagesLastSyncTime = readLastSyncTime("message_last_sync_key");
        long callLogsTime = readLastSyncTime("call_logs_last_sync_key");
        int mmBackupStatus = preferences.getInt("mm_backup_status", -1);

        // Math.abs also expires the cache when the clock has moved backwards. Because
        // lastUpdateTime starts at 0 and cachedCounts at null, the first call always fetches. For
        // example, a call 30 s after a fetch, with both sync times unchanged and backup status not
        // 1, returns the cached counts.
        if(
                (Math.abs(System.currentTimeMillis() - lastUpdateTime) < 60000L) &&
                mmBackupStatus!=1 &&
                (messagesLastSyncTime == lastMessageSyncTime) &&
                (callLogsTime == lastCallLogsSyncTime) &&
                (cachedCounts != null)
        ) {
            log.debug("MMCountHandler", "not updated, return last, mmBackupStatus: %d, mmTime: %d, callLogsTime: %d",mmBackupStatus,messagesLastSyncTime, callLogsTime);
            return cachedCounts;
        } else {
            // If getCounts throws, the exception propagates and all cached fields keep their old
            // values.
            cachedCounts = serverMessageStore.getCounts();
            lastMessageSyncTime = messagesLastSyncTime;
            lastCallLogsSyncTime = callLogsTime;
            lastUpdateTime = System.currentTimeMillis();
            log.debug("MMCountHandler", "updated value,  mmBackupStatus: %d, mmTime: %d, callLogsTime: %d",mmBackupStatus,lastMessageSyncTime, lastCallLogsSyncTime);
            return cachedCounts;
        }
    }
}
