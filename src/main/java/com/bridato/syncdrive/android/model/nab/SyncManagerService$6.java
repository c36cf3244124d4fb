/*
 * Handles the result of authenticating the user to the life server. On success with content check
 * enabled, it runs a RestoreNotificationTask whose callback then starts the initial backup; with
 * content check disabled, it starts the backup directly. On error it only logs, so neither the
 * content check nor the backup runs.
 */
package com.bridato.syncdrive.android.model.nab;

import android.content.Context;

import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.SnsAuthToken;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.RestoreNotificationTask;

class SyncManagerService$6 extends AbstractGuiCallback<SnsAuthToken> {
    final Context context;
    final SyncManagerService service;

    SyncManagerService$6(SyncManagerService service, Context context) {
        this.service = service;
        this.context = context;
    }

    @Override
    public final void onSuccess(SnsAuthToken result) {
        this.service.mLog.debug(SyncManagerService.TAG, "UserEndPointImpl.authUserToLifeServer:onSuccess, attempting content check");
        if (this.service.mApiConfigManager.isContentCheckEnabled()) {
            // The nested callback keeps this object so it can reach both the service and the saved
            // Context.
            RestoreNotificationTask task = this.service.mRestoreNotificationTaskFactory.createRestoreNotificationTask(new SyncManagerService$6$1(this));
            task.setMctTransferPending(true);
            task.execute(new Void[0]);
            // Returning here means the backup starts only from the nested callback, not twice.
            return;
        }
        this.service.startInitialBackupIfNecessary(this.context);
    }

    @Override
    public final boolean onError(Exception ex) {
        this.service.mLog.debug(SyncManagerService.TAG, "UserEndPointImpl.authUserToLifeServer:onError, can not attempt content check and initial backup");
        return true;
    }
}
