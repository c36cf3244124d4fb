/*
 * Has no layout: once the base class lets it run, it hands SyncUtils a backup request with flag 1
 * and finishes right away.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;

import com.bridato.syncdrive.android.model.util.sync.SyncUtils;

import javax.inject.Inject;

/**
 * Starts a manual backup of the content whose backup is on, and closes; its progress shows in
 * the notification. Over mobile data the user is asked first.
 */
public class BackupNowActivity extends BaseActivity {

    @Inject
    SyncUtils mSyncUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class exits first, no backup is started.
        if (getExited()) {
            return;
        }
        mSyncUtils.startBackup(this, 1);
        finish();
    }
}
