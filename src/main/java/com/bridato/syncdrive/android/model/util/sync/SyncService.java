/*
 * Runs one backup pass per start intent, on a worker thread, as a started Android service. onStart
 * reads bit flags from the intent and works out a silent mode from the remind-me-later timestamp.
 * It then starts a ServiceWorker unless a backup is active or a worker is still alive. The worker
 * backs up call logs and messages through MessageManager first. It then builds the media list in
 * makeSyncNow and filters it in makeSecondPartOfSynchronization, leaving the result in
 * syncResultBundle. When the worker calls stopSelf, onDestroy hands that bundle to a FileAction,
 * then releases the wake lock and stops the upload wrapper service; the flags, network state, list
 * and abort/cancel fields carry state between these steps.
 */
package com.bridato.syncdrive.android.model.util.sync;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.analytics.Analytics;
import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.share.ShareStateManager;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.FileFactory;
import com.bridato.syncdrive.android.model.util.HashtableWrapper;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.listeners.BatteryState;
import com.bridato.syncdrive.android.model.util.listeners.TelephonyState;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils.BACKUP_INFO;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils.BACKUP_STATE;
import com.bridato.syncdrive.android.model.util.sync.mm.AuthNotReadyException;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageException;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManager;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManager$MessageBackupListener;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageType;
import com.bridato.syncdrive.android.model.util.sync.mm.NetworkNotAllowedException;
import com.bridato.syncdrive.android.model.util.sync.mm.NotEnoughSpaceException;
import com.bridato.syncdrive.android.model.workers.FileController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Collaborators arrive by field injection and onCreate already uses several of them, so injection
 * must be complete before onCreate's body runs. onBind returns null, so the service is only ever
 * started, never bound.
 */
@Singleton
public class SyncService extends InjectedService implements Constants {

    /**
     * Besides tagging log lines, the tag is passed to the wake-lock helpers and to the storage
     * state queries to identify the caller.
     */
    private static final String TAG = "util.SyncService";

    @Inject
    SyncListener mSyncListener;

    @Inject
    SyncUtils mSyncUtils;

    @Inject
    LocalDescriptionItemsUtils mLocalDescriptionItemsUtils;

    @Inject
    Storage mStorage;

    @Inject
    LocalDescriptionHelper mLocalDescriptionHelper;

    @Inject
    UploadQueue mUploadQueue;

    @Inject
    Log mLog;

    @Inject
    PowerManager mPowerManager;

    @Inject
    NotificationUtils mNotificationUtils;

    @Inject
    BatteryState mBatteryState;

    @Inject
    TelephonyState mTelephonyState;

    @Inject
    Converter mConverter;

    @Inject
    HashtableWrapper mHashtableWrapper;

    @Inject
    ApiConfigManager mApiConfigManager;

    @Inject
    ApiConfigUpdater mApiConfigUpdater;

    @Inject
    ThreadFactory mThreadFactory;

    @Inject
    FileFactory mFileFactory;

    @Inject
    FileController mFileController;

    @Inject
    ShareStateManager mShareStateManager;

    @Inject
    AuthenticationStorage mAuthenticationStorage;

    @Inject
    MessageManager mMessageManager;

    @Inject
    MessageLooperThread mMessageLooperThread;

    @Inject
    PreferencesEndPoint mPreferencesEndPoint;

    /**
     * Holds the shared cancelled and paused flags and the running message task. Nearly every step
     * re-checks isCancelled, so a cancel takes effect at the next step.
     */
    @Inject
    SyncState mSyncState;

    @Inject
    DebugProperties mDebugProperties;

    @Inject
    Provider<Calendar> mCalendarProvider;

    @Inject
    Analytics mClientAnalytics;

    @Inject
    AuthenticationManager mAuthenticationManager;

    @Inject
    ConnectivityManager mConnectivityManager;

    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;


    /**
     * Partial wake lock created in onCreate and acquired by the worker only after the connectivity
     * and battery checks pass. It is released by notifyBackupState when stopSelf is true, and
     * again in onDestroy.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Thread running the {@link ServiceWorker}.
     */
    private Thread serviceThread;

    // bit flags from the start intent: 1 manual start, 2 force Wi-Fi, 4 media scan update,
    // 8 initial backup, 0x10 restore last file in progress
    int startFlags;
    /**
     * Refreshed from ConnectivityManager by updateWifiState before each network decision, so it
     * reflects the state at that moment rather than at start.
     */
    boolean wifiConnected;
    boolean manualStart;
    /**
     * Set by updateMobileState, which counts a mobile network as usable when it is merely
     * available, not only when it is connected.
     */
    boolean mobileConnected;

    /**
     * Loaded from preferences on each automatic start. Its distance from the current time decides
     * silent mode.
     */
    private long remindMeLaterTimeStamp = 0;
    private long currentTimeStamp = System.currentTimeMillis();

    /**
     * True only for an automatic start that falls inside the remind-me-later interval. It
     * suppresses the not-enough-space popup and the media upload.
     */
    boolean isInSilentMode = false;

    /**
     * Set by the worker to manualStart || mInitialBackup. It gates every SyncListener callback in
     * this class and selects which FileAction onDestroy builds.
     */
    public boolean useNotifications = false;

    /**
     * Passes the lock made in onCreate to SyncUtils. It must not run before onCreate, because
     * wakeLock is null until then.
     */
    public final void acquireWakeLock() {
        mSyncUtils.acquireWakeLock(wakeLock, TAG);
    }

    private void releaseWakeLock() {
        mSyncUtils.releaseWakeLock(wakeLock, TAG);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Creates the lock and resets the per-run switches. wifiEnabled is set back to true here
     * because checkConnectivityAndBattery and syncMessages only ever set it to false.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // A partial wake lock keeps the CPU running while the screen may turn off, which lets the
        // upload continue in the background.
        wakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SYNCSD");
        mLog.d(TAG, "wakeLock created");
        mLog.d(TAG, "onCreate");

        backupCancelled = false;

        wifiEnabled = true;
        mSyncState.setCancelled(false);
        mNotificationUtils.getTextColor();
    }

    /**
     * Hands the prepared upload off to a FileAction and tears down what the worker started. The
     * worker reaches this point through stopSelf.
     */
    @Override
    public void onDestroy() {
        mLog.d(TAG, "onDestroy");

        // Non-null only when makeSecondPartOfSynchronization left at least one item to upload.
        if (syncResultBundle != null) {
            // Automatic starts in silent mode skip the upload. Manual starts always proceed, even
            // if the silent flag is set.
            if (!isInSilentMode || manualStart) {
                // With notifications on, the FileAction comes from createFileAction, which also
                // receives forceWifi; otherwise it comes from getFileAction, which receives only
                // wifiEnabled.
                pendingFileAction = useNotifications
                        ? mSyncListener.createFileAction(wifiEnabled, forceWifi)
                        : mSyncListener.getFileAction(wifiEnabled);
                mUploadQueue.setWaitingForRestart(useNotifications);
                // Adds the restore flag to the bundle so the action knows whether this run resumed
                // a half-finished file.
                syncResultBundle.putBoolean("restore_last_fp", mRestoreLastFileInProgress);
                pendingFileAction.execute(syncResultBundle, null);
                // Cleared after execution so a later destroy cannot send the same list a second
                // time.
                syncResultBundle = null;
            } else {
                mLog.d(TAG, "in silent mode & is auto backup, do nothing");
            }
        }

        // Done here as well as in notifyBackupState, so the lock and the wrapper service are
        // dropped on exits that never notified with stopSelf.
        releaseWakeLock();

        mUploadQueue.stopWrapperService(SyncService.class.getName());
    }

    /**
     * Synchronized, so two start intents delivered to this instance cannot both pass the running
     * checks and start two workers.
     */
    @Override
    public synchronized void onStart(Intent intent, int startId) {
        mLog.d(TAG, "onStart");
        // A null intent carries no flags, so no worker is started for it.
        if (intent != null) {
            if (mSyncUtils.isBackupActive() || (serviceThread != null && serviceThread.isAlive())) {
                mLog.warning(TAG, "already running");
                return;
            }
            // A missing extra gives 0, which means an automatic start with none of the options
            // set. For example, flags 0x13 (1|2|0x10) gives a manual start, forced Wi-Fi and
            // restore of the last file.
            startFlags = intent.getIntExtra("flags", 0);
            manualStart = (startFlags & 1) > 0;
            isInSilentMode = false;

            // Only automatic starts honour remind-me-later; a manual start is never silent.
            if (!manualStart) {

                currentTimeStamp = System.currentTimeMillis();
                remindMeLaterTimeStamp = mPreferencesEndPoint.getLong("remind_me_later_time_stamp", 0L);
                // Math.abs also treats a timestamp set in the future as recent. With the default
                // 0L the difference is the whole current epoch time, so silent mode is not
                // entered. For example, with a one-day interval and a timestamp three hours old,
                // the difference is 10800000 ms, which is less than 86400000, so the run is silent
                // and the log shows 0.13 days.
                long diffFromRemindMeLater = Math.abs(currentTimeStamp - remindMeLaterTimeStamp);
                if (diffFromRemindMeLater < mApiConfigManager.getRemindMeLaterInterval()) {
                    isInSilentMode = true;
                    mLog.d(TAG, "still in silent mode for remind me later, do nothing for media, past day: %.2fdays",
                            diffFromRemindMeLater / 86400000d);
                }

            }
            forceWifi = (startFlags & 2) > 0;
            mInitialBackup = (startFlags & 8) > 0;
            mRestoreLastFileInProgress = (startFlags & 0x10) > 0;

            // Only one worker may run at a time. Repeated start intents are dropped while a backup
            // is active or the previous thread is still alive, before the flags above are read
            // from the newer intent.
            if (mSyncUtils.isBackupActive()) {
                mLog.warning(TAG, "already running");
            } else if (serviceThread != null && serviceThread.isAlive()) {
                mLog.warning(TAG, "mThread.isAlive(): true");
            } else if (!manualStart && (isInSilentMode || manualStart)) {
                mLog.d(TAG, "mIsInSilentMode: %b, mManualStart: %b", isInSilentMode, manualStart);
            } else {
                // Marked paused before the thread exists. The worker marks it again and clears it
                // once the first phase ends.
                mSyncState.setPaused(true);
                serviceThread = mThreadFactory.newThread(new ServiceWorker(this));
                serviceThread.setName("SyncService");
                // NORM_PRIORITY - 2 is 3, below the default of 5, so the backup yields the CPU to
                // normal threads.
                serviceThread.setPriority(Thread.NORM_PRIORITY - 2);
                mLog.d(TAG, "start service thread");
                serviceThread.start();
            }

        } else {
            mLog.warning(TAG, "intent is null, sync can not start");
        }
    }

    /**
     * Orders DescriptionItems by ascending file size, and a null item counts as size 0. For
     * example, sizes 5 MB, null and 2 MB sort to null, 2 MB and 5 MB, so the smallest files come
     * first in the result list.
     */
    private static class FileSizeComparator implements Comparator {

        final SyncService service;

        private FileSizeComparator(SyncService service) {
            this.service = service;
        }

        @Override
        public int compare(Object o1, Object o2) {
            long size1 = 0;
            long size2 = 0;
            DescriptionItem descriptionItem1 = (DescriptionItem) o1;
            DescriptionItem descriptionItem2 = (DescriptionItem) o2;
            if (descriptionItem1 == null) {
                size1 = 0;
            } else {
                size1 = descriptionItem1.getFileSize();
            }
            if (descriptionItem2 == null) {
                size2 = 0;
            } else {
                size2 = descriptionItem2.getFileSize();
            }
            // Compares explicitly rather than returning a cast difference, because a long
            // difference cast to int can overflow and flip the sign.
            return (size1 > size2 ? 1 : (size1 < size2 ? -1 : 0));
        }
    }

    /**
     * Runs the MessageManager backup synchronously on the worker thread. It records last-sync
     * times only for types that are both enabled and saw progress. Failures are marked on
     * SyncUtils and mostly swallowed. Only out-of-space, auth-not-ready and unrecoverable network
     * causes are rethrown to the worker, which then skips media backup.
     */
    private void syncMessages(final List<MessageType> messageTypes) throws MessageException {
        mLog.v(TAG, "> syncMessages()");
        try {
            boolean callLogsEnabled = mSyncConfigurationPrefHelper.isSettingEnabled("calllogs.sync")
                    && mApiConfigManager.isCallsEnabled();
            boolean messagesEnabled = mSyncConfigurationPrefHelper.isSettingEnabled("messages.sync")
                    && mApiConfigManager.isMessagesEnabled();
            // One-element arrays let the anonymous listener set these flags, since captured locals
            // must be effectively final.
            final boolean[] callLogsSynced = {false};
            final boolean[] messagesSynced = {false};
            // A fresh session id is generated for every call.
            String sessionId = UUID.randomUUID().toString();
            // onMessagesAdded here and onMessagesRemoved below bracket the run only when
            // notifications are on. An exception that is caught skips the removal call.
            if (useNotifications) {
                mSyncListener.onMessagesAdded(messageTypes);
            }
            if (!mSyncState.isCancelled()) {
                FutureTask<Boolean> task = mMessageManager.backup(
                        new MessageManager$MessageBackupListener() {

                            @Override
                            public final void onCountUpdate(int messagesCount, int callLogsCount) {
                                mLog.v(TAG, "messages to back up: %d, call logs: %d", messagesCount, callLogsCount);
                            }

                            @Override
                            public final void onBackupStarted() {
                                if (useNotifications) {
                                    mSyncListener.onMessageSyncNotice();
                                }
                            }

                            @Override
                            public final void onBackupCompleted() {
                                if (useNotifications) {
                                    mSyncListener.onMessageSyncAlert();
                                }
                            }

                            @Override
                            public final void onProgress(int messageCount, int callCount) {
                                if (callCount > 0) {
                                    callLogsSynced[0] = true;
                                }
                                if (messageCount > 0) {
                                    messagesSynced[0] = true;
                                }
                            }
                        }, forceWifi, messageTypes, sessionId);
                // Publishes the task through SyncState before running it, so other code holding
                // SyncState can reach the running backup.
                mSyncState.setMessageFuture(task);
                task.run();
                // run has already executed the task on this thread, so get returns at once or
                // rethrows the task's failure wrapped in ExecutionException.
                task.get();
                long now = System.currentTimeMillis();
                if (callLogsEnabled && callLogsSynced[0]) {
                    mPreferencesEndPoint.putLong("call_logs_last_sync_key", now);
                }
                if (messagesEnabled && messagesSynced[0]) {
                    mPreferencesEndPoint.putLong("message_last_sync_key", now);
                }
                // Analytics is recorded at most once per call, when either type both was enabled
                // and made progress. Bit 4 of the start flags marks a media-scan start.
                if (callLogsEnabled && callLogsSynced[0] || messagesEnabled && messagesSynced[0]) {
                    mClientAnalytics.startBackup((startFlags & 4) > 0);
                }
                // Reached only when the task finished without throwing, or when the run was
                // skipped because it was already cancelled.
                mSyncUtils.markMessagesSynced();
            }
            if (useNotifications) {
                mSyncListener.onMessagesRemoved(messageTypes);
            }
        } catch (ExecutionException e) {
            // Causes are matched both directly and one level down, so a MessageException that
            // wraps the real reason is handled the same way.
            if (e.getCause() instanceof MessageException) {
                MessageException cause = (MessageException) e.getCause();
                // With no listener, every cause falls through to the failure marking below and
                // syncMessages returns normally.
                if (mSyncListener != null) {
                    if (cause instanceof NotEnoughSpaceException
                            || cause.getCause() instanceof NotEnoughSpaceException) {
                        if (isInSilentMode && !manualStart) {
                            mLog.d(TAG, "in silent mode, no pop up!");
                        } else {
                            mSyncListener.onNotEnoughSpace();
                        }
                        // A throw from inside this catch block is not caught by the sibling catch
                        // (Exception) below. It leaves syncMessages and reaches the
                        // MessageException handler in ServiceWorker.
                        throw cause;
                    }
                    if (!(cause instanceof NetworkNotAllowedException)
                            && !(cause.getCause() instanceof NetworkNotAllowedException)) {
                        if (cause instanceof AuthNotReadyException
                                || cause.getCause() instanceof AuthNotReadyException) {
                            mLog.d(TAG, "handleMessageException: AuthNotReadyException, aborting backup");
                            throw cause;
                        }
                        // Any other MessageException is only logged, then marked failed. Media
                        // backup still continues.
                        mLog.warning(TAG, "just log unhandled MessageException: %s", cause, new Object[0]);
                    } else {
                        // Re-evaluates the network with the same rules as
                        // checkConnectivityAndBattery. Unlike that method, an automatic start does
                        // not begin waiting for Wi-Fi here.
                        if (!mSyncConfigurationPrefHelper.isSettingEnabled("is.wifi.on")) {
                            wifiEnabled = false;
                        }
                        updateWifiState();
                        updateMobileState();
                        // Wi-Fi is required when the Wi-Fi-only setting applies and forceWifi is
                        // off. Without a Wi-Fi connection the cause is rethrown, and only a manual
                        // start shows NO_WIFI.
                        if (wifiEnabled && !wifiConnected && !forceWifi) {
                            backupAborted = true;
                            mLog.warning(TAG, "Error! Can't make backup without WiFi connected. Turn on WiFi or "
                                    + "change settings to WiFi and Mobile Network");
                            if (manualStart) {
                                notifyBackupState(BACKUP_STATE.CANCELLED, BACKUP_INFO.NO_WIFI, true, true);
                            } else {
                                mLog.warning(TAG, "MMS & SMS backup no waiting for wifi!");
                            }
                            throw cause;
                        }
                        // If some network is usable, the exception falls through to the failure
                        // marking and the worker continues with media.
                        if (!wifiConnected && !mobileConnected) {
                            backupAborted = true;
                            mLog.warning(TAG, "Error! Can't make backup without WiFi or Mobile Network connected. "
                                    + "Turn on WiFi or Mobile Network");
                            notifyBackupState(BACKUP_STATE.CANCELLED, BACKUP_INFO.NO_WIFI_OR_MOBILE, true, true);
                            throw cause;
                        }
                    }
                }
            } else {
                mLog.d(TAG, e.getMessage(), e, new Object[0]);
            }
            mLog.d(TAG, "Mark failed sync messages");
            mSyncUtils.markMessagesSyncFailed();
        } catch (Exception e) {
            mLog.d(TAG, e.getMessage(), e, new Object[0]);
            mLog.d(TAG, "Mark failed sync messages");
            mSyncUtils.markMessagesSyncFailed();
        }
        mLog.v(TAG, "< syncMessages()");
    }

    /**
     * Builds the media sync list, after checking storage, connectivity, battery, selected data
     * types and the configuration. Each failed check sets backupAborted (except the configuration
     * check), sends CANCELLED and returns, leaving syncList unchanged. On success syncList holds
     * the local items that compareWithHashtable returns, each flagged for backup, for
     * makeSecondPartOfSynchronization.
     */
    public final void makeSyncNow() throws ModelException {
        if (mSyncState.isCancelled()) {
            mLocalDescriptionItemsUtils.cancelSync();
            return;
        }

        mLog.d(TAG, "makeSyncNow start");

        // Storage counts only when phone or external storage reports MEDIA_MOUNTED exactly.
        // MEDIA_MOUNTED_READ_ONLY does not count.
        boolean isStorageAvailable = Environment.MEDIA_MOUNTED.equals(mStorage.getPhoneStorageState(TAG,
                HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS))
                || Environment.MEDIA_MOUNTED.equals(mStorage.getExternalStorageState(TAG,
                        HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS));
        if (!isStorageAvailable) {
            backupAborted = true;
            mLog.e(TAG, "Error! Neither SD Card nor Phone Storage available. Backup cancelled.");
            notifyBackupState(BACKUP_STATE.CANCELLED, BACKUP_INFO.NO_STORAGE, true, true);
            return;
        }

        // Re-reads the current network state. A connection lost since the worker's own check also
        // stops the media phase here.
        if (!mSyncListener.isCancelled() && checkConnectivityAndBattery()) {
            boolean anySyncEnabled = mSyncConfigurationPrefHelper.isAnyMediaSyncEnabled();
            if (!anySyncEnabled) {
                backupAborted = true;
                mLog.warning(TAG, "No media data types selected! Backup aborted.");
                notifyBackupState(BACKUP_STATE.CANCELLED, BACKUP_INFO.NO_DATA_TYPES, true, true);
                return;
            }

            // Proceeds only if Snc is enabled or the configuration has been refreshed, and carrier
            // details are also present. For example, Snc off and no refresh aborts with NONE even
            // when a carrier is set.
            if ((!mApiConfigManager.isSncEnabled() && !mApiConfigUpdater.isConfigRefreshed())
                    || mApiConfigManager.getSelectedCarrierDetails() == null) {
                mLog.e(TAG, "Configuration is not initialized, Backup aborted.");
                notifyBackupState(BACKUP_STATE.CANCELLED, BACKUP_INFO.NONE, true, true);
                return;
            }

            // STARTED keeps the wake lock and wrapper service (stopSelf false). All later exits in
            // this method pass true.
            notifyBackupState(BACKUP_STATE.STARTED, BACKUP_INFO.NONE, false, false);

            // Message 1 is paired with message 2, which is sent after the list is built on every
            // path that returns normally past the configuration check.
            mMessageLooperThread.getHandler().sendEmptyMessage(1);
            mAuthenticationManager.refreshAuthTokenIfNeeded();

            if (mSyncState.isCancelled()) {
                mLocalDescriptionItemsUtils.cancelSync();
            } else {
                mLog.d(TAG, "Make backup: ");
                for (int i = 0; i < SyncConfigurationPrefHelper.mediaSyncTypes.length; i++) {
                    String key = SyncConfigurationPrefHelper.mediaSyncTypes[i];
                    if (mSyncConfigurationPrefHelper.isSettingEnabled(key)) {
                        mLog.d(TAG, key);
                    }
                }

                if (mSyncState.isCancelled()) {
                    mLocalDescriptionItemsUtils.cancelSync();
                } else {
                    List<DescriptionItem> localDescriptionItems = mLocalDescriptionItemsUtils.prepareLocalItems(false);

                    // With no local items, syncList is nulled, so makeSecondPartOfSynchronization
                    // takes its no-data branch.
                    if (localDescriptionItems == null || localDescriptionItems.size() == 0) {
                        syncList = null;
                        if (!mSyncState.isCancelled()) {
                            mLog.warning(TAG, "No data to synchronize! Synchronization aborted.");
                            notifyBackupState(BACKUP_STATE.FINISHED, BACKUP_INFO.NO_DATA, true, true);
                        } else {
                            notifyBackupState(BACKUP_STATE.CANCELLED, BACKUP_INFO.NONE, true, true);
                        }
                    } else {
                        mLog.v(TAG, ">>>LOCAL:");

                        for (int i = 0; i < localDescriptionItems.size(); i++) {
                            DescriptionItem descriptionItem = localDescriptionItems.get(i);
                            mLog.v(TAG, "%d name=%s", i, descriptionItem.getFileName());
                        }

                        if (mSyncState.isCancelled()) {
                            mLocalDescriptionItemsUtils.cancelSync();
                        } else {
                            // The previous list is emptied before the field is replaced by the
                            // comparison result below.
                            if (syncList == null) {
                                syncList = new ArrayList<DescriptionItem>();
                            } else {
                                syncList.clear();
                            }
                            // The result holds only the local items that compareWithHashtable
                            // reports. Null means nothing is left to back up.
                            syncList = mHashtableWrapper.compareWithHashtable(localDescriptionItems);

                            mLog.v(TAG, "3>>>SYNC_LIST:");
                            if (syncList != null) {
                                if (syncList.size() > 0) {
                                    // Analytics counts a media backup start only when at least one
                                    // item needs uploading.
                                    mClientAnalytics.startBackup((startFlags & 4) > 0);
                                }

                                for (int i = 0; i < syncList.size(); i++) {
                                    DescriptionItem descriptionItem = syncList.get(i);
                                    // Each item that goes forward is flagged for backup.
                                    descriptionItem.setBackup(true);
                                    mLog.v(TAG, "%d name=%s", i, descriptionItem.getFileName());
                                }
                            } else {
                                if (!mSyncState.isCancelled()) {
                                    mLog.warning(TAG, "No data to synchronize! Synchronization aborted.");
                                    notifyBackupState(BACKUP_STATE.FINISHED, BACKUP_INFO.NO_DATA, true, true);
                                } else {
                                    notifyBackupState(BACKUP_STATE.CANCELLED, BACKUP_INFO.NONE, true, true);
                                }
                            }
                        }
                    }
                }
            }

            mMessageLooperThread.getHandler().sendEmptyMessage(2);
        } else {
            mLog.d(TAG, "makeSyncNow: isConnectivyAndBatteryValid() returned false or backup is blocked");
        }

    }

    /**
     * Turns syncList into the upload bundle for onDestroy. It drops items already queued for
     * upload, items whose file cannot be found, and items rejected by the size check. It then
     * sorts the rest by ascending size and records which networks the upload may use. When there
     * is nothing to send, it reports FINISHED or CANCELLED and marks the backup finished.
     */
    private void makeSecondPartOfSynchronization() {
        if (!mSyncState.isCancelled() && !backupCancelled) {
            mLog.d(TAG, "makeSecondPartOfSynchronization - proceeding");
            if (syncList != null && syncList.size() != 0) {
                mLog.v(TAG, "makeSecondPartOfSynchronization - starting backup");
                mLog.v(TAG, ">> makeSynchronisation");
                if (syncList != null && syncList.size() > 0) {
                    DescriptionContainer container = new DescriptionContainer<>();

                    // drop items that are already waiting in the upload queue
                    if (!mUploadQueue.isQueueEmpty()) {
                        List<DescriptionItem> queueList = mUploadQueue.getDescriptionItems();
                        for (int i = 0; i < syncList.size(); i++) {
                            for (int j = 0; j < queueList.size(); j++) {
                                DescriptionItem queueItem = queueList.get(j);
                                if (queueItem != null) {
                                    String fileName = queueItem.getFileName();
                                    if (fileName != null) {
                                        DescriptionItem syncItem = syncList.get(i);
                                        // Matches on file name alone. i-- followed by break
                                        // re-examines the element that shifted into slot i. For
                                        // example, with syncList [a, b, c] and queue [b], b is
                                        // removed at i=1, i drops to 0, the loop raises it to 1
                                        // and c is checked next.
                                        if (syncItem != null && fileName.equals(syncItem.getFileName())) {
                                            mLog.v(TAG, "remove syncList item: %s, queueList.size: %d",
                                                    syncList.get(i).getFileName(), queueList.size());
                                            syncList.remove(i);
                                            i--;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Everything left was already queued, so no new bundle is built and no state
                    // is notified here.
                    if (syncList.size() == 0) {
                        mLog.v(TAG, "empty syncList: upload will not start");
                        return;
                    }

                    // Travels in the bundle to the FileAction. It is set when the size check gives
                    // no answer.
                    boolean triggerConnectionWarning = false;
                    for (int i = 0; i < syncList.size(); i++) {
                        DescriptionItem descriptionItem = syncList.get(i);
                        String localPath = descriptionItem.getLocalFilePath();
                        // Items without a stored path get one resolved from their id path and file
                        // type.
                        if (localPath == null || localPath.length() == 0) {
                            localPath = mLocalDescriptionHelper.resolveLocalPathForType(getApplicationContext(),
                                    descriptionItem.getIdPathFile(), descriptionItem.getFileType());
                        }
                        // Items whose path cannot be resolved, or whose file no longer exists, are
                        // removed, and i-- keeps the index on the next element.
                        if (localPath == null || !mFileFactory.create(localPath).exists()) {
                            if (localPath == null) {
                                mLog.d(TAG, "localPath == null, REMOVE ITEM FROM LIST: item.getIdPathFile=%s",
                                        descriptionItem.getIdPathFile());
                            } else {
                                mLog.d(TAG,
                                        "!(mFileFactory.create(localPath).exists(), REMOVE ITEM FROM LIST: item.getIdPathFile=%s",
                                        descriptionItem.getIdPathFile());
                                mLog.d(TAG, "localPath = %s", localPath);
                            }
                            syncList.remove(i);
                            i--;
                            continue;
                        }
                        // The resolved local path is stored as the transcoded path, which is what
                        // the upload then reads.
                        descriptionItem.setTranscodedPath(localPath);
                        Boolean sizeAllowed = mFileController.checkLocalFileSize(descriptionItem.getFileSize());
                        // no answer stops the check and raises the connection warning
                        if (sizeAllowed == null) {
                            triggerConnectionWarning = true;
                            break;
                        }
                        // False removes the item and true keeps it. After a null answer, the items
                        // not yet checked stay in the list unchecked.
                        if (!sizeAllowed) {
                            syncList.remove(i);
                            i--;
                        }
                    }

                    // With the list emptied, the bundle is nulled, so onDestroy starts no upload.
                    if (syncList.size() == 0) {
                        mLog.d(TAG, "All items were removed from the sync list. No items to backup.");
                        notifyBackupState(BACKUP_STATE.FINISHED, BACKUP_INFO.NO_DATA, true, true);
                        mSyncUtils.markBackupFinished();
                        syncResultBundle = null;
                    } else {
                        // Sorted by FileSizeComparator so smaller files come first in the
                        // container.
                        Collections.sort(syncList, new FileSizeComparator(this));
                        // These keys, together with restore_last_fp added in onDestroy, are what
                        // the FileAction receives.
                        syncResultBundle = new Bundle();
                        syncResultBundle.putBoolean("sync_bundle", true);
                        container.setResultList(syncList);
                        syncResultBundle.putSerializable("description_container", container);
                        syncResultBundle.putBoolean("triggerConnectionWarning", triggerConnectionWarning);
                        // Wi-Fi only (networks mask 2) when the Wi-Fi-only setting is in effect and not
                        // overridden by forceWifi; otherwise every network (-1).
                        if (wifiEnabled && !forceWifi) {
                            mUploadQueue.setAllowedNetworks(2, 0);
                        } else {
                            mUploadQueue.setAllowedNetworks(-1, 0);
                        }
                    }
                }
                mLog.v(TAG, "<< makeSynchronisation");
            } else {
                mSyncUtils.markBackupFinished();
                if (!backupAborted) {
                    if (!mSyncState.isCancelled()) {
                        mLog.warning(TAG, "No data found for synchronization! Synchronization aborted");
                        notifyBackupState(BACKUP_STATE.FINISHED, BACKUP_INFO.NO_DATA, true, true);
                    } else {
                        notifyBackupState(BACKUP_STATE.CANCELLED, BACKUP_INFO.NONE, true, true);
                        mLocalDescriptionItemsUtils.cancelSync();
                    }
                }
            }
        } else if (backupCancelled) {
            mSyncUtils.markBackupInterrupted();
            notifyBackupState(BACKUP_STATE.CANCELLED, BACKUP_INFO.WIFI_CANCELED, true, true);
        }
    }

    /**
     * Static nested class holding the service, so it reads and writes the service's
     * package-private fields directly. It runs message backup, then media list building, then the
     * media hand-off, and always ends with stopSelf.
     */
    static class ServiceWorker implements Runnable {

        final SyncService service;

        ServiceWorker(SyncService service) {
            this.service = service;
        }

        @Override
        public void run() {
            service.mLog.d(TAG, "> run()");

            service.mSyncState.setPaused(true);
            // CALL is added when call logs are enabled in both the setting and the API
            // configuration. SMS and MMS are added together when messages are enabled in both.
            List<MessageType> messageTypes = new ArrayList<MessageType>();
            if (service.mSyncConfigurationPrefHelper.isSettingEnabled("calllogs.sync")
                    && service.mApiConfigManager.isCallsEnabled()) {
                messageTypes.add(MessageType.CALL);
            }
            if (service.mSyncConfigurationPrefHelper.isSettingEnabled("messages.sync")
                    && service.mApiConfigManager.isMessagesEnabled()) {
                messageTypes.add(MessageType.SMS);
                messageTypes.add(MessageType.MMS);
            }

            if (service.mRestoreLastFileInProgress) {
                DescriptionItem firstItem = null;
                try {
                    // An IllegalStateException is treated like an empty queue, so restore mode is
                    // switched off.
                    firstItem = service.mUploadQueue.getFirstItemFromStorage();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                if (firstItem == null) {
                    service.mRestoreLastFileInProgress = false;
                    // Clearing bit 0x10 keeps startFlags in step with mRestoreLastFileInProgress,
                    // because startFlags is later passed on as a whole to startWaitingForWifi.
                    service.startFlags &= ~0x10;
                    service.mLog
                            .d(TAG, "run: Setting mRestoreLastFileInProgress back to false");
                }
            }

            // Computed here, before any notification in the run, because notifyBackupState and
            // syncMessages read it.
            service.useNotifications = service.manualStart || service.mInitialBackup;
            service.mLog
                    .d(TAG,
                            "ServiceWorker.run(): mUseNotifications=%b (mManualStart=%b||mInitialBackup=%b), mRestoreLastFileInProgress=%b",
                            service.useNotifications, service.manualStart, service.mInitialBackup,
                            service.mRestoreLastFileInProgress);

            // Same gate as in makeSyncNow. On failure the worker only clears the paused flag and
            // stops.
            if (!service.mSyncListener.isCancelled() && service.checkConnectivityAndBattery()) {

                service.mSyncUtils.markBackupStarted();
                // Retries are reset only when messages will actually be backed up in this run.
                if (messageTypes.size() > 0 && !service.mRestoreLastFileInProgress) {
                    service.mSyncUtils.resetBackupRetries();
                }
                service.acquireWakeLock();

                // Stopped again by notifyBackupState with stopSelf true, or by onDestroy.
                service.mUploadQueue.startWrapperService(SyncService.class.getName(), service.useNotifications);

                if (service.manualStart) {
                    // A manual start blocks the worker until the initial media scan finishes, so
                    // the list sees the scanned files.
                    LocalMediaScanner.waitForInitialScan();
                }

                service.mLog.d(TAG, "after wait!");

                boolean messageBackupFailed = false;
                try {
                    // 1 - sync calls and messages, 2 - sync media files

                    try {
                        if (messageTypes.size() > 0 && !service.mRestoreLastFileInProgress) {
                            service.syncMessages(messageTypes);
                        }
                    } catch (MessageException e) {
                        throw e; // rethrow in order to be handled in the code
                                 // below
                    }

                    // make sure we even have media backup enabled
                    if (service.mSyncConfigurationPrefHelper.isAnyMediaSyncEnabled()) {
                        service.makeSyncNow();
                    } else {
                        service.mLog.d(TAG, "No media data types selected, skipping makeSyncNow");
                        // With no media types selected, NO_DATA_TYPES is reported only when no
                        // sync type at all is enabled. A messages-only setup finishes without that
                        // notice.
                        if (!service.mSyncConfigurationPrefHelper.isAnySyncEnabled()) {
                            service.notifyBackupState(BACKUP_STATE.CANCELLED,
                                    BACKUP_INFO.NO_DATA_TYPES, true, true);
                        }
                    }
                } catch (final ModelException exception) {
                    service.mLog.e(TAG, "ModelException detected: code=%s, message=%s",
                            exception.getCode(), exception.getMessage());
                } catch (final MessageException msgException) {
                    // message backup failed: media backup is skipped below
                    messageBackupFailed = true;
                } catch (Exception e) {
                    service.mLog.e(TAG, "Exception detected: %s", e.getMessage());
                }

                // Cleared after the first phase whatever its outcome, before the upload hand-off.
                service.mSyncState.setPaused(false);

                if (!messageBackupFailed) {
                    if (service.mSyncConfigurationPrefHelper.isAnyMediaSyncEnabled()) {
                        if (!service.manualStart) {
                            // An automatic start in silent mode is marked finished without
                            // building an upload.
                            if (service.isInSilentMode) {
                                service.mSyncUtils.markBackupFinished();
                                service.mLog.d(TAG, "in silent mode for remind me later, do nothing");
                            } else {
                                service.makeSecondPartOfSynchronization();
                                service.mLog.d(TAG, "not in silent mode, make a sync now");
                            }
                        } else {
                            service.makeSecondPartOfSynchronization();
                        }
                    } else {
                        service.mLog.d(TAG, "No media data types selected, skipping makeSecondPartOfSynchronization");
                        service.mSyncUtils.markBackupFinished();
                    }
                } else {
                    // A rethrown message failure skips the whole media hand-off and marks the
                    // backup interrupted.
                    service.mSyncUtils.markBackupInterrupted();
                    service.mLog.warning(TAG, "message backup exception thrown, skip all media backup!");
                }

            } else {
                service.mLog
                        .d(TAG,
                                "ServiceWorker.run(): isConnectivyAndBatteryValid() returned false or backup is blocked");
                service.mSyncState.setPaused(false);
            }
            // syncList is dropped here, but syncResultBundle stays, because the onDestroy
            // triggered by stopSelf consumes it.
            service.syncList = null;
            System.gc();

            service.stopSelf();

            service.mLog.d(TAG, "< run()");
        }
    }

    /**
     * Returns false when any network or battery rule fails, setting backupAborted each time. Every
     * failing rule sends its own notice, so one call can send more than one CANCELLED. In restore
     * mode (mRestoreLastFileInProgress) no rule is checked and the result is true.
     */
    final boolean checkConnectivityAndBattery() {
        // wifiEnabled is only ever lowered here and in syncMessages; onCreate raises it again.
        if (!mSyncConfigurationPrefHelper.isSettingEnabled("is.wifi.on")) {
            wifiEnabled = false;
        }
        boolean valid = true;

        updateWifiState();
        updateMobileState();

        if (!mRestoreLastFileInProgress) {
            // Example: Wi-Fi-only set, Wi-Fi down, mobile up, automatic start, forceWifi off. No
            // notice is sent; SyncUtils starts waiting for Wi-Fi with the current start flags and
            // the result is false.
            if (wifiEnabled && !wifiConnected && !forceWifi) {
                backupAborted = true;
                valid = false;
                mLog.warning(TAG, "Error! Can't make backup without WiFi connected. Turn on WiFi or "
                        + "change settings to WiFi and Mobile Network");
                if (manualStart) {
                    notifyBackupState(BACKUP_STATE.CANCELLED, BACKUP_INFO.NO_WIFI, true, true);
                } else {
                    mSyncUtils.startWaitingForWifi(startFlags);
                }
            }

            // Checked even after the Wi-Fi rule failed, so a manual start with no network at all
            // gets both NO_WIFI and NO_WIFI_OR_MOBILE.
            if (!wifiConnected && !mobileConnected) {
                backupAborted = true;
                valid = false;
                mLog.warning(TAG, "Error! Can't make backup without WiFi or Mobile Network connected. Turn on WiFi or "
                        + "Mobile Network");
                notifyBackupState(BACKUP_STATE.CANCELLED, BACKUP_INFO.NO_WIFI_OR_MOBILE, true, true);
            }

            if (!mBatteryState.isBatteryOk()) {
                backupAborted = true;
                valid = false;
                mLog.warning(TAG, "Error! Critical battery level");
                notifyBackupState(BACKUP_STATE.CANCELLED, BACKUP_INFO.BATTERY_LOW, true, true);
            }

            if (!wifiConnected) {
                mTelephonyState.isRoaming();
            }
        }

        return valid;
    }

    /**
     * Sets wifiConnected to true as soon as any Wi-Fi entry reports connected, and to false when
     * none does, including when the array is empty.
     */
    final void updateWifiState() {
        NetworkInfo[] networkInfos = mConnectivityManager.getAllNetworkInfo();
        for (NetworkInfo networkInfo : networkInfos) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                    && networkInfo.isConnected()) {
                wifiConnected = true;
                return;
            }
        }
        wifiConnected = false;
    }

    /**
     * Treats a mobile entry as usable when it is connected or merely available.
     */
    final void updateMobileState() {
        NetworkInfo[] networkInfos = mConnectivityManager.getAllNetworkInfo();
        for (NetworkInfo networkInfo : networkInfos) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                    && (networkInfo.isConnected() || networkInfo.isAvailable())) {
                mobileConnected = true;
                return;
            }
        }
        mobileConnected = false;
    }

    /**
     * Reports a backup state to SyncListener when notifications are on. When stopSelf is true it
     * releases the wake lock and stops the upload wrapper service, whether or not notifications
     * are on; it does not itself call the service's stopSelf. saveInfo lets SyncUtils rewrite the
     * info for manual or automatic starts before the listener sees it.
     */
    final void notifyBackupState(BACKUP_STATE state, BACKUP_INFO info, boolean saveInfo,
            boolean stopSelf) {
        if (stopSelf) {
            releaseWakeLock();

            mUploadQueue.stopWrapperService(SyncService.class.getName());
        }
        if (useNotifications) {
            if (saveInfo) {
                info = mSyncUtils.resolveBackupInfo(info, manualStart);
            }
            mSyncListener.onBackupStateChanged(state, info, stopSelf);
        }
    }

    /**
     * Reset in onCreate and checked by makeSecondPartOfSynchronization, which reports
     * WIFI_CANCELED when it is set.
     */
    boolean backupCancelled;
    /**
     * Built by makeSyncNow, filtered and sorted by makeSecondPartOfSynchronization, and nulled by
     * the worker at the end of run.
     */
    List<DescriptionItem> syncList;
    /**
     * Produced by makeSecondPartOfSynchronization and consumed, then nulled, by onDestroy.
     */
    Bundle syncResultBundle;
    /**
     * True means the Wi-Fi-only rule applies, unless forceWifi overrides it.
     */
    boolean wifiEnabled;
    private FileAction pendingFileAction;
    /**
     * Set by any failed precondition. It keeps makeSecondPartOfSynchronization from sending a
     * second NO_DATA notice after the failure was already reported.
     */
    boolean backupAborted;
    /**
     * Bit 2 of the start flags. When set, the Wi-Fi-only rule is skipped and the upload may use
     * every network.
     */
    boolean forceWifi;
    /**
     * Bit 8 of the start flags. It turns notifications on, like a manual start.
     */
    boolean mInitialBackup;
    /**
     * Bit 0x10 of the start flags. It skips the network and battery checks and the message backup;
     * the worker clears it when the upload queue holds no item to resume.
     */
    boolean mRestoreLastFileInProgress;

}
