/*
 * Rewrites stored data-change timestamps: each of six preference keys is read, and only keys
 * holding a non-zero value are overwritten with the same current time. Keys still at zero stay
 * unset, so a category that was never stamped is not marked as changed.
 */
package com.bridato.syncdrive.android.model.application;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;

import javax.inject.Inject;
import javax.inject.Singleton;

// handle timeChange
@Singleton
public class TimeChange implements Constants {

    /**
     * Store holding every timestamp this class reads and writes.
     */
    private final PreferencesEndPoint preferencesEndPoint;

    @Inject
    public TimeChange(PreferencesEndPoint preferencesEndPoint) {
        this.preferencesEndPoint = preferencesEndPoint;
    }

    /**
     * Resets every data change timestamp that has already been set to the current time.
     */
    public final void updateChangeTimestamps() {
        // Read once so that every rewritten key gets the identical value; for example, if now is
        // 5000, a key holding 1200 becomes 5000 while a key holding 0 stays 0.
        long now = System.currentTimeMillis();
        // Zero is also the default for an absent key, so missing keys and never-set keys are
        // treated the same way and skipped.
        long lastTimestampAll = preferencesEndPoint.getLong("data_change_type_all_timestamp", 0L);
        if (lastTimestampAll != 0L) {
            preferencesEndPoint.putLong("data_change_type_all_timestamp", now);
        }

        // The remaining five keys follow the same read, check and write pattern without a local
        // variable.
        if (preferencesEndPoint.getLong("data_change_type_album_timestamp", 0L) != 0L) {
            preferencesEndPoint.putLong("data_change_type_album_timestamp", now);
        }

        if (preferencesEndPoint.getLong("data_change_type_delete_timestamp", 0L) != 0L) {
            preferencesEndPoint.putLong("data_change_type_delete_timestamp", now);
        }

        if (preferencesEndPoint.getLong("data_change_type_favorite_timestamp", 0L) != 0L) {
            preferencesEndPoint.putLong("data_change_type_favorite_timestamp", now);
        }

        if (preferencesEndPoint.getLong("data_change_type_upload_timestamp", 0L) != 0L) {
            preferencesEndPoint.putLong("data_change_type_upload_timestamp", now);
        }

        if (preferencesEndPoint.getLong("data_change_type_share_timestamp", 0L) != 0L) {
            preferencesEndPoint.putLong("data_change_type_share_timestamp", now);
        }
    }
}
