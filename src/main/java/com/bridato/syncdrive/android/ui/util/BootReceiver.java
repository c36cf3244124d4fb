/*
 * Handles a received broadcast, which its log message calls the boot event: it restarts the sync
 * configuration timer, cancels any wait for Wi-Fi, and starts EligibilityCheckService with the
 * action "device_rebooted" through sendWakefulWork. No state is kept between broadcasts.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.content.Intent;

import com.bridato.syncdrive.android.model.application.InjectedBroadcastReceiver;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.ui.nab.deviceEligibility.EligibilityCheckService;

import javax.inject.Inject;

public class BootReceiver extends InjectedBroadcastReceiver{

    @Inject
    Log mLog;

    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;

    @Inject
    SyncUtils mSyncUtils;

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive is called before any injected field is used.
        super.onReceive(context, intent);
        mLog.debug("BootReceiver","onReceive - boot event received");
        mSyncConfigurationPrefHelper.restartTimer();
        mSyncUtils.cancelWaitingForWifi();

        final Intent eligibilityCheckServiceIntent = new Intent(context,
                                                                EligibilityCheckService.class);
        // The action string tells EligibilityCheckService that this request comes from the reboot
        // path.
        eligibilityCheckServiceIntent.setAction("device_rebooted");
        EligibilityCheckService.sendWakefulWork(context,
                                                eligibilityCheckServiceIntent);

    }
}
