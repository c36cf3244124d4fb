/*
 * Posted by the state observer once provisioning has ended. It dismisses the progress dialog, then
 * either opens the main activity with the current intent when provisioned, or resets the
 * "app.state" setting to 0 after a provisioning error.
 */
package com.bridato.syncdrive.android.ui.nab;

import com.torsavio.android.sync.utils.ContentProviderUtils;

class NabBaseActivity$StateContentObserver$1 implements Runnable {
    final NabBaseActivity$StateContentObserver observer;
    final NabBaseActivity activity;
    final boolean provisioned;

    NabBaseActivity$StateContentObserver$1(NabBaseActivity$StateContentObserver stateContentObserver, NabBaseActivity nabBaseActivity, boolean provisioned) {
        this.observer = stateContentObserver;
        this.activity = nabBaseActivity;
        this.provisioned = provisioned;
    }

    @Override
    public void run() {
        this.activity.dismissProgressDialog();
        if (this.provisioned) {
            // The flag is set before the main activity is launched.
            this.activity.discardHandlerResult = true;
            this.activity.mActivityLauncher.launchMainActivity(this.activity, this.activity.getIntent());
            return;
        }
        ContentProviderUtils.createOrUpdateSetting(this.activity.getContentResolver(), "app.state", 0);
    }
}
