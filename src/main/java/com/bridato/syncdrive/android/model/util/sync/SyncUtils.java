/*
 * Decides whether and how a backup runs and keeps its status in preferences. startBackup drops any
 * wait for Wi-Fi, refuses if cancelled or already marked in progress, and runs an update check
 * whose callback receives the flags. startBackupTask turns the flag bits (1 manual, 2 manual
 * confirmed, 4 from alarm, 8 initial backup, 0x10 restore last file in progress) into doBackup, a
 * contacts-only sync, or a SyncUtilsTask whose Boolean result is fed back into doBackup. Contacts
 * backups go through maybeSyncContacts and a SyncContactsTask, and backupRunning is shared between
 * the scheduled path and the task callbacks. Waiting for Wi-Fi, backup status and the first-sync
 * time live in SyncPreferences and PreferencesEndPoint, so they outlast this object; stopBackup
 * cancels the task, the contacts sync operation and queued uploads.
 */
package com.bridato.syncdrive.android.model.util.sync;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;

import com.torsavio.android.sync.provider.Dataclasses$DataclassStatistics;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.analytics.Analytics;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.application.ErrorListener;
import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.snc.SncConfiguration;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.SyncManagerClientHelper;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.model.nab.Util.SyncContactsTask;
import com.bridato.syncdrive.android.model.nab.Util.UpdateCheckUtilsTask;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * One instance per injector, so backupTask, backupRunning, syncManagerHelper and the content-check
 * flags are state shared by every caller.
 */
@Singleton
public class SyncUtils implements Constants {

    /** State of a media backup. */
    public enum BACKUP_STATE {
        STARTED,
        FINISHED,
        CANCELLED
    }

    /** Why a backup ended the way it did. */
    public enum BACKUP_INFO {
        NONE,
        NO_DATA,
        NO_DATA_TYPES,
        NO_STORAGE,
        NO_WIFI,
        NO_WIFI_OR_MOBILE,
        WIFI_CANCELED,
        BATTERY_LOW,
        NOT_ALLOWED_WHILE_ROAMING,
        ABORT_SILENTLY
    }

    /** Told whether a mandatory app update is available; the result is passed on. */
    public interface UpdateCheckCallback {
        boolean onUpdateCheckComplete(boolean isMandatoryUpdateAvailable);
    }

    /**
     * Set by startBackupTask only when the connection check passes; stopBackup cancels it and sets
     * it back to null.
     */
    public SyncUtilsTask backupTask;
    private final SyncUtilsTaskFactory taskFactory;
    final Context context;
    final SyncListener syncListener;
    final Log log;
    private final WifiStatusProvider wifiStatusProvider;
    final ApiConfigManager apiConfigManager;
    private final Storage storage;
    private final DataStorage dataStorage;
    private final SncConfiguration sncConfiguration;
    final SyncPreferences syncPreferences;
    private final Provider<SyncConfigurationPrefHelper> prefHelperProvider;
    private final Provider<UploadQueue> uploadQueueProvider;
    private final SyncState syncState;
    final NabUtil nabUtil;
    /**
     * Field-injected members such as this one are filled after the constructor returns, so the
     * constructor must not use them.
     */
    @Inject
    Appenrich mAppenrich;
    /**
     * Created by startUpdateCheck (replaced on each call) or lazily by maybeSyncContacts; while it
     * is still null, stopBackup skips cancelling the contacts sync operation.
     */
    private SyncManagerClientHelper syncManagerHelper;
    private final PreferenceManager preferenceManager;
    /**
     * Rebuilt each time a contacts sync reports onStarted, and unbound right away when the app is
     * in the background with no ongoing tasks.
     */
    NabSyncServiceHandler nabSyncServiceHandler;

    public UpdateCheckUtilsTask updateCheckTask;

    /**
     * Separate from the constructor's syncListener; the contacts callbacks use this one for
     * onBackupStarted and for counts of scheduled runs.
     */
    @Inject
    SyncListener mSynclistener;

    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

    @Inject
    public Analytics mClientAnalytics;

    final PreferencesEndPoint preferencesEndPoint;

    /**
     * Guards the two content-check flags so that the check-finished signal and the start request
     * cannot both miss each other.
     */
    private Object stateLock = new Object();

    private volatile boolean contentCheckFinished = false;
    private volatile boolean waitingForContentCheck = false;
    /**
     * True marks a scheduled contacts run started from the alarm's ContentObserver;
     * maybeSyncContacts and its callbacks read it to pick listener calls, and doBackup and
     * onStarted set it back to false. It is neither volatile nor guarded by stateLock.
     */
    public boolean backupRunning;

    @Inject
    public SyncUtils(Context context, SyncListener syncListener, SyncUtilsTaskFactory taskFactory,
            Log log, WifiStatusProvider wifiStatusProvider,
            ApiConfigManager apiConfigManager, Storage storage, DataStorage dataStorage,
            SncConfiguration sncConfiguration, SyncPreferences syncPreferences,
            Provider<SyncConfigurationPrefHelper> prefHelperProvider,
            Provider<UploadQueue> uploadQueueProvider, SyncState syncState,
            NabUtil nabUtil, PreferenceManager preferenceManager, PreferencesEndPoint preferencesEndPoint) {
        this.context = context;
        this.syncListener = syncListener;
        this.taskFactory = taskFactory;
        this.log = log;
        this.wifiStatusProvider = wifiStatusProvider;
        this.apiConfigManager = apiConfigManager;
        this.storage = storage;
        this.dataStorage = dataStorage;
        this.sncConfiguration = sncConfiguration;
        this.syncPreferences = syncPreferences;
        this.prefHelperProvider = prefHelperProvider;
        this.uploadQueueProvider = uploadQueueProvider;
        this.syncState = syncState;
        this.nabUtil = nabUtil;
        this.preferenceManager = preferenceManager;
        this.preferencesEndPoint = preferencesEndPoint;
    }

    /**
     * Checks connectivity against the flag bits and, if the backup may go on, starts SyncService
     * and resets the backup status. With bit 0x10 set, every connectivity and Wi-Fi-only check
     * below is skipped.
     */
    private void doBackup(Context context_notif, int flags) {
        boolean anyConnection = wifiStatusProvider.isWifiOrMobileConnected();
        boolean isManu = (flags & 1) > 0;
        boolean isManuConfirmed = (flags & 2) > 0;
        boolean isReason = (flags & 0x10) > 0;
        boolean isInitialBackup = (flags & 8) > 0;
        if (!isReason) {
            boolean useWifiOnly;
            boolean useWifi;
            useWifiOnly = prefHelperProvider.get().isSettingEnabled(
                    "is.wifi.on");
            useWifi = wifiStatusProvider.isWifiConnected();
            log.verbose("SyncUtils", "Wi-Fi Only: %b,  data connection: %b,"
                    + "  wifi: %b,  wifi sleep mode: %s", useWifiOnly, anyConnection,
                    useWifi, wifiStatusProvider.getWifiSleepPolicy());
            // A non-manual run passes through resolveBackupInfo as ABORT_SILENTLY, so only a
            // manual start gets a visible reason.
            if (!anyConnection) { // no Mobile or WiFi Connectivity
                syncPreferences.setContactsBackupFailed();
                log.warning("SyncUtils",
                        "Error! Can't make backup without WiFi or Mobile Network connected."
                                + " Turn on WiFi or Mobile Network");
                syncListener.onBackupStateChanged(BACKUP_STATE.CANCELLED,
                        resolveBackupInfo(BACKUP_INFO.NO_WIFI_OR_MOBILE, isManu), true);
                if (context_notif instanceof ErrorListener) {
                    ((ErrorListener) context_notif).onError("err_backup_aborted");
                }
                return;
            }
            log.warning("SyncUtils", "isManu start ::%b---isInitialBackup ::%b", isManu,
                    isInitialBackup);
            // The contacts part starts here, before the Wi-Fi-only check below, so a manual start
            // that is then refused for mobile data still syncs contacts over the existing
            // connection.
            if (isInitialBackup || (isManu && !isManuConfirmed)) {
                backupRunning = false;
                syncPreferences.resetContactsBackupStatus();
                maybeSyncContacts(true);
            }
            if (isManu) {
                // Without bit 2, a manual start on mobile data under Wi-Fi only reports
                // err_backup_on_mobile and stops; with bit 2 it goes on to the service.
                if (useWifiOnly && !useWifi && !isManuConfirmed) {
                    if (context_notif instanceof ErrorListener) {
                        ((ErrorListener) context_notif).onError("err_backup_on_mobile");
                    }
                    return;
                }
            } else {
                // A scheduled run instead persists its flags and starts WaitForWifiService; the
                // flags can later be read back through getWaitForWifiReason.
                if (useWifiOnly && !useWifi) { // no WiFi
                    log.warning("SyncUtils", "Can't make scheduled backup without WiFi.");
                    startWaitingForWifi(flags);
                    return;
                }
            }
        }
        // SyncService receives the raw flags only when auth is disabled, but the backup status is
        // reset either way.
        if (!preferenceManager.isAuthEnabled()) {
            Intent i = new Intent(context, SyncService.class);
            i.putExtra("flags", flags);
            context.startService(i);
        }
        syncPreferences.resetBackupStatus();
    }

    /**
     * Replaces syncManagerHelper and updateCheckTask on every call, and hands manualOverMobile to
     * UpdateCheckUtilsTask along with the callback.
     */
    public final void startUpdateCheck(UpdateCheckCallback updatecallback,
            boolean manualOverMobile) {
        syncManagerHelper = new SyncManagerClientHelper(context.getApplicationContext());
        updateCheckTask = new UpdateCheckUtilsTask(log, context, updatecallback, manualOverMobile);
        updateCheckTask.execute();
    }

    /**
     * Returns true when contacts sync is enabled in the settings and in the API config and
     * anyConnection is true, even if no task starts; callers treat false as "mark the backup
     * finished yourself". Example: settings on, connection up and a stats value of 0 give true
     * with nothing started.
     */
    final boolean maybeSyncContacts(boolean anyConnection) {
        if (prefHelperProvider.get().isSettingEnabled("contacts.sync")
                && apiConfigManager.isContactsEnabled()) {
            if (syncManagerHelper == null) {
                syncManagerHelper = new SyncManagerClientHelper(context.getApplicationContext());
            }
            if (anyConnection) {
                // Only a stats value of exactly 1 starts the task; any other value still returns
                // true.
                int contactsSyncEnabled = nabUtil.getContactsSyncStatsFromDatabase();
                if (contactsSyncEnabled == 1) {
                    syncPreferences.setContactsBackupStarted();
                    ((NotificationManager) context.getSystemService(
                            Context.NOTIFICATION_SERVICE)).cancel(
                            1);
                    // onUploadFinished before the task launches, and onDownloadFinished after it,
                    // are sent only for non-scheduled runs, that is while backupRunning is false.
                    if (!backupRunning) {

                        syncListener.onUploadFinished();
                    }
                    // Analytics is told whether this run is a scheduled one.
                    mClientAnalytics.startBackup(backupRunning);
                    new SyncContactsTask(log, context, nabUtil, new ContactsSyncCallback() {

                        @Override
                        public void onStarted() {
                            // A successful start clears the stored failure time to 0, which
                            // restarts the window that onFinished measures.
                            SharedPreferences prefs = context.getSharedPreferences("ch_prefs",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putLong("last_schedule_sync_failure_time", 0L);
                            editor.commit();
                            // When the stored contacts_backup_status is 1, the listener hears
                            // onBackupStarted only for a non-scheduled run and backupRunning is
                            // cleared; the status then moves to 2 in every case.
                            if (preferencesEndPoint.getInt(
                                    "contacts_backup_status") == 1) {
                                if (!backupRunning) {
                                    mSynclistener.onBackupStarted();
                                }
                                backupRunning = false;
                            }
                            preferencesEndPoint.putInt(
                                    "contacts_backup_status",
                                    2);
                            // The handler gets empty callbacks and serves only to check for
                            // ongoing tasks and to unbind; in the background with nothing pending
                            // it is unbound at once.
                            nabSyncServiceHandler = mNabSyncServiceHandlerFactory.newNabSyncServiceHandler(
                                    new NabResultHandler() {

                                        @Override
                                        public void onNabCallSuccess(int nabCallId,
                                                Map<String, Object> map) {

                                        }

                                        @Override
                                        public void onNabCallFail(NabException nabException) {

                                        }
                                    });
                            if (!isAppInForeground() && !nabSyncServiceHandler.checkForOnGoingTasks()) {
                                nabSyncServiceHandler.unBindService();
                            }
                        }

                        @Override
                        public void onFinished(int contactCount) {
                            // For a scheduled (backupRunning) run, the count is reported only
                            // after failures have lasted longer than getContactsNotificationHours hours since the
                            // first recorded one. For example, with 24 the threshold is
                            // 24*60*60*1000 = 86,400,000 ms. The first failure only stores the
                            // timestamp.
                            if (isBackupRunning()) {
                                SharedPreferences schedulerPref = context.getSharedPreferences(
                                        "ch_prefs", Context.MODE_PRIVATE);
                                long timeSinceFailure = schedulerPref.getLong(
                                        "last_schedule_sync_failure_time", 0);
                                if (timeSinceFailure > 0
                                        && System.currentTimeMillis() - timeSinceFailure
                                        > apiConfigManager.getContactsNotificationHours() * 60 * 60 * 1000) {
                                    mSynclistener.onCountChanged(contactCount);
                                }
                                // Only the first failure of a window stores the time; later ones
                                // keep the original, so the elapsed time keeps growing toward the
                                // threshold.
                                if (timeSinceFailure == 0) {
                                    SharedPreferences.Editor editor = schedulerPref.edit();
                                    editor.putLong("last_schedule_sync_failure_time",
                                            System.currentTimeMillis());
                                    editor.commit();
                                }
                            } else {
                                syncListener.onCountChanged(contactCount);
                            }
                            syncPreferences.setContactsBackupFailed();
                        }
                    }, apiConfigManager).execute();
                    // Runs as soon as execute() returns, not from the task callbacks.
                    if (!backupRunning) {
                        syncListener.onDownloadFinished();
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Refuses to start when the listener is cancelled or a backup status is already set, and
     * otherwise hands the real start to the update check callback. manualOverMobile is true only
     * when flags equals exactly 4; for example, 12 (alarm plus initial) passes false.
     */
    public final void startBackup(final Context context_notif, final int flags) {
        // A pending wait for Wi-Fi is dropped first, even when the start is then refused.
        cancelWaitingForWifi();
        if (syncListener.isCancelled()) {
            log.debug("SyncUtils", "Backup is blocked");
            return;
        }
        if (syncPreferences.isBackupStatusSet()) {
            log.debug("SyncUtils", "Backup already in progress");
            return;
        }

        SyncUtilsUpdateCheckCallback updateCheckCallback = new SyncUtilsUpdateCheckCallback(SyncUtils.this, context_notif, flags);
        mClientAnalytics.resetBackupState();
        startUpdateCheck(updateCheckCallback, flags == 4);
    }
    /**
     * Routes a start after the update check: a mandatory upgrade marks the contacts backup failed
     * and stops, a manual start goes straight to doBackup, and any other start goes through the
     * connection check and SyncUtilsTask.
     */
    public final void startBackupTask(final Context context, final int flags,
            boolean mandatoryUpgradeAvailable) {
        boolean isManu = (flags & 1) > 0;
        boolean isManuConfirmed = (flags & 2) > 0;
        boolean isFromAlarm = (flags & 4) > 0;
        final boolean isInitialBackup = (flags & 8) > 0;
        boolean restoreLastFileInProgress = (flags & 0x10) > 0;
        boolean missingSncLocationUri = TextUtils.isEmpty(apiConfigManager.getSncLocationUri());
        final boolean anyConnection = wifiStatusProvider.isWifiOrMobileConnected();

        log.debug("SyncUtils",
                "startBackup start: manualStart=%b, manualStartConfirmed=%b,"
                        + " fromAlarm=%b, restoreLastFileInProgress=%b",
                isManu, isManuConfirmed, isFromAlarm, restoreLastFileInProgress);
        if (mandatoryUpgradeAvailable) {
            log.debug("SyncUtils", "Mandatory Upgrade available. Hence Quit the Sync");
            syncPreferences.setContactsBackupFailed();
            return;

        }

        // A manual start first sends CANCELLED with ABORT_SILENTLY, then lets doBackup run its own
        // checks.
        if (isManu) {
            syncListener.onBackupStateChanged(
                    BACKUP_STATE.CANCELLED, BACKUP_INFO.ABORT_SILENTLY, true);
            doBackup(context, flags);
            return;
        }
        // A true result runs doBackup; false matters only for the initial backup, which falls back
        // to contacts and marks the backup finished when contacts sync did not apply.
        AbstractGuiCallback<Boolean> callback = new AbstractGuiCallback() {
            @Override
            public final void onSuccess(Object response) {
                Boolean maintainConfig = (Boolean) response;
                if (maintainConfig) {
                    doBackup(context, flags);
                } else if (isInitialBackup) {
                    log.debug("SyncUtils", "response*******: %s", response);
                    if (!maybeSyncContacts(anyConnection)) {
                        markBackupFinished();
                    }
                }
            }
        };
        boolean maintainConfig = false;
        // Only alarm starts compute maintainConfig; every other start passes false to the task.
        if (isFromAlarm) { // check the networks availability
            boolean mobileAllowed = !prefHelperProvider.get().isSettingEnabled(
                    "is.wifi.on");
            boolean wifiConnection = wifiStatusProvider.isWifiConnected();
            boolean missingConfigVersion = preferenceManager.getConfigVersion() == 0 ||
                    preferenceManager.getGlobalConfigVersion() == 0;
            if (prefHelperProvider.get().isSettingEnabled("contacts.sync") && apiConfigManager.isContactsEnabled()) {
                // Registers a one-shot observer. On its first change it looks up pending contact
                // items for mdn and, if there are any, starts a scheduled contacts run with
                // backupRunning set. It then unregisters itself and emits SCHEDULED_BACKUP whether
                // or not anything was pending.
                Dataclasses$DataclassStatistics.scheduleRefresh(
                        context.getContentResolver(), new ContentObserver(new Handler()) {

                            @Override
                            public void onChange(boolean selfChange) {
                                super.onChange(selfChange);
                                final String mdn;
                                // Non-tablets without the VZT authorization type take mdn from the
                                // device; tablets and VZT take the provisioned one from
                                // preferences.
                                if (!apiConfigManager.isTablet() && !nabUtil.isAuthorizationTypeVZT()) {
                                    mdn = nabUtil.getDeviceMdn();
                                } else {
                                    mdn = nabUtil.getProvisionedMdnFromPreferences();
                                }
                                Dataclasses$DataclassStatistics dataclassStatistics = Dataclasses$DataclassStatistics
                                        .getByDataclassName(
                                                context.getContentResolver(), "contacts",
                                                mdn);
                                // Missing statistics count as zero pending, so nothing starts.
                                int pendingItemsCount = 0;
                                if (dataclassStatistics != null) {
                                    pendingItemsCount = dataclassStatistics
                                            .getPendingItemsCount();
                                }
                                if (pendingItemsCount > 0) {
                                    syncPreferences.resetContactsBackupStatus();
                                    setBackupRunning(true);
                                    maybeSyncContacts(anyConnection);
                                }
                                context.getContentResolver().unregisterContentObserver(this);
                                mAppenrich.emitAppEvent("SCHEDULED_BACKUP");
                            }

                        });

            }
            // maintainConfig is true when config data is missing or a usable network exists.
            // Example: Wi-Fi only on, Wi-Fi off, mobile up, and both config versions and
            // SncLocationUri set give mobileAllowed false and wifiConnection false, so the result
            // is false.
            if (missingConfigVersion || missingSncLocationUri
                    || wifiConnection || (anyConnection && mobileAllowed)) {
                maintainConfig = true;
            }
            log.debug(
                    "SyncUtils",
                    "Starting SyncUtilsTask"
                            + " with maintainConfig=%b (mobileAllowed=%b, anyConnection=%b,"
                            + " wifiConnection=%b, missingSncLocationUri=%b,"
                            + " missingConfigVersion=%b)",
                    maintainConfig, mobileAllowed, anyConnection, wifiConnection,
                    missingSncLocationUri, missingConfigVersion);
        } else {
            log.debug("SyncUtils",
                    "Starting SyncUtilsTask"
                            + " with maintainConfig=false (since we are not started"
                            + " from an Alarm)");
        }
        // With auth enabled only the initial backup goes on here, and only for contacts; other
        // starts end after the alarm observer is set.
        if (isInitialBackup && preferenceManager.isAuthEnabled()) {
            if (!maybeSyncContacts(anyConnection)) {
                markBackupFinished();
            }
        } else if(!preferenceManager.isAuthEnabled()){
        boolean useWifiOnly;
        boolean useWifi;
        useWifiOnly = prefHelperProvider.get().isSettingEnabled(
                "is.wifi.on");
        useWifi = wifiStatusProvider.isWifiConnected();
        log.verbose("SyncUtils", "Wi-Fi Only: %b,  data connection: %b,"
                        + "  wifi: %b,  wifi sleep mode: %s", useWifiOnly, anyConnection,
                useWifi, wifiStatusProvider.getWifiSleepPolicy());
        // When the network is unusable the task is skipped and the callback gets true, so doBackup
        // decides between cancelling and waiting. Example: an alarm start with Wi-Fi only, no
        // Wi-Fi and mobile up calls doBackup(context, 4), which ends in startWaitingForWifi(4).
        if ((useWifiOnly && !useWifi) || (!useWifiOnly && !anyConnection)) {
            // no Mobile or WiFi Connectivity
            callback.onSuccess(true);
            return;
        }
        backupTask = taskFactory.createTask(callback, maintainConfig);
        backupTask.execute();
        }
    }

    /**
     * Stops WaitForWifiService only when the persisted waiting flag is set, and clears that flag;
     * the saved flags are left unchanged.
     */
    public final void cancelWaitingForWifi() {
        if (syncPreferences.isWaitingForWifi()) {
            log.debug("SyncUtils", "cancelWaitingForWifi: Canceling... #WFW");
            syncPreferences.setWaitingForWifi(false);
            Intent i = new Intent(context, WaitForWifiService.class);
            context.stopService(i);
        } else {
            log.debug("SyncUtils", "cancelWaitingForWifi: App is not waiting for WiFi. #WFW");
        }
    }

    /**
     * Persists the waiting flag and the flags before the service starts, so isWaitingForWifi and
     * getWaitForWifiReason can read them back later.
     */
    public final void startWaitingForWifi(int flags) {
        log.debug("SyncUtils", "startWaitingForWifi(%d) #WFW", flags);
        syncPreferences.setWaitingForWifi(true);
        syncPreferences.setWaitingForWifiFlags(flags);
        Intent i = new Intent(context, WaitForWifiService.class);
        context.startService(i);
    }

    public final boolean isWaitingForWifi() {
        return syncPreferences.isWaitingForWifi();
    }

    public final int getWaitForWifiReason() {
        return syncPreferences.getWaitingForWifiFlags();
    }

    /**
     * Cancels in order: analytics, the SyncUtilsTask with interruption, and the contacts sync
     * operation if a helper exists. It then marks syncState cancelled and cancels queued backup
     * uploads, passing immediate on to the queue. onBackupFinished is sent only when the contacts
     * stats equal 1. A NabException from the cancel is printed and the remaining steps still run.
     */
    public final void stopBackup(boolean immediate) {
        log.debug("SyncUtils", "stopBackup.called");
        mClientAnalytics.cancelBackup();
        if (backupTask != null) {
            backupTask.cancel(true);
            backupTask = null;
        }
        if (nabUtil.getContactsSyncStatsFromDatabase() == 1) {
            syncListener.onBackupFinished();
        }
        if (syncManagerHelper != null) {
            try {
                syncManagerHelper.getSyncManager().cancelOngoingSyncOp();
            } catch (NabException e) {
                e.printStackTrace();
            }
        }
        syncState.setCancelled(true);
        UploadQueue uploadQueue = uploadQueueProvider.get();
        uploadQueue.cancelBackupItems(immediate);
    }

    public final void cancelBackup() {
        stopBackup(false);
    }

    /**
     * Reflects runtime state (paused, or backup items queued), while isBackupInProgress reads the
     * persisted status that startBackup checks.
     */
    public final boolean isBackupActive() {
        return syncState.isPaused() || uploadQueueProvider.get().hasPendingBackupItems();
    }

    public final boolean isBackupInProgress() {
        return syncPreferences.isBackupStatusSet();
    }

    public final void setBackupRunning(boolean backupRunning) {
        this.backupRunning = backupRunning;
    }

    public final boolean isBackupRunning() {
        return backupRunning;
    }

    public final void markBackupStarted() {
        syncPreferences.setBackupStarted();
    }

    public final void markBackupStopped() {
        syncPreferences.setContactsBackupStarted();
    }

    /**
     * initial_sync_key holds the time of the first completion; it is written only while it is
     * still 0, so later completions keep the first value.
     */
    public final void markBackupFinished() {
        log.debug("SyncUtils", "markBackupFinished.called");
        mClientAnalytics.completeBackup();
        if (preferencesEndPoint.getLong(
                "initial_sync_key", 0L) == 0L) {
            preferencesEndPoint.putLong("initial_sync_key",
                    System.currentTimeMillis());
        }
        syncPreferences.setBackupCompleted();
    }

    /**
     * Stores the first-sync time the same way markBackupFinished does; a backup_status still at 1
     * is turned into failed for the main, contacts and mm statuses.
     */
    public final void markInitialSyncDone() {
        if (preferencesEndPoint.getLong(
                "initial_sync_key", 0L) == 0L)

        {
            preferencesEndPoint.putLong("initial_sync_key",
                    System.currentTimeMillis());
        }
        if (preferencesEndPoint.getInt(
                "backup_status") == 1) {
        	syncPreferences.setBackupFailed();
        	syncPreferences.setContactsBackupFailed();
        	syncPreferences.setMmBackupFailed();
        }
        
    }
    /**
     * These three only change the mm (messages and call logs) backup status.
     */
    public final void resetBackupRetries() {
        syncPreferences.setMmBackupStarted();
    }

    public final void markMessagesSynced() {
        syncPreferences.setMmBackupCompleted();
    }

    public final void markMessagesSyncFailed() {
        syncPreferences.setMmBackupFailed();
    }

    /**
     * The backup stopped before its media part ran (the message backup failed, or Wi-Fi went away).
     */
    public final void markBackupInterrupted() {
        log.debug("SyncUtils", "markBackupInterrupted.called");
        mClientAnalytics.cancelBackup();
        syncPreferences.setBackupFailed();
    }

    /**
     * Matches path by prefix against the secondary storage path and the external storage path plus
     * config name. Only while storage is available does it also try the mirrored root and the
     * phone storage path plus config name. The config name is appended with no separator, and
     * empty or null roots are skipped. Example: external root /sdcard and config name X give the
     * prefix /sdcardX.
     */
    public final boolean isPathInBackupStorage(final String path) {
        final String secondaryStorage = storage.getSecondaryStoragePath("SyncUtils",
                HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS);
        final File uncheckedFile = storage.getExternalStorageFile("SyncUtils",
                HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS);
        final String externalStorage = uncheckedFile == null ? null : uncheckedFile
                .getAbsolutePath();

        // && binds tighter than ||, so each isEmpty check guards only its own startsWith.
        if (!TextUtils.isEmpty(secondaryStorage) && path.startsWith(secondaryStorage)
                || !TextUtils.isEmpty(
                externalStorage) && path.startsWith(externalStorage
                + sncConfiguration.getConfigName())) {
            return true;
        }
        if (storage.isStorageAvailable("SyncUtils", HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS)) {
            final String oldBackupFolder = dataStorage.getMirroredRoot("SyncUtils",
                    HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS);

            final File uncheckedPhoneFile = storage.getPhoneStorageFile("SyncUtils",
                    HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS);
            String phoneStorage = uncheckedPhoneFile == null ? null : uncheckedPhoneFile
                    .getAbsolutePath();

            if (!TextUtils.isEmpty(oldBackupFolder) && path.startsWith(oldBackupFolder) || !TextUtils
                    .isEmpty(phoneStorage)
                    && path.startsWith(phoneStorage + sncConfiguration.getConfigName())) {
                return true;
            }
        }

        return false;
    }


    /**
     * Example: NO_WIFI for a scheduled start becomes ABORT_SILENTLY, while a manual start keeps
     * NO_WIFI.
     */
    public final BACKUP_INFO resolveBackupInfo(BACKUP_INFO info, boolean manualStarted) {
        if (!manualStarted) {
            log.debug("SyncUtils", "MUTING Notification for %s", info.name());
        }
        return manualStarted ? info : BACKUP_INFO.ABORT_SILENTLY;
    }

    /**
     * Tolerates null and acquires only when the lock is not already held, so repeated calls
     * acquire it at most once here.
     */
    public final void acquireWakeLock(PowerManager.WakeLock wakeLock, String LOG_TAG) {
        log.debug(LOG_TAG, "acquireWakeLock #wlfs");
        if (wakeLock != null) {
            if (!wakeLock.isHeld()) {
                log.debug(LOG_TAG, "acquireWakeLock: acquiring wakeLock #wlfs");
                wakeLock.acquire();
            } else {
                log.debug(LOG_TAG, "acquireWakeLock: wakeLock is already held. #wlfs");
            }
        } else {
            log.debug(LOG_TAG, "acquireWakeLock: wakeLock is null! #wlfs");
        }
    }

    /**
     * Releases only a held lock, so a second call or a null lock only logs.
     */
    public final void releaseWakeLock(PowerManager.WakeLock wakeLock, String LOG_TAG) {
        log.debug(LOG_TAG, "releaseWakeLock #wlfs");
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                log.debug(LOG_TAG, "releaseWakeLock: releasing wakeLock #wlfs");
                wakeLock.release();
            } else {
                log.debug(LOG_TAG, "releaseWakeLock: wakeLock is not held. #wlfs");
            }
        } else {
            log.debug(LOG_TAG, "releaseWakeLock: wakeLock is null! #wlfs");
        }
    }

    /**
     * Works as a handshake with startInitialBackupIfContentCheckFinished: whichever of the two
     * arrives second starts the initial backup. This side sets contentCheckFinished for good, so
     * any later request starts at once.
     */
    public final void startInitialBackupIfWaitingForContentCheck() {
        log.debug("SyncUtils", "startInitialBackupIfWaitingForContentCheck #ccib");
        synchronized (stateLock) {
            contentCheckFinished = true;
            if (waitingForContentCheck) {
                log.debug("SyncUtils", "startInitialBackupIfWaitingForContentCheck:"
                        + " Starting initial backup #ccib");
                waitingForContentCheck = false;
                startInitialBackup();
            } else {
                log.debug("SyncUtils", "startInitialBackupIfWaitingForContentCheck:"
                        + " Not waiting for content check, not starting initial backup #ccib");
            }
        }
    }

    /**
     * If the check has not finished, the request is recorded in waitingForContentCheck and served
     * by the other method. startInitialBackup runs while stateLock is held.
     */
    public final void startInitialBackupIfContentCheckFinished() {
        log.debug("SyncUtils", "startInitialBackupIfContentCheckFinished #ccib");
        synchronized (stateLock) {
            if (contentCheckFinished) {
                log.debug("SyncUtils", "startInitialBackupIfContentCheckFinished:"
                        + " Starting initial backup #ccib");
                waitingForContentCheck = false;
                startInitialBackup();
            } else {
                log.debug("SyncUtils", "startInitialBackupIfContentCheckFinished:"
                        + " Content check did not finish yet, not starting initial backup #ccib");
                waitingForContentCheck = true;
            }
        }
    }

    /**
     * Flag 8 marks an initial backup; it still has to pass the cancellation and in-progress checks
     * in startBackup.
     */
    private void startInitialBackup() {
        startBackup(context, 8);
    }

    /**
     * Matches only a process named exactly like the package and at foreground importance; a null
     * process list counts as background.
     */
    public final boolean isAppInForeground() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

        if (processes != null) {
            String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : processes) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo
                        .IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Callbacks from SyncContactsTask. In maybeSyncContacts, onStarted resets the failure window
     * and the contacts status, and onFinished reports the contact count.
     */
    public interface ContactsSyncCallback {

        void onStarted();

        void onFinished(int contactCount);
    }
}
