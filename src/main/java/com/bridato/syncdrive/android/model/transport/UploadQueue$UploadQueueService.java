/*
 * Runs as an Android service that marks the upload queue as running in the shared UploadQueueState
 * and, when the starting intent carries foreground_required, promotes itself to a foreground
 * service with a notification. A null intent, which the system delivers when it recreates a sticky
 * service, starts a fresh backup through SyncUtils unless UploadQueue is already uploading. Both
 * callbacks change the flags while holding the state object's lock. onDestroy clears both flags,
 * so the next start goes through the foreground path again.
 */
package com.bridato.syncdrive.android.model.transport;

import android.app.Notification;
import android.content.Intent;
import android.os.IBinder;

import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;

import javax.inject.Inject;

/**
 * A service that keeps the upload queue running, in the foreground when requested.
 */
public class UploadQueue$UploadQueueService extends InjectedService {
    @Inject
    UploadQueueState mUploadQueueState;
    @Inject
    NotificationCreator mNotificationCreator;
    @Inject
    Log mLog;
    @Inject
    UploadQueue mUploadQueue;
    @Inject
    SyncUtils mSyncUtils;
    @Inject
    ApiConfigManager mApiConfigManager;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        mLog.debug("UploadQueueService", "onStartCommand");
        // A null intent counts as not requiring foreground, and the extra defaults to false when
        // it is absent.
        final boolean isForegroundRequired = intent != null && intent.getBooleanExtra("foreground_required", false);
        mLog.debug("UploadQueueService", "onStartCommand: nullIntent==%b, isForegroundRequired=%b, mIsForegroundStarted=%b",
                Boolean.valueOf(intent == null), Boolean.valueOf(isForegroundRequired), Boolean.valueOf(mUploadQueueState.isForegroundStarted()));
        synchronized (mUploadQueueState.getLock()) {
            mUploadQueueState.setRunning(true);
            // The foregroundStarted check stops repeated start commands from calling
            // startForeground again. The same id, 3, is passed to both createNotification and
            // startForeground.
            if (isForegroundRequired && !mUploadQueueState.isForegroundStarted()) {
                mLog.debug("UploadQueueService", "onStartCommand: Starting foreground because isForegroundRequired=%b, mIsForegroundStarted=%b", Boolean.valueOf(true), Boolean.valueOf(mUploadQueueState.isForegroundStarted()));
                final Notification notification = this.mNotificationCreator.createNotification(3);
                NotificationUtils.setPublicVisibility(notification);
                this.startForeground(3, notification);
                mUploadQueueState.setForegroundStarted(true);
            }
            else if (intent == null) {
                // For a null intent isForegroundRequired is always false, so this branch runs for
                // every null intent and removes any foreground notification.
                this.stopForeground(true);
            }
            if (intent == null) {
                mLog.debug("UploadQueueService", "onStartCommand: intent==null");
                // No second backup is started while an upload is active. loadConfigIfNeeded runs
                // before startBackup, and its boolean result is only logged.
                if (!this.mUploadQueue.isUploading()) {
                    final boolean loadConfigIfNeeded = this.mApiConfigManager.loadConfigIfNeeded();
                    mLog.debug("UploadQueueService", "onStartCommand: intent==null, configReloaded=%b", Boolean.valueOf(loadConfigIfNeeded));
                    mLog.debug("UploadQueueService", "onStartCommand: intent==null, calling startBackup");
                    this.mSyncUtils.startBackup(this.getApplicationContext(), 16);
                }
            }
        }
        // 1 is START_STICKY: after the system kills the process it recreates the service and calls
        // this method with a null intent, which the null-intent branches above handle.
        return 1;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public void onDestroy() {
        mLog.debug("UploadQueueService", "onDestroy");
        this.stopForeground(true);
        // Clearing foregroundStarted lets the next onStartCommand with foreground_required call
        // startForeground again.
        synchronized (mUploadQueueState.getLock()) {
            mUploadQueueState.setRunning(false);
            mUploadQueueState.setForegroundStarted(false);
        }
        super.onDestroy();
    }
}
