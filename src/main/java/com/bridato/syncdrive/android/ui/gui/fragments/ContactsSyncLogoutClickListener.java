/*
 * Handles the Yes button of the sign-out confirmation, and does something only when the
 * nab_logout_enabled resource is true. It logs out at once unless contacts may still need backing
 * up. In that case it hands over to startContactsSync, which waits for a running sync or starts
 * one before logging out.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.content.DialogInterface;

import com.bridato.syncdrive.android.ui.R;
import com.torsavio.android.sync.provider.Dataclasses$DataclassStatistics;

class ContactsSyncLogoutClickListener implements DialogInterface.OnClickListener {
	
	final SlidingMenuFragment fragment;
	
	final Activity activity;
	
	ContactsSyncLogoutClickListener(SlidingMenuFragment fragment, Activity activity) {
		this.fragment = fragment;
		this.activity = activity;
	}
	  
      @Override
      public void onClick(DialogInterface dialog, int which) {
          dialog.cancel();
          boolean isNabEnabled = fragment.getResources().getBoolean(R.bool.nab_logout_enabled);
          if( isNabEnabled ){
              String selectedDcsString = fragment.getSelectedDataClasses(activity);
              boolean startlogoutTask = false;
              // A contact sync that is already registered always takes the sync path, where the
              // fragment waits for its broadcast.
              if (!fragment.isContactSyncRegistered()) {
                  // This is a substring test on the comma-joined string, so any selected type
                  // containing contacts.sync counts.
                  if (!selectedDcsString.contains("contacts.sync")) {
                      startlogoutTask = true;
                  } else {
                      int pendingCount = 0;
                      Dataclasses$DataclassStatistics dcStat = Dataclasses$DataclassStatistics.getByDataclassName(
                              fragment.getActivity().getContentResolver(), "contacts");
                      // A missing statistics row counts as zero pending. For example, null stats
                      // lead straight to logout, while three pending items start the sync instead.
                      if (dcStat != null) {
                          pendingCount = dcStat.getPendingItemsCount();
                      }
                      if (pendingCount <= 0) {
                          startlogoutTask = true;
                      }
                  }
              }
              
              if (startlogoutTask) {
                  fragment.logOut(activity, selectedDcsString);
              } else {
                  fragment.startContactsSync(activity, selectedDcsString);
              }
            }
      }
  }
