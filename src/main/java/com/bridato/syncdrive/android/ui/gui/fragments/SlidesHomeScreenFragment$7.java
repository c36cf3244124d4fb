/*
 * Runnable that reacts to one changed preference key, doing nothing once the fragment has lost its
 * activity. The three backup-status keys recompute globalBackupStatus from the preferences and
 * redraw the pending line. They call access$4800 when access$6000 allows, then access$4900 or
 * updateContactsStatus by key. A newer "data_change_type_upload_timestamp" reloads the slides, and
 * "initial_sync_key" calls access$4900.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.SharedPreferences;

class SlidesHomeScreenFragment$7 implements Runnable {
    final String key;
    final SharedPreferences preferences;
    final SlidesHomeScreenFragment fragment;

    SlidesHomeScreenFragment$7(SlidesHomeScreenFragment fragment, String key, SharedPreferences sharedPreferences) {
        this.fragment = fragment;
        this.key = key;
        this.preferences = sharedPreferences;
    }

    @Override
    public void run() {
        if (this.fragment.getActivity() != null) {
            if ("backup_status".equals(this.key) || "mm_backup_status".equals(this.key) || "contacts_backup_status".equals(this.key)) {
                this.fragment.globalBackupStatus = SlidesHomeScreenFragment.access$3800(this.fragment, this.preferences);
                // The pending line is redrawn with false, whatever pendingRefresh currently holds.
                this.fragment.updatePendingStatusLine(this.fragment.globalBackupStatus, false);
                if (SlidesHomeScreenFragment.access$6000(this.fragment)) {
                    SlidesHomeScreenFragment.access$4800(this.fragment, this.preferences);
                }
                // "backup_status" itself triggers nothing past the steps above.
                if ("mm_backup_status".equals(this.key)) {
                    SlidesHomeScreenFragment.access$4900(this.fragment, false);
                } else if ("contacts_backup_status".equals(this.key)) {
                    this.fragment.updateContactsStatus();
                }
            } else if ("data_change_type_upload_timestamp".equals(this.key)) {
                // A missing timestamp reads as 0, so it reloads only if lastRefreshTime is
                // negative; otherwise only an upload newer than the last refresh reloads the
                // slides.
                if (this.fragment.lastRefreshTime < this.preferences.getLong("data_change_type_upload_timestamp", 0)) {
                    this.fragment.refreshHomeSlides(true);
                }
            } else if ("initial_sync_key".equals(this.key)) {
                SlidesHomeScreenFragment.access$4900(this.fragment, false);
            }
        }
    }
}
