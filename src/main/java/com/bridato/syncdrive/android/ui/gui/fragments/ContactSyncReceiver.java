/*
 * Closes the sign-out flow once a contact sync that was already running reports back.
 * startContactsSync registers it through LocalBroadcastManager, and logOut or
 * showSyncFailureDialog unregisters it. A success broadcast logs out, and a failure broadcast asks
 * the user whether to log out anyway.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ContactSyncReceiver extends BroadcastReceiver {
	
	final SlidingMenuFragment fragment;
  	ContactSyncReceiver(SlidingMenuFragment fragment) {
		this.fragment = fragment;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        // The waiting dialog is dismissed for either result, and the null check covers a broadcast
        // that arrives before startContactsSync has made the dialog.
        if (fragment.progressDialog != null) {
            if (fragment.progressDialog.isShowing()) {
            	fragment.progressDialog.dismiss();
            }
        }
        // The data classes are read again at this point rather than taken from when the wait
        // began.
        if (intent.getAction().equals("com.sync.contacts.success")) {
            fragment.mLog.debug("SlidingMenuFragment", "Contact Sync Success Broadcast Received");
            Activity activity = fragment.getActivity();
            fragment.logOut(activity, fragment.getSelectedDataClasses(activity));
        } else if (intent.getAction().equals("com.sync.contacts.failure")) {
        	fragment.mLog.debug("SlidingMenuFragment", "Contact Sync Failure Broadcast Received");
            Activity activity = fragment.getActivity();
            fragment.showSyncFailureDialog(activity, fragment.getSelectedDataClasses(activity));
        }
    }
}
