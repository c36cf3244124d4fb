/*
 * onCreate first listens for the service's finish broadcast, then shows a two-button dialog with
 * the summary terms; the full terms are also passed to the dialog factory. Either button calls
 * sendDecision, which only queues work for EligibilityCheckService. The screen stays open until
 * the service broadcasts that it should finish. The decided flag links the buttons to onDestroy: a
 * screen that finishes without a decision sends the dismissed action, while one torn down for a
 * configuration change sends nothing.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.nab.deviceEligibility.EligibilityCheckService;
import com.bridato.syncdrive.android.ui.nab.util.LargeStringTransaction;

/**
 * Offers the program the account is eligible for, with the terms the eligibility check stored
 * (summary, and the full text on request). Accepting (decision 4) or declining (decision 5) goes to
 * the eligibility service, which records it and closes this screen; leaving without a decision
 * marks the offer as dismissed, to be offered again later.
 */
public class SelectsProgramActivity extends NabBaseActivity {

    /**
     * Sent to the service as the BUNDLE_KEY_USER_DECISION extra.
     */
    static final int DECISION_ACCEPT = 4;
    static final int DECISION_DECLINE = 5;

    /**
     * Set by either button and read in onDestroy to tell a decision from a dismissal.
     */
    private boolean decided = false;
    private CustomAlertDialog programDialog;

    /**
     * Any finish broadcast closes the screen; the contents of the intent are not read.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver,
                new IntentFilter(EligibilityCheckService.INTENT_ACTION_FINISH_ACTIVITY));
        String summary = LargeStringTransaction.getToc_text_summary();
        // Falls back to the full terms when the summary is null or empty.
        if (TextUtils.isEmpty(summary)) {
            summary = LargeStringTransaction.getToc_text_full();
        }
        DialogDetails details = new DialogDetails(this, DialogDetails.MessageType.INFORMATION,
                getString(R.string.app_expired_text), summary, getString(R.string.yes_upgrade),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendDecision(DECISION_ACCEPT);
                    }
                }, getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendDecision(DECISION_DECLINE);
                    }
                });
        // The full terms go to the factory separately from the summary shown as the message.
        programDialog = mDialogFactory.createDialog(details, LargeStringTransaction.getToc_text_full());
        programDialog.setOwnerActivity(this);
        // Cancelling finishes without a decision, so onDestroy reports the offer as dismissed.
        programDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        mDialogFactory.showDialog(this, programDialog);
    }

    /** The decision goes through the expiry check, so terms that went stale are fetched again first. */
    final void sendDecision(int decision) {
        // Set before the work is sent, so the later destruction of the screen is not also reported
        // as a dismissal.
        decided = true;
        Intent intent = new Intent(getApplicationContext(), EligibilityCheckService.class);
        intent.setAction(EligibilityCheckService.ACTION_CHECK_EXPIRED);
        // The to-do extra names the decision key, and the decision itself travels under that same
        // key.
        intent.putExtra(EligibilityCheckService.BUNDLE_KEY_ACTION_TO_DO, EligibilityCheckService.BUNDLE_KEY_USER_DECISION);
        intent.putExtra(EligibilityCheckService.BUNDLE_KEY_USER_DECISION, decision);
        // Neither button dismisses the dialog or finishes the screen; the service's finish
        // broadcast closes it.
        EligibilityCheckService.sendWakefulWork(getApplicationContext(), intent);
    }

    @Override
    protected void onDestroy() {
        // Unregistered to match onCreate, before the dialog is dismissed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        mDialogFactory.dismissDialog(this, programDialog);
        // isFinishing separates leaving from a configuration change: a rotation recreates the
        // screen and must not report the offer as dismissed.
        if (!decided && isFinishing()) {
            Intent intent = new Intent(getApplicationContext(), EligibilityCheckService.class);
            intent.setAction(EligibilityCheckService.ACTION_USER_DISMISSED);
            EligibilityCheckService.sendWakefulWork(getApplicationContext(), intent);
        }
        super.onDestroy();
    }

    @Override
    public void initView() {
    }
}
