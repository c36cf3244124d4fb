/*
 * Reacts to a broadcast that reports a read-only mount by backing up public files to external
 * storage, but only when they are not already on the external SD card and the phone storage state
 * confirms read-only access.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.bridato.syncdrive.android.model.application.InjectedBroadcastReceiver;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler.DetectionReason;

import javax.inject.Inject;

public class SdCardMountedReadOnlyReceiver extends InjectedBroadcastReceiver {

    @Inject
    Storage mStorage;
    @Inject
    DataStorage mDataStorage;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // Only react when the mount is reported as read-only
        if (!intent.getBooleanExtra("read-only", false)) {
            // A missing read-only extra defaults to false, so such intents are ignored.
            return;
        }

        // The flag is checked first, so the storage state is queried only when public files are
        // not already on the SD card.
        if (!mDataStorage.publicFilesOnExternalSdCard
                && Environment.MEDIA_MOUNTED_READ_ONLY.equals(mStorage.getPhoneStorageState(
                        "SdCardMountedReadOnlyReceiver", DetectionReason.READ_WRITE_ACCESS))) {

            mDataStorage.backupPublicFilesToExternalStorage("SdCardMountedReadOnlyReceiver");
        }
    }
}
