/*
 * Captures the context and start flags of a backup request. When the update check reports back, it
 * passes them and the mandatory-update result to SyncUtils.startBackupTask, then returns that same
 * result unchanged to its caller.
 */
package com.bridato.syncdrive.android.model.util.sync;

import android.content.Context;

/**
 * Starts the backup that asked for the update check, once the check is done.
 */
class SyncUtilsUpdateCheckCallback implements SyncUtils.UpdateCheckCallback {

    private final SyncUtils syncUtils;

    private final Context context;

    private final int flags;

    SyncUtilsUpdateCheckCallback(SyncUtils syncUtils, Context context, int flags) {
        this.syncUtils = syncUtils;
        this.context = context;
        this.flags = flags;
    }

    @Override
    public boolean onUpdateCheckComplete(boolean isMandatoryUpdateAvailable) {
        syncUtils.startBackupTask(context, flags, isMandatoryUpdateAvailable);
        return isMandatoryUpdateAvailable;
    }
}
