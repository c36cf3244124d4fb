/*
 * Runs no UI of its own: onCreate asks the shared UI helper to add the account, logs the outcome,
 * sets the result and finishes in the same call.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.app.Activity;
import android.os.Bundle;

/**
 * Adds the contacts sync account on the device, with contact sync turned on, and reports
 * RESULT_OK once the account exists (RESULT_CANCELED when it could not be added).
 */
public class AddAccountActivity extends NabBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean added = mNabUiUtils.addAccount();
        mLog.debug("AddAccountActivity", "account added: %b", added);
        // A failed add still gives RESULT_OK when the account already exists, so callers only see
        // RESULT_CANCELED when there is no account at all.
        setResult(added || mNabUiUtils.cloudAccountExists() ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void initView() {
    }
}
