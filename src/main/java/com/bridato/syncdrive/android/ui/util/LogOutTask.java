/*
 * Logs the user out in two steps. The pre-execute step marks the session logged out, stops sync
 * and the backup timer, and closes the calling activity. The doInBackground step cancels
 * transfers, clears auth and sync state, wipes local data and stops music playback. The kind of
 * Context given at construction decides whether the wipe runs in the application or through
 * WipeService, and whether the activity stack is closed. When that context is both a MainActivity
 * and an AtpAuthActivity, the pre-execute step stops early, and onPostExecute relaunches the app's
 * launcher activity.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.ServiceUnavailableHandler;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.CancelAllDownloadTask;
import com.bridato.syncdrive.android.model.util.CancelAllUploadTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.TimerManager;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.atp.AtpAuthActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MainActivity;
import com.bridato.syncdrive.android.ui.musicplayer.MusicService;

import javax.inject.Provider;

/**
 * This task will be called to execute logout
 */
public class LogOutTask extends AsyncTask {

    private final TimerManager timerManager;
    private final ApiConfigManager apiConfigManager;
    private final AuthenticationStorage authenticationStorage;
    private final IntentActivityManager intentActivityManager;
    private final VaultSyncManager vaultSyncManager;
    private final UploadQueue uploadQueue;
    private final Provider<CancelAllUploadTask> cancelUploadProvider;
    private final Provider<CancelAllDownloadTask> cancelDownloadProvider;
    private final ToastFactory toastFactory;
    private final ServiceUnavailableHandler serviceUnavailableHandler;
    private final NotificationCreator notificationCreator;
    private final Context context;
    private final Application application;
    /**
     * These flags are fixed at construction from the context's runtime type; they choose which UI
     * steps and which wipe path the task takes.
     */
    private final boolean isActivity;
    private final boolean isMainActivity;
    private final boolean isAtpAuthActivity;
    private final boolean clearHashTable;
    private final ResultReceiver resultReceiver;
    /**
     * createLogOutTask sets this true and createLogOutTaskWithoutExit sets it false. The value
     * goes to wipeData, and on the service path a false value adds the no_nab_reset_app extra.
     */
    private final boolean resetNab;

    public LogOutTask(Log pLog, TimerManager pTimerManager, ApiConfigManager pApiConfigManager,
            AuthenticationStorage pAuthenticationStorage,
            IntentActivityManager pIntentActivityManager, VaultSyncManager pVaultSyncManager,
            UploadQueue pUploadQueue, Provider<CancelAllUploadTask> pCancelUploadProvider,
            Provider<CancelAllDownloadTask> pCancelDownloadProvider, ToastFactory pToastFactory,
            ServiceUnavailableHandler pServiceUnavailableHandler,
            NotificationCreator notificationCreator, Context pContext, boolean pClearHashTable,
            ResultReceiver pResultReceiver, boolean resetNab) {
        super(pLog);
        // The application context is kept separately because the in-process wipe casts it to
        // SyncDrive.
        this.application = (Application) pContext.getApplicationContext();
        this.timerManager = pTimerManager;
        this.apiConfigManager = pApiConfigManager;
        this.authenticationStorage = pAuthenticationStorage;
        this.uploadQueue = pUploadQueue;
        this.cancelUploadProvider = pCancelUploadProvider;
        this.cancelDownloadProvider = pCancelDownloadProvider;
        this.toastFactory = pToastFactory;
        this.serviceUnavailableHandler = pServiceUnavailableHandler;
        this.notificationCreator = notificationCreator;
        this.intentActivityManager = pIntentActivityManager;
        this.vaultSyncManager = pVaultSyncManager;
        this.context = pContext;
        this.isActivity = context instanceof Activity;
        this.isMainActivity = context instanceof MainActivity;
        this.isAtpAuthActivity = context instanceof AtpAuthActivity;
        this.clearHashTable = pClearHashTable;
        this.resultReceiver = pResultReceiver;
        this.resetNab = resetNab;
    }

    /**
     * The logged-out flag and the sync cancellation come before any activity is finished. The
     * backup-stopped toast shows only when a running timer was cancelled and the context is an
     * activity. For a MainActivity that is also an AtpAuthActivity, the method returns before the
     * state becomes EXITING and before SyncDrive.onLogOut runs.
     */
    @SuppressWarnings("synthetic-access")
    @Override
    protected void onPreExecute() {
        apiConfigManager.setLoggedOut(true);
        vaultSyncManager.cancelSyncAndClearAccount(true);

        if (timerManager.isTimerSet()) {
            timerManager.cancelTimer();
            if (isActivity) {
                toastFactory.makeToastFromResId(R.string.automatic_backup_stopped_toast, Toast.LENGTH_SHORT)
                        .show();
            }
        }

        if (isActivity) {
            ((Activity) context).finish();
        }

        // Only MainActivity closes the whole activity stack. The AtpAuthActivity check is nested
        // inside this block, so the early return needs the context to be both types.
        if (isMainActivity) {
            ((MainActivity) context).finishAllActivities();

            if (isAtpAuthActivity) {
                return;
            }
        }

        apiConfigManager.setApplicationState(ApplicationState.EXITING);
        SyncDrive.onLogOut(context);
    }

    @Override
    protected Object doInBackground(Object... params) {
        executeLogoutCall();
        return null;
    }

    /**
     * The upload queue is flagged as stopped and cancel-all before the cancel tasks run. One task
     * is obtained from each provider and executed on every logout.
     */
    @SuppressWarnings("synthetic-access")
    private void executeLogoutCall() {
        mLog.debug("LogOutTask", "Canceling UploadQueue...");
        uploadQueue.markUploadStopped(true);
        uploadQueue.setCancelAllPressed(true);
        cancelUploadProvider.get().execute();
        cancelDownloadProvider.get().execute();
        serviceUnavailableHandler.cancelRetryAlarm(context);
        authenticationStorage.setLoggedIn(false);

        intentActivityManager.resetAuthState();
        vaultSyncManager.resetSyncState();

        // Activity contexts wipe in this process through the SyncDrive application and send code 0
        // to resultReceiver themselves. Other contexts pass the hash-table flag, the receiver and,
        // when resetNab is false, the no_nab_reset_app extra to WipeService.
        if (isActivity) {
            ((SyncDrive) application).wipeData(clearHashTable, resetNab);
            ((SyncDrive) application).setLoggedOut(true);
            if (resultReceiver != null) {
                resultReceiver.send(0, null);
            }
        } else {
            final Intent intent = new Intent(context, WipeService.class);
            intent.putExtra("clear_hash_table", clearHashTable);
            if (resultReceiver != null) {
                intent.putExtra("result_receiver", resultReceiver);
            }
            if (!resetNab) {
                intent.putExtra("no_nab_reset_app", true);
            }
            context.startService(intent);
        }
        // Playback is stopped on both paths by sending the STOP action to MusicService.
        Intent i = new Intent("com.bridato.syncdrive.android.ui.musicplayer.action.STOP").setClass(context, MusicService.class);
        context.startService(i);
    }

    /**
     * The notification is cancelled for every context. Only the MainActivity plus AtpAuthActivity
     * case, which skipped the exit steps in onPreExecute, restarts the app through its launcher
     * Intent.
     */
    @SuppressWarnings("synthetic-access")
    @Override
    protected void onPostExecute(Object pResult) {
        notificationCreator.cancelNotification();
        if (isMainActivity && isAtpAuthActivity) {
            Intent iApp = context.getPackageManager().getLaunchIntentForPackage(
                    context.getApplicationContext().getPackageName());
            iApp.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(iApp);
        }
    }
}
