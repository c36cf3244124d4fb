/*
 * Broadcast receiver that closes the contact picker and marks it exiting when the app-exit
 * broadcast arrives.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ContactsListActivity$ApplicationExitEventReceiver extends BroadcastReceiver {
    ContactsListActivity activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.activity.mLog.debug("gui.activities.ContactsListActivity", "ApplicationExitEventReceiver.onReceive");
        this.activity.finish();
        // Exiting runs while holding the RootActivity class lock, so exits that lock the same
        // class run one at a time.
        synchronized (RootActivity.class) {
            this.activity.exitApplication();
        }
    }
}
