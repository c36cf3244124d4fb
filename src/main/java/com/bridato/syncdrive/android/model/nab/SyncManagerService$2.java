/*
 * Runs a sync request taken from a Bundle. It checks for an upgrade first and reports error 14 if
 * checkForUpgrade returns true. Otherwise it starts the sync, passing the trigger Intent through,
 * and stops the service when nothing is left running. Listener stage callbacks fire only when SAS
 * notifications are enabled.
 */
package com.bridato.syncdrive.android.model.nab;

import android.content.Intent;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;

import java.util.HashMap;

class SyncManagerService$2 implements Runnable {
    final Bundle bundle;
    final SyncManagerService service;

    SyncManagerService$2(SyncManagerService service, Bundle bundle) {
        this.service = service;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        try {
            if (this.service.isSasNotificationEnabled()) {
                this.service.mSynclistener.onUpdateCheckStarted();
            }
            // A true result ends the run here, so no sync starts and no later stage callback
            // fires.
            if (this.service.checkForUpgrade(true)) {
                this.service.mSynclistener.onSyncError(14);
                return;
            }
            Intent intent = (Intent) this.bundle.getParcelable("OP_TRIGGER");
            HashMap<String, Object> params = null;
            if (intent != null) {
                params = new HashMap();
                params.put("OP_TRIGGER", intent);
            }
            if (this.service.isSasNotificationEnabled()) {
                this.service.mSynclistener.onSyncStarting();
            }
            // The skipUpdateCheck flag is added only when a trigger Intent created the map; with
            // no Intent, params stays null and initiateSyncNow receives null.
            if (params != null) {
                params.put("skipUpdateCheck", Boolean.valueOf(true));
            }
            this.service.initiateSyncNow(params, null, null);
            if (this.service.isSasNotificationEnabled()) {
                this.service.mSynclistener.onSyncInitiated();
            }
            // The service is stopped only when neither a sync nor another task is ongoing, so it
            // stays up while either is running.
            if (!this.service.mSyncUtils.isSyncOngoing() && !this.service.isTaskOngoing()) {
                this.service.stopService();
            }
        } catch (NabException e) {
            // A NabException reaches the listener with its own code even when SAS notifications
            // are off, and in that case the service is not stopped.
            this.service.mSynclistener.onSyncError(e.getErrorCode());
            this.service.mLog.errorWithThrowable(SyncManagerService.TAG, SyncManagerService.TAG, e);
        }
    }
}
