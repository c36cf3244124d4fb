/*
 * Continues after the restore-notification check by starting the initial backup if necessary,
 * whether the check succeeded or failed.
 */
package com.bridato.syncdrive.android.model.nab;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;

class SyncManagerService$6$1 extends AbstractGuiCallback<Boolean> {
    final SyncManagerService$6 parent;

    SyncManagerService$6$1(SyncManagerService$6 parent) {
        this.parent = parent;
    }

    @Override
    public final void onSuccess(Boolean result) {
        this.parent.service.mLog.debug(SyncManagerService.TAG, "RestoreNotificationTask:onSuccess, may attempt initial backup if necessary");
        // Uses the Context captured by the enclosing callback, so both outcomes run the same
        // backup step.
        this.parent.service.startInitialBackupIfNecessary(this.parent.context);
    }

    @Override
    public final boolean onError(Exception ex) {
        this.parent.service.startInitialBackupIfNecessary(this.parent.context);
        return true;
    }
}
