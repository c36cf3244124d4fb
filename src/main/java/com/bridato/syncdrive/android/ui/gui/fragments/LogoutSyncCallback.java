package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;

import com.bridato.syncdrive.android.model.util.sync.SyncUtils;

/**
 * Ends a freshly started contacts sync: once the sync has started it logs out, and when it ends
 * with an error code it asks whether to log out anyway.
 */
class LogoutSyncCallback implements SyncUtils.ContactsSyncCallback {

	final SlidingMenuFragment fragment;
	
	final Activity activity;
	
	final String selectedDcsString;

	LogoutSyncCallback(SlidingMenuFragment fragment, Activity activity, String selectedDcsString) {
		this.fragment = fragment;
		this.activity = activity;
		this.selectedDcsString = selectedDcsString;
	}
	
	 @Override
         public final void onFinished(int errorcode) {
		     fragment.showSyncFailureDialog(activity, selectedDcsString);
         }

         @Override
         public final void onStarted() {
             fragment.logOut(activity, selectedDcsString);
         }
}
