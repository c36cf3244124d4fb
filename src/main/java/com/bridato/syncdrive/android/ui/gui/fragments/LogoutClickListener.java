/*
 * Handles the Yes button of the backup-failed dialog: it logs out anyway, using the data classes
 * that were captured when the dialog was built.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.content.DialogInterface;

class LogoutClickListener implements DialogInterface.OnClickListener {
	
	final SlidingMenuFragment fragment;
	
	final Activity activity;
	
	final String selectedDcsString;

	LogoutClickListener(SlidingMenuFragment fragment, Activity activity, String selectedDcsString) {
		this.fragment = fragment;
		this.activity = activity;
		this.selectedDcsString = selectedDcsString;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	dialog.cancel();
        fragment.logOut(activity, selectedDcsString);
    }
}
