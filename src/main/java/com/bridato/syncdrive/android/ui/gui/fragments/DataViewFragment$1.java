/*
 * A broadcast receiver tied to a DataViewFragment: when an intent with the SD-card-changed action
 * arrives, it logs two debug lines and asks the fragment's description adapter to refresh its
 * list. Intents with any other action are ignored.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DataViewFragment$1 extends BroadcastReceiver {
    final DataViewFragment fragment;

    DataViewFragment$1(DataViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.bridato.syncdrive.android.ui.SD_CARD_CHANGED".equals(intent.getAction())) {
            this.fragment.mLog.debug("DataViewFragment", "onReceive(intent=SD_CARD_CHANGED_ACTION)");
            this.fragment.mLog.debug("DataViewFragment", "local mode, refresh UI");
            this.fragment.descriptionAdapter.refreshList();
        }
    }
}
