/*
 * Assembles UploadFileAction objects from a fixed set of injected collaborators plus whatever host
 * and flags the caller supplies. The injector creates one instance, as a singleton, and the
 * constructor stores every dependency once; the fields are final and are only read afterwards. Six
 * dependencies are held as Providers and resolved inside each create call. Each action therefore
 * receives whatever instance the binding for that type yields at that moment, while the other
 * twenty collaborators are the same objects for every action. The three create methods pass an
 * identical run of leading arguments and differ only in the host object and the trailing flags.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;

import com.bridato.syncdrive.android.model.IntentStrings;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.application.WifiConnectionStateListener;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.sync.SyncState;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.model.workers.FileDownloadController;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.activities.UploadStatusActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.NetworkSwitchingDialogs;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Builds upload actions; each one gets the app's shared upload queue, status updaters and dialogs.
 */
@Singleton
public class UploadFileActionFactoryImpl implements UploadFileActionFactory {

    private final Log log;
    /**
     * One of six Provider fields; get is called once per create and never in the constructor, so
     * these types are not resolved until an action is needed.
     */
    private final Provider<SyncUtils> syncUtilsProvider;
    private final PreferencesEndPoint preferencesEndPoint;
    private final Converter converter;
    private final NotificationUtils notificationUtils;
    private final PreferenceManager preferenceManager;
    private final ApiConfigManager apiConfigManager;
    private final SyncState syncState;
    /**
     * Looked up at every create; whether uploads from different actions land in one queue depends
     * on the UploadQueue binding's scope, not on this class.
     */
    private final Provider<UploadQueue> uploadQueueProvider;
    private final NotificationManager notificationManager;
    private final LocalDescriptionHelper descriptionHelper;
    /**
     * A fresh lookup per action, so each action receives whatever updater the binding hands out at
     * that moment.
     */
    private final Provider<UploadStatusUiUpdater> uploadStatusUiUpdaterProvider;
    /**
     * Resolved afresh for each action, while the storageMeterTaskFactory next to it is one shared
     * object.
     */
    private final Provider<LocalDataEndPoint> localDataEndPointProvider;
    private final StorageMeterTaskFactory storageMeterTaskFactory;
    private final Resources resources;
    private final Provider<FileDownloadController> fileDownloadControllerProvider;
    private final WifiStatusProvider wifiStatusProvider;
    private final ToastFactory toastFactory;
    private final WifiConnectionStateListener wifiConnectionStateListener;
    /**
     * The warning factory is fetched per action rather than stored once in this singleton.
     */
    private final Provider<WarningFactory> warningFactoryProvider;
    private final UploadStatusActivityUtils uploadStatusActivityUtils;
    private final NetworkSwitchingDialogs networkSwitchingDialogs;
    private final PackageSignatureHelper packageSignatureHelper;
    private final ActivityRuntimeState activityRuntimeState;
    private final Appenrich appenrich;
    private final IntentStrings intentStrings;

    /**
     * Only the injector calls this; all twenty-six arguments are stored as given, none is
     * null-checked, and no Provider is invoked yet.
     */
    @Inject
    public UploadFileActionFactoryImpl(Log log, Provider<SyncUtils> syncUtilsProvider,
            PreferencesEndPoint preferencesEndPoint, Converter converter, NotificationUtils notificationUtils,
            PreferenceManager preferenceManager, ApiConfigManager apiConfigManager, SyncState syncState,
            Provider<UploadQueue> uploadQueueProvider, NotificationManager notificationManager,
            LocalDescriptionHelper descriptionHelper, Provider<UploadStatusUiUpdater> uploadStatusUiUpdaterProvider,
            Provider<LocalDataEndPoint> localDataEndPointProvider, StorageMeterTaskFactory storageMeterTaskFactory,
            Resources resources, Provider<FileDownloadController> fileDownloadControllerProvider,
            WifiStatusProvider wifiStatusProvider, ToastFactory toastFactory,
            WifiConnectionStateListener wifiConnectionStateListener, Provider<WarningFactory> warningFactoryProvider,
            UploadStatusActivityUtils uploadStatusActivityUtils, NetworkSwitchingDialogs networkSwitchingDialogs,
            PackageSignatureHelper packageSignatureHelper, ActivityRuntimeState activityRuntimeState,
            Appenrich appenrich, IntentStrings intentStrings) {
        this.log = log;
        this.syncUtilsProvider = syncUtilsProvider;
        this.preferencesEndPoint = preferencesEndPoint;
        this.converter = converter;
        this.notificationUtils = notificationUtils;
        this.preferenceManager = preferenceManager;
        this.apiConfigManager = apiConfigManager;
        this.syncState = syncState;
        this.uploadQueueProvider = uploadQueueProvider;
        this.notificationManager = notificationManager;
        this.descriptionHelper = descriptionHelper;
        this.uploadStatusUiUpdaterProvider = uploadStatusUiUpdaterProvider;
        this.localDataEndPointProvider = localDataEndPointProvider;
        this.storageMeterTaskFactory = storageMeterTaskFactory;
        this.resources = resources;
        this.fileDownloadControllerProvider = fileDownloadControllerProvider;
        this.wifiStatusProvider = wifiStatusProvider;
        this.toastFactory = toastFactory;
        this.wifiConnectionStateListener = wifiConnectionStateListener;
        this.warningFactoryProvider = warningFactoryProvider;
        this.uploadStatusActivityUtils = uploadStatusActivityUtils;
        this.networkSwitchingDialogs = networkSwitchingDialogs;
        this.packageSignatureHelper = packageSignatureHelper;
        this.activityRuntimeState = activityRuntimeState;
        this.appenrich = appenrich;
        this.intentStrings = intentStrings;
    }

    /**
     * Builds an action whose host is the given activity, placed in the slot where the other
     * overloads put a context; no silent flag or vault-check flag is passed. Each call constructs
     * a new UploadFileAction and performs six Provider lookups.
     */
    @Override
    public final UploadFileAction create(Activity activity) {
        // The leading argument run here is repeated verbatim in the two overloads below. A new
        // UploadFileAction dependency has to be added to all three calls, in the same position,
        // since the arguments are positional.
        return new UploadFileAction(log, syncUtilsProvider.get(), preferencesEndPoint, converter, notificationUtils,
                preferenceManager, apiConfigManager, syncState, uploadQueueProvider.get(), notificationManager,
                descriptionHelper, uploadStatusUiUpdaterProvider.get(), localDataEndPointProvider.get(),
                storageMeterTaskFactory, resources, fileDownloadControllerProvider.get(), wifiStatusProvider,
                toastFactory, wifiConnectionStateListener, warningFactoryProvider.get(), uploadStatusActivityUtils,
                networkSwitchingDialogs, activity, packageSignatureHelper, activityRuntimeState, appenrich,
                intentStrings);
    }

    /**
     * showNotification is inverted before it is passed, so it arrives in the slot where
     * createUploadFileAction passes isSilent; checkVaultItem follows it unchanged. For example,
     * create(ctx, true, false) passes false then false, and create(ctx, false, true) passes true
     * then true.
     */
    @Override
    public final UploadFileAction create(Context context, boolean showNotification, boolean checkVaultItem) {
        return new UploadFileAction(log, syncUtilsProvider.get(), preferencesEndPoint, converter, notificationUtils,
                preferenceManager, apiConfigManager, syncState, uploadQueueProvider.get(), notificationManager,
                descriptionHelper, uploadStatusUiUpdaterProvider.get(), localDataEndPointProvider.get(),
                storageMeterTaskFactory, resources, fileDownloadControllerProvider.get(), wifiStatusProvider,
                toastFactory, wifiConnectionStateListener, warningFactoryProvider.get(), uploadStatusActivityUtils,
                networkSwitchingDialogs, context, packageSignatureHelper, activityRuntimeState, appenrich,
                !showNotification, checkVaultItem, intentStrings);
    }

    /**
     * isSilent goes through as is, so createUploadFileAction(ctx, b) fills that slot like
     * create(ctx, !b, ...). It selects the UploadFileAction constructor that takes no
     * checkVaultItem.
     */
    @Override
    public final UploadFileAction createUploadFileAction(Context context, boolean isSilent) {
        // Argument order matches create(Activity), except for the context host and the isSilent
        // flag inserted just before intentStrings.
        return new UploadFileAction(log, syncUtilsProvider.get(), preferencesEndPoint, converter, notificationUtils,
                preferenceManager, apiConfigManager, syncState, uploadQueueProvider.get(), notificationManager,
                descriptionHelper, uploadStatusUiUpdaterProvider.get(), localDataEndPointProvider.get(),
                storageMeterTaskFactory, resources, fileDownloadControllerProvider.get(), wifiStatusProvider,
                toastFactory, wifiConnectionStateListener, warningFactoryProvider.get(), uploadStatusActivityUtils,
                networkSwitchingDialogs, context, packageSignatureHelper, activityRuntimeState, appenrich,
                isSilent, intentStrings);
    }
}
