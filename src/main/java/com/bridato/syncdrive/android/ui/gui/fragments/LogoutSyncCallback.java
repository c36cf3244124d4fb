package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;

import com.bridato.syncdrive.android.model.util.sync.SyncUtils;

/**
 * Ends a freshly started contacts sync: on success it logs out, and on failure it asks whether to
 * log out anyway.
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
         public final void onSyncFailed(int errorcode) {
		     fragment.showSyncFailureDialog(activity, selectedDcsString);
         }

         @Override
         public final void onSyncSuccess() {
             fragment.logOut(activity, selectedDcsString);
         }
}
