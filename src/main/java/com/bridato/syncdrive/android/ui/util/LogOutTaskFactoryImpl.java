/*
 * Builds LogOutTask instances from one shared set of injected dependencies, so callers supply only
 * the context, the hash-table flag and an optional result receiver. Both create methods pass the
 * same dependencies and caller arguments. They differ only in the final constructor argument,
 * which becomes the task's resetNab value. Each call returns a new task, because a task holds
 * per-logout state such as its context type flags.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.os.ResultReceiver;

import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.ServiceUnavailableHandler;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.CancelAllDownloadTask;
import com.bridato.syncdrive.android.model.util.CancelAllUploadTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.TimerManager;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class LogOutTaskFactoryImpl implements LogOutTaskFactory {

    /**
     * Held once by this singleton and handed unchanged to every task it creates.
     */
    private final Log log;
    private final TimerManager timerManager;
    private final ApiConfigManager apiConfigManager;
    private final AuthenticationStorage authenticationStorage;
    private final IntentActivityManager intentActivityManager;
    private final VaultSyncManager vaultSyncManager;
    private final UploadQueue uploadQueue;
    /**
     * These are Providers rather than task instances; each logout calls get() on them to obtain
     * the cancel tasks it executes.
     */
    private final Provider<CancelAllUploadTask> cancelUploadProvider;
    private final Provider<CancelAllDownloadTask> cancelDownloadProvider;
    private final ToastFactory toastFactory;
    private final ServiceUnavailableHandler serviceUnavailableHandler;
    private final NotificationCreator notificationCreator;

    /**
     * Package-private constructor, so instances come from injection, which supplies every
     * dependency.
     */
    @Inject
    LogOutTaskFactoryImpl(Log pLog, TimerManager pTimerManager,
            ApiConfigManager pApiConfigManager, AuthenticationStorage pAuthenticationStorage,
            IntentActivityManager pIntentActivityManager, VaultSyncManager pVaultSyncManager,
            UploadQueue pUploadQueue, Provider<CancelAllUploadTask> pCancelUploadProvider,
            Provider<CancelAllDownloadTask> pCancelDownloadProvider, ToastFactory pToastFactory,
            ServiceUnavailableHandler pServiceUnavailableHandler,
            NotificationCreator notificationCreator) {
        this.log = pLog;
        this.timerManager = pTimerManager;
        this.apiConfigManager = pApiConfigManager;
        this.authenticationStorage = pAuthenticationStorage;
        this.intentActivityManager = pIntentActivityManager;
        this.vaultSyncManager = pVaultSyncManager;
        this.uploadQueue = pUploadQueue;
        this.cancelUploadProvider = pCancelUploadProvider;
        this.cancelDownloadProvider = pCancelDownloadProvider;
        this.toastFactory = pToastFactory;
        this.serviceUnavailableHandler = pServiceUnavailableHandler;
        this.notificationCreator = notificationCreator;
    }

    /**
     * Passes true as resetNab. An activity wipe then receives true, and the WipeService Intent
     * carries no no_nab_reset_app extra.
     */
    @Override
    public final LogOutTask createLogOutTask(Context pContext, boolean pClearHashTable,
            ResultReceiver pResultReceiver) {
        return new LogOutTask(log, timerManager, apiConfigManager, authenticationStorage,
                intentActivityManager, vaultSyncManager, uploadQueue, cancelUploadProvider,
                cancelDownloadProvider, toastFactory, serviceUnavailableHandler, notificationCreator,
                pContext, pClearHashTable, pResultReceiver, true);
    }

    /**
     * Passes false as resetNab. An activity wipe then receives false, and the WipeService Intent
     * carries no_nab_reset_app set to true.
     */
    @Override
    public final LogOutTask createLogOutTaskWithoutExit(Context pContext, boolean pClearHashTable,
            ResultReceiver pResultReceiver, boolean resetNab) {
        return new LogOutTask(log, timerManager, apiConfigManager, authenticationStorage,
                intentActivityManager, vaultSyncManager, uploadQueue, cancelUploadProvider,
                cancelDownloadProvider, toastFactory, serviceUnavailableHandler, notificationCreator,
                pContext, pClearHashTable, pResultReceiver, false);
    }

}
