/*
 * Tracks whether the SD card is present and winds down transfers when it goes, by reacting to
 * storage broadcasts. On eject or unmount, under a static lock, it rechecks that the card is
 * really gone, and lets only the first such event through until the media scanner finishes. It
 * then asks a live app to cancel uploads, shows a toast suited to the interrupted work when in the
 * foreground, and either closes streams and cancels downloads or posts a notification, before
 * broadcasting a card change with insert false. Scanner-finished re-arms that gate and broadcasts
 * insert true, and mounted restores availability with an optional toast.
 */
package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.application.InjectedBroadcastReceiver;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler.DetectionReason;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.sdcardclient.CloseAllStreams;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.NotificationFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;

import javax.inject.Inject;

/**
 * Callback for SD card change actions. Used to obtain information about SD card state.
 */
public class DownloadTask$SdcardBroadcastReceiver extends InjectedBroadcastReceiver {

    private static final String TAG = "datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver";

    /**
     * Static, so removal handling is serialised across all receiver instances; the scanner and
     * mounted branches run outside it.
     */
    private static final Object lock = new Object();

    @Inject
    Log mLog;

    @Inject
    DownloadQueue mDownloadQueue;

    @Inject
    PreferencesEndPoint mPreferencesEndPoint;

    @Inject
    SyncUtils mSyncUtils;

    @Inject
    ApiConfigManager mApiConfigManager;

    @Inject
    Storage mStorage;

    @Inject
    ToastFactory mToastFactory;

    @Inject
    WarningFactory mWarningFactory;

    @Inject
    CloseAllStreams mCloseAllStreams;

    @Inject
    DataStorage mDataStorage;

    @Inject
    UploadQueue mUploadQueue;

    /**
     * Static gate shared by all instances. The first handled eject or unmount clears it, and only
     * MEDIA_SCANNER_FINISHED sets it again, so repeated removal broadcasts for one card are
     * handled once.
     */
    private static boolean ejectAllowed = true;

    /**
     * Static. Cleared on a confirmed removal or when a mount finds storage not mounted; set by the
     * scanner check or a confirmed mount. While false, a mount event may show the resume toast.
     */
    private static boolean sdCardAvailable = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        mLog.debug(TAG, "> onReceive");
        mLog.debug(TAG, intent.getAction());
        mLog.debug(TAG, intent.getDataString());
        mLog.debug(TAG, "onReceive dbgmark mDataStorage.isAppAlive?: %b", mDataStorage.appAlive);

        // if the unmounted action has been intercepted check if the sd card is in fact unmounted or not

        synchronized (lock) {
            if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())
                    || Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
                // If the card still passes a read-only check, the method returns with nothing
                // changed, neither availability nor the gate.
                if (mDataStorage.isSdcardConnected(TAG, DetectionReason.READ_ONLY_ACCESS)) {
                    mLog.debug(TAG, "dbgmark SD card is in fact mounted - returning.");
                    return;
                }

                // Availability is cleared before the gate check, so even a blocked repeat event
                // marks the card as gone.
                sdCardAvailable = false;
                if (!ejectAllowed) {
                    mLog.debug(TAG, "dbgmark Entry not allowed, returning");
                    return;
                }

                ejectAllowed = false;

                mLog.debug(TAG, "media out");

                if (mDataStorage.appAlive) {
                    mLog.debug(TAG,
                            "onReceive app is alive - sending CANCEL_UPLOAD_ACTION intent");
                    final Intent cancelUploadIntent = new Intent("com.bridato.syncdrive.intent.action.CANCEL_UPLOAD");
                    cancelUploadIntent.putExtra("SD_CARD_REMOVED", true);
                    context.sendBroadcast(cancelUploadIntent);
                }

                // These flags are read once here and drive both the toast choice and the
                // notification decision below.
                final boolean isDownloadInProgress = mPreferencesEndPoint
                        .getBoolean("is_download_in_progress_key");
                final boolean isUploadInProgress = mPreferencesEndPoint
                        .getBoolean("is_upload_in_progress_key");
                final boolean isBackupInProgress = mSyncUtils.isBackupInProgress();

                mLog.debug(TAG,
                        "isDownInProgress: %b, isUpInProgress: %b, isBackupInProgress: %b ",
                        isDownloadInProgress,
                        isUploadInProgress,
                        isBackupInProgress
                );

                // Only one toast is shown, and the first matching case wins. With the app not
                // alive, the upload, download and backup flags are tried in that order. After that
                // come an upload from external storage, then locked external storage, and
                // otherwise the generic message. For example, a dead app with both upload and
                // download flags set shows the upload message.
                if (mApiConfigManager.isAppInForeground()) {
                    final boolean uploadingFromExternal = mUploadQueue.isExternalStorageRemoved();
                    mLog.debug(TAG,
                            "is uploading from ext? %b",
                            uploadingFromExternal);

                    if (!mDataStorage.appAlive && isUploadInProgress) {
                        mLog.debug(TAG,
                                "SD card removed unexpectedly and app died. Upload cancelled.");
                        mToastFactory.makeToastFromResId(R.string.sd_removed_upload_cancelled, Toast.LENGTH_LONG).show();
                    } else if (!mDataStorage.appAlive && isDownloadInProgress) {
                        mLog.debug(TAG,
                                "SD card removed unexpectedly and app died. Download cancelled.");
                        mToastFactory.makeToastFromResId(R.string.sd_removed_download_cancelled, Toast.LENGTH_LONG).show();
                    } else if (!mDataStorage.appAlive && isBackupInProgress) {
                        mLog.debug(TAG,
                                "SD card removed unexpectedly and app died. Backup cancelled.");
                        mToastFactory.makeToastFromResId(R.string.sd_removed_backup_cancelled, Toast.LENGTH_LONG).show();
                    } else if (uploadingFromExternal) {
                        mLog.debug(TAG,
                                "SD card removed unexpectedly. Upload cancelled.");
                        mToastFactory.makeToastFromResId(R.string.sd_removed_upload_cancelled, Toast.LENGTH_LONG).show();
                    } else if (mDataStorage.isExternalStorageLocked()) {
                        mLog.debug(TAG,
                                "SD card removed unexpectedly. Download cancelled.");
                        mToastFactory.makeToastFromResId(R.string.sd_removed_download_cancelled, Toast.LENGTH_LONG).show();
                    } else {
                        mLog.debug(TAG,
                                "SD card removed unexpectedly.");
                        mToastFactory.makeToastFromResId(R.string.sd_removed, Toast.LENGTH_LONG).show();
                    }
                }

                // The three branches are exclusive. A live app with locked external storage closes
                // streams and cancels downloads. A dead app is marked alive and notified. A live
                // app with unlocked storage is notified only in some cases.
                if (mDataStorage.appAlive
                        && mDataStorage.isExternalStorageLocked()) {
                    mLog.debug(TAG,
                            "onReceive isExternalStorageLocked true");

                    // Shut down all stream created by the app to Ext Storage
                    mCloseAllStreams.closeAll();
                    mDownloadQueue.cancelAll();
                    // The warning screen opens only when phone storage is not mounted either. A
                    // receiver's context is not an activity, so NEW_TASK is needed to start it.
                    if (!Environment.MEDIA_MOUNTED.equals(mStorage
                            .getPhoneStorageState(TAG, DetectionReason.READ_WRITE_ACCESS))) {
                        mLog.debug(TAG,
                                "onReceive will start WarningActivity");
                        Bundle b = new Bundle();
                        b.putInt("TITLE", R.string.dialog_title_warning_default);
                        b.putInt("HEAD", R.string.memory_card_missing_head);
                        b.putInt("BODY", R.string.memory_card_missing_body);
                        b.putBoolean("BACK_TO_MAIN", true);
                        final Intent warningScreen = new Intent(context, WarningActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        warningScreen.putExtras(b);
                        warningScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(warningScreen);
                    }
                } else if (!mDataStorage.appAlive) {
                    mLog.debug(TAG,
                            "onReceive dbgmark app is dead - notification action");
                    mDataStorage.appAlive = true;
                    showCardRemovedNotification(context, mPreferencesEndPoint);
                } else if (mDataStorage.appAlive && !mDataStorage.isExternalStorageLocked()) {
                    // A running download always notifies. Without one, the notification is skipped
                    // when no upload or backup is running, or when one is running but phone
                    // storage is available and mounted. For example, a backup with phone storage
                    // mounted gets no notification.
                    boolean sendNotification = true; //by default

                    if (!isDownloadInProgress) {
                        if (isUploadInProgress || isBackupInProgress) {
                            if (!mStorage.isStorageAvailable(TAG, DetectionReason.READ_ONLY_ACCESS)) {
                                sendNotification = true;
                            } else if (!Environment.MEDIA_MOUNTED.equals(mStorage
                                    .getPhoneStorageState(TAG, DetectionReason.READ_ONLY_ACCESS))) {
                                sendNotification = true;
                            } else {
                                sendNotification = false;
                            }
                        } else {
                            sendNotification = false;
                        }
                    }

                    if (sendNotification) {
                        showCardRemovedNotification(context, mPreferencesEndPoint);
                    }
                }
                mLog.debug(TAG,
                        "onReceive after isExternalStorageLocked");
                // Reached only for the first confirmed removal, because the early returns above
                // leave onReceive entirely.
                final Intent sdCardChanged = new Intent("com.bridato.syncdrive.android.ui.SD_CARD_CHANGED");
                sdCardChanged.putExtra("com.bridato.syncdrive.android.ui.SD_CARD_INSERT_EXTRA", false);
                context.sendBroadcast(sdCardChanged);
            }
        }
        if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(intent.getAction())) {
            mLog.debug(TAG,
                    "MEDIA_SCANNER_FINISHED");
            // A read-write check recomputes availability once scanning ends, and ejectAllowed is
            // re-armed for the next removal.
            sdCardAvailable = mDataStorage.isSdcardConnected(TAG, DetectionReason.READ_WRITE_ACCESS);
            ejectAllowed = true;
            // if ext storage is mounted and phone storage is not then set ext storage for public files
            if (Environment.MEDIA_MOUNTED.equals(mStorage.getExternalStorageState(TAG, DetectionReason.READ_WRITE_ACCESS))
                    && !Environment.MEDIA_MOUNTED.equals(mStorage.getPhoneStorageState(TAG, DetectionReason.READ_WRITE_ACCESS))) {
                mDataStorage.setPublicFilesOnExternalSdCard(true);
            }
            final Intent sdCardChanged = new Intent("com.bridato.syncdrive.android.ui.SD_CARD_CHANGED");
            sdCardChanged.putExtra("com.bridato.syncdrive.android.ui.SD_CARD_INSERT_EXTRA", true);
            context.sendBroadcast(sdCardChanged);
        }
        String action = intent.getAction();
        // After a recorded removal, a mounted external state restores availability, shows a toast
        // only in the foreground, and returns early. Otherwise availability is cleared whenever
        // the external state is not mounted.
        if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            if (!sdCardAvailable) {
                String storageState = mStorage.getExternalStorageState(TAG, DetectionReason.READ_WRITE_ACCESS);
                if (Environment.MEDIA_MOUNTED.equals(storageState)) {
                    sdCardAvailable = true;
                    if (mApiConfigManager.isAppInForeground()) {
                        mLog.debug(TAG,
                                "*** SD card has been mounted.");
                        String message = context.getString(R.string.sd_mounted_backup_resumes);
                        mToastFactory.makeToastFromText(message, Toast.LENGTH_LONG).show();
                    }
                    mLog.debug(TAG,
                            "< onReceive");
                    return;
                }
            }
            String state = mStorage.getExternalStorageState(TAG, DetectionReason.READ_WRITE_ACCESS);
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                sdCardAvailable = false;
            }
        }
        mLog.debug(TAG,
                "< onReceive");
    }

    /*
     * show notification about interrupted transfers when the sd card is removed
     */
    private void showCardRemovedNotification(Context context, PreferencesEndPoint preferences) {
        final NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // One notification object is reused, and each matching branch overwrites its event info
        // before posting. Download posts under id 2, while backup and plain upload share id 3.
        // Upload is skipped while a backup runs, so the backup message is not replaced.
        final Notification notification = NotificationFactory.getInstance()
                .createAlertNotification(context);

        final Intent i = mWarningFactory
                .getWarningIntent(context, "err_card_not_inserted");

        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // getExtras returns null for an intent without extras, so this relies on getWarningIntent
        // returning one that already carries extras; DO_EXIT is added and the bundle put back.
        Bundle extras = i.getExtras();
        extras.putBoolean("DO_EXIT", true);
        i.putExtras(extras);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent, so
        // DO_EXIT is present even if one was created earlier.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        final boolean isDownloadInProgress = preferences
                .getBoolean("is_download_in_progress_key");

        final boolean isUploadInProgress = preferences
                .getBoolean("is_upload_in_progress_key");

        final boolean isBackupInProgress = mSyncUtils.isBackupInProgress();

        if (isDownloadInProgress) {
            final String fileName = preferences
                    .getString("download_in_progress_name_key");
            mLog.debug(TAG,
                    "isDownloadInProgress dbgmark true, filename: %s",
                    fileName);
            notification.setLatestEventInfo(context, context.getString(
                    R.string.notification_title_file_transfer), fileName, pendingIntent);
            // The flag is cleared so later removal handling no longer sees this download as in
            // progress.
            preferences.putBoolean("is_download_in_progress_key", false);
            NotificationUtils.notifyWithVisibility(nm, 2,
                    notification);
        }
        if (isBackupInProgress) {
            final String fileName = preferences
                    .getString("upload_in_progress_name_key");
            mLog.debug(TAG,
                    "isBackupInProgress dbgmark true, filename: %s",
                    fileName);
            notification.setLatestEventInfo(context, context.getString(R.string.notification_backup_stopped),
                    fileName, pendingIntent);
            // Records the backup as interrupted; unlike the transfer flags, no preference is
            // cleared here.
            mSyncUtils.markBackupInterrupted();
            NotificationUtils.notifyWithVisibility(nm,
                    3, notification);
        }
        if (isUploadInProgress && !isBackupInProgress) {
            final String fileName = preferences
                    .getString("upload_in_progress_name_key");
            mLog.debug(TAG,
                    "isUploadInProgress dbgmark true, filename: %s",
                    fileName);
            notification.setLatestEventInfo(context, context.getString(
                    R.string.notification_title_file_transfer), fileName, pendingIntent);
            // Clearing the upload flag keeps later removal events from reporting this upload
            // again.
            preferences.putBoolean("is_upload_in_progress_key", false);
            NotificationUtils.notifyWithVisibility(nm, 3, notification);
        }
    }
}
