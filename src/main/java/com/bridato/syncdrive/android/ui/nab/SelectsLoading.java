/*
 * Registers for the service's done-loading broadcast before showing the progress dialog, so the
 * broadcast can close the screen at any time while it is up. onDestroy undoes both steps in
 * reverse order.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.deviceEligibility.EligibilityCheckService;

/**
 * Progress shown while the eligibility service fetches the program's terms again; it closes when
 * the service reports it is done loading.
 */
public class SelectsLoading extends NabBaseActivity {

    /**
     * Any done-loading broadcast finishes the screen; the contents of the intent are not read.
     */
    private final BroadcastReceiver doneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is a local broadcast registration, so the service must send through
        // LocalBroadcastManager within this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(doneReceiver,
                new IntentFilter(EligibilityCheckService.INTENT_ACTION_DONE_LOADING));
        showProgressDialog(getString(R.string.loading_str));
    }

    @Override
    protected void onDestroy() {
        // Unregistered to match the registration in onCreate, so a late broadcast cannot reach a
        // destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(doneReceiver);
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void initView() {
    }
}
