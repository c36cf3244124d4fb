/*
 * Runs an upload of a list of description items through a shared UploadQueue and mirrors its
 * progress in a status-bar notification and on the upload status screen. execute reads the bundle,
 * drops items whose local file is missing or fails the size check, and checks whether the queue is
 * blocked by a duplicate-file pause. startProperUpload then posts the starting notification, hands
 * its callbacks to the queue, and feeds it the items: a few at once, the rest from a wrapped task.
 * The queue reports back through UploadFileUploadCallback, onPauseReasonChange,
 * onSwitchingToGreyNetwork and the space-permission callback. The static currentNotification is
 * shared by every instance and by MyHandler, and UploadBroadcastReceiver forwards cancel
 * broadcasts to whichever action registered last.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.IntentStrings;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.application.InjectedBroadcastReceiver;
import com.bridato.syncdrive.android.model.application.WifiConnectionStateListener;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractUploadCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback$ChunkRef;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.transport.PauseableTransport;
import com.bridato.syncdrive.android.model.transport.PauseableTransport$Callback;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.AsyncTaskWrapper;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.listeners.ClearNotifsBroadcastReceiver;
import com.bridato.syncdrive.android.model.util.sync.SyncState;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.model.workers.FileDownloadController;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.activities.UploadStatusActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.NetworkSwitchingDialogs;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WifiDialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.AlertActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.NotificationFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningButtonsActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

/**
 * Initiates a file upload.
 */
public final class UploadFileAction implements Constants, FileAction, PauseableTransport$Callback {

    /**
     * Log tags for the action itself, its upload callback, its permission callback and the
     * connectivity handler, so each source can be filtered separately.
     */
    private static final String LOG_TAG = "gui.dialogs.fileactions.UploadFileAction";
    private static final String CALLBACK_LOG_TAG = "..UploadFileAction.mCallback";
    private static final String PERMISSION_LOG_TAG = "..UploadFileAction.mPermissionCallback";
    private static final String WIFI_HANDLER_LOG_TAG = "..UploadFileAction.mWifiConnectionHandler";

    /**
     * Shared by every instance and by the static MyHandler. Each constructor resets it to null and
     * only startProperUpload assigns it, so all the notification text and progress helpers do
     * nothing until an upload has actually started.
     */
    static Notification currentNotification;

    final Log log;
    final SyncUtils syncUtils;
    final PreferencesEndPoint preferencesEndPoint;
    final UploadQueue uploadQueue;
    final NotificationManager notificationManager;
    final UploadStatusUiUpdater uploadStatusUiUpdater;
    final LocalDataEndPoint localDataEndPoint;
    final FileDownloadController fileDownloadController;

    final UploadStatusActivityUtils uploadStatusActivityUtils;
    /**
     * Set by execute and may be null; notifyListenerWithError and both success paths check it
     * before calling.
     */
    FileActionListener listener;
    private GuiCallback<Boolean> permissionCallback;
    /**
     * Built in initCallbacks and handed to the queue in startProperUpload; startProperUpload's UI
     * step also uses it to force a first progress refresh.
     */
    UploadFileUploadCallback uploadCallback;
    private Bundle bundle;
    /**
     * When true, notifications are cancelled instead of posted and the toasts are skipped. Only
     * the second constructor can make it true, and only when the queue is not in foreground
     * wrapper-service mode.
     */
    final boolean isSilent;
    /**
     * Taken from the DescriptionContainer in execute and edited in place. execute removes unusable
     * items, startProperUpload moves the first ones into the queue, and the wrapped task puts the
     * rest and then clears it.
     */
    List<DescriptionItem> descriptionItems;
    final SyncState syncState;
    final WifiConnectionStateListener wifiConnectionStateListener;
    final Handler handler;

    private boolean restoreLastFp = false;
    /**
     * Guards the "continues in background" toast. Whichever of onStartUploading, onDuplicate or a
     * duplicate-dialog OK click runs first shows it and sets this flag, so each instance shows the
     * toast at most once. It is volatile so the value written by one caller is visible to the
     * others.
     */
    volatile boolean cancelled = false;

    /**
     * Counts downward and is shared across instances; nextUploadId hands out its values.
     */
    private static int idCounter = 0;
    /**
     * Passed as a string both in the AlertActivity "id" extra and as the key for
     * AlertActivity.registerListeners, so dialogs from different actions get different click
     * handlers.
     */
    private final int uploadId;

    /**
     * Error budget, not an item count. execute resets it, onError decrements it, and the upload
     * callback's cancel() reads it to choose the wording of the cancel message.
     */
    final AtomicInteger pendingUploads = new AtomicInteger(0);
    /**
     * Posted under id 47857 when an upload finishes. Its texts are rewritten by the success paths
     * and by updateNotificationIntent(false).
     */
    final Notification progressNotification;
    /**
     * Reused for both upload failures (id 64017) and for cancelUpload (id 47857), so those two
     * paths overwrite each other's content.
     */
    private final Notification failNotification;
    final Notification cancelNotification;
    final Context context;
    /**
     * The last percentage shown by onProgressChange. onPauseReasonChange reuses it so that a
     * paused notification keeps the bar where it stopped.
     */
    volatile int lastUpdatePercentage;
    /**
     * The last big text chosen by onProgressChange. onPauseReasonChange falls back to it when the
     * queue has no pause message for the reason.
     */
    String lastNotifText = null;
    /**
     * Counts calls to updateNotificationProgressBar; on the sixth call the content view is rebuilt
     * and the count returns to 0.
     */
    private int progressUpdateCount = 0;
    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that builds the action, and that thread must have one. The rejection callback and the
     * wrapped task post through it.
     */
    final Handler mainHandler = new Handler();
    /**
     * Last reason received by onPauseReasonChange; 0 means not paused. The post-queue UI step in
     * startProperUpload and the interim branch of updateViewMultiple only refresh the display
     * while it is 0.
     */
    volatile int pauseReason = 0;

    final ToastFactory toastFactory;
    private final WarningFactory warningFactory;

    private final Resources resources;
    private final Notification createNotification;
    final StorageMeterTaskFactory storageMeterTaskFactory;

    private final NetworkSwitchingDialogs networkSwitchingDialogs;
    private final ActivityRuntimeState activityRuntimeState;
    private final LocalDescriptionHelper descriptionHelper;

    /**
     * Package signature read once in the constructor and attached as the "cert_bytes" extra to
     * each intent that opens the primary screen from a notification.
     */
    private final byte[] certBytes;
    private final NotificationUtils notificationUtils;
    final PreferenceManager preferenceManager;
    final Converter converter;
    final ApiConfigManager apiConfigManager;

    final Appenrich appenrich;
    private final IntentStrings intentStrings;

    /**
     * Plain, non-silent variant. It always sets the allowed networks to (-1, 0) and marks the
     * queue waiting-for-restart, even if an upload is already running. Notifications are built
     * before initCallbacks because the callbacks use them, and the handler is registered last
     * among the queue-facing steps.
     */
    @SuppressLint("StringFormatMatches")
    public UploadFileAction(Log log, SyncUtils syncUtils,
                            PreferencesEndPoint preferencesEndPoint,
                            Converter converter,
                            NotificationUtils notificationUtils,
                            PreferenceManager preferenceManager,
                            ApiConfigManager apiConfigManager,
                            SyncState syncState,
                            UploadQueue uploadQueue,
                            NotificationManager notificationManager,
                            LocalDescriptionHelper descriptionHelper,
                            UploadStatusUiUpdater uploadStatusUiUpdater,
                            LocalDataEndPoint localDataEndPoint,
                            StorageMeterTaskFactory storageMeterTaskFactory,
                            Resources resources,
                            FileDownloadController fileDownloadController,
                            WifiStatusProvider wifiStatusProvider,
                            ToastFactory toastFactory,
                            WifiConnectionStateListener wifiConnectionStateListener,
                            WarningFactory warningFactory,
                            UploadStatusActivityUtils uploadStatusActivityUtils,
                            NetworkSwitchingDialogs networkSwitchingDialogs,
                            Context context,
                            PackageSignatureHelper packageSignatureHelper,
                            ActivityRuntimeState activityRuntimeState, Appenrich appenrich,
                            IntentStrings intentStrings) {
        this.log = log;
        this.log.debug(LOG_TAG, "UploadFileAction()");
        this.syncUtils = syncUtils;
        this.preferencesEndPoint = preferencesEndPoint;
        this.converter = converter;
        this.notificationUtils = notificationUtils;
        this.preferenceManager = preferenceManager;
        this.apiConfigManager = apiConfigManager;
        this.syncState = syncState;
        this.uploadQueue = uploadQueue;
        this.notificationManager = notificationManager;
        this.descriptionHelper = descriptionHelper;

        this.uploadStatusUiUpdater = uploadStatusUiUpdater;
        this.localDataEndPoint = localDataEndPoint;
        this.storageMeterTaskFactory = storageMeterTaskFactory;
        this.resources = resources;
        this.fileDownloadController = fileDownloadController;
        this.toastFactory = toastFactory;
        this.wifiConnectionStateListener = wifiConnectionStateListener;
        this.warningFactory = warningFactory;
        this.uploadStatusActivityUtils = uploadStatusActivityUtils;
        this.networkSwitchingDialogs = networkSwitchingDialogs;
        this.context = context;
        this.activityRuntimeState = activityRuntimeState;
        this.appenrich = appenrich;
        this.certBytes = packageSignatureHelper.getSignature();
        this.isSilent = false;
        // Clears the shared notification so that no update from an earlier action lands on a stale
        // view before startProperUpload builds a new one.
        currentNotification = null;
        createNotification = createProgressNotification();
        progressNotification = createUploadNotification();
        failNotification = createFailNotification();
        cancelNotification = createDoneNotification();
        this.uploadId = nextUploadId();
        initCallbacks();
        handler =
                new MyHandler(this.log, wifiStatusProvider, this.uploadQueue, this.context,
                        uploadStatusActivityUtils);
        // From here on the connectivity listener can deliver messages to MyHandler. Each end path
        // of the upload callback (success, error, cancel, finish, cancel-all, and duplicate when
        // idle) unregisters it.
        wifiConnectionStateListener.registerHandler(handler);
        this.uploadQueue.setAllowedNetworks(-1, 0);
        this.uploadQueue.setWaitingForRestart(true);
        this.intentStrings = intentStrings;
    }

    /**
     * Variant whose silent flag also depends on the queue's mode. It changes the network settings
     * only when the queue is idle, so a running upload keeps its configuration.
     */
    @SuppressLint("StringFormatMatches")
    public UploadFileAction(Log log, SyncUtils syncUtils,
                            PreferencesEndPoint preferencesEndPoint,
                            Converter converter,
                            NotificationUtils notificationUtils,
                            PreferenceManager preferenceManager,
                            ApiConfigManager apiConfigManager,
                            SyncState syncState,
                            UploadQueue uploadQueue,
                            NotificationManager notificationManager,
                            LocalDescriptionHelper descriptionHelper,
                            UploadStatusUiUpdater uploadStatusUiUpdater,
                            LocalDataEndPoint localDataEndPoint,
                            StorageMeterTaskFactory storageMeterTaskFactory,
                            Resources resources,
                            FileDownloadController fileDownloadController,
                            WifiStatusProvider wifiStatusProvider,
                            ToastFactory toastFactory,
                            WifiConnectionStateListener wifiConnectionStateListener,
                            WarningFactory warningFactory,
                            UploadStatusActivityUtils uploadStatusActivityUtils,
                            NetworkSwitchingDialogs networkSwitchingDialogs,
                            Context context, PackageSignatureHelper packageSignatureHelper,
                            ActivityRuntimeState activityRuntimeState, Appenrich appenrich,
                            boolean isSilent,
                            IntentStrings intentStrings) {
        this.log = log;
        this.toastFactory = toastFactory;
        this.wifiConnectionStateListener = wifiConnectionStateListener;
        this.log.debug(LOG_TAG, "UploadFileAction(iSilent=%b)", isSilent);
        this.syncUtils = syncUtils;
        this.preferencesEndPoint = preferencesEndPoint;
        this.converter = converter;
        this.notificationUtils = notificationUtils;
        this.preferenceManager = preferenceManager;
        this.apiConfigManager = apiConfigManager;
        this.syncState = syncState;
        this.uploadQueue = uploadQueue;
        this.notificationManager = notificationManager;
        this.descriptionHelper = descriptionHelper;
        this.uploadStatusUiUpdater = uploadStatusUiUpdater;
        this.localDataEndPoint = localDataEndPoint;
        this.storageMeterTaskFactory = storageMeterTaskFactory;
        this.resources = resources;
        this.fileDownloadController = fileDownloadController;
        this.warningFactory = warningFactory;
        this.uploadStatusActivityUtils = uploadStatusActivityUtils;
        this.networkSwitchingDialogs = networkSwitchingDialogs;
        this.context = context;
        this.activityRuntimeState = activityRuntimeState;
        this.appenrich = appenrich;
        this.certBytes = packageSignatureHelper.getSignature();
        boolean usingWrapperService = uploadQueue.isUsingWrapperServiceInForegroundMode();
        // Silent is honoured only outside foreground wrapper-service mode. For example,
        // isSilent=true with the foreground service on yields false, so notifications are still
        // posted.
        this.isSilent = isSilent && (!usingWrapperService);
        currentNotification = null;
        createNotification = createProgressNotification();
        progressNotification = createUploadNotification();
        failNotification = createFailNotification();
        cancelNotification = createDoneNotification();
        this.uploadId = nextUploadId();
        initCallbacks();
        handler =
                new MyHandler(this.log, wifiStatusProvider, this.uploadQueue, this.context,
                        uploadStatusActivityUtils);
        wifiConnectionStateListener.registerHandler(handler);
        // When idle, waiting-for-restart is set to the inverse of the effective silent flag. The
        // success paths later read it: true posts the success notification, and false cancels
        // notifications instead. A silent upload therefore ends without a success notification.
        if (!this.uploadQueue.isUploading()) {
            this.uploadQueue.setAllowedNetworks(-1, 0);
            this.uploadQueue.setWaitingForRestart(!this.isSilent);
        }
        this.intentStrings = intentStrings;
    }

    /**
     * Variant for callers that may override mobile data. The isSilent parameter only chooses the
     * allowed networks here; the isSilent field stays false, so notifications are still shown.
     */
    public UploadFileAction(Log log, SyncUtils syncUtils,
                            PreferencesEndPoint preferencesEndPoint,

                            Converter converter,
                            NotificationUtils notificationUtils,
                            PreferenceManager preferenceManager, ApiConfigManager apiConfigManager,
                            SyncState syncState,
                            UploadQueue uploadQueue,
                            NotificationManager notificationManager,
                            LocalDescriptionHelper descriptionHelper,
                            UploadStatusUiUpdater uploadStatusUiUpdater,
                            LocalDataEndPoint localDataEndPoint,
                            StorageMeterTaskFactory storageMeterTaskFactory, Resources resources,
                            FileDownloadController fileDownloadController,
                            WifiStatusProvider wifiStatusProvider,
                            ToastFactory toastFactory,
                            WifiConnectionStateListener wifiConnectionStateListener,
                            WarningFactory warningFactory,
                            UploadStatusActivityUtils uploadStatusActivityUtils,
                            NetworkSwitchingDialogs networkSwitchingDialogs,
                            Context context, PackageSignatureHelper packageSignatureHelper,
                            ActivityRuntimeState activityRuntimeState, Appenrich appenrich,
                            boolean isSilent, boolean mobileOverridden,
                            IntentStrings intentStrings) {
        this.log = log;
        this.wifiConnectionStateListener = wifiConnectionStateListener;
        this.log.debug(LOG_TAG, "UploadFileAction()");
        this.syncUtils = syncUtils;
        this.preferencesEndPoint = preferencesEndPoint;
        this.converter = converter;
        this.notificationUtils = notificationUtils;
        this.preferenceManager = preferenceManager;
        this.apiConfigManager = apiConfigManager;
        this.syncState = syncState;
        this.uploadQueue = uploadQueue;
        this.notificationManager = notificationManager;
        this.toastFactory = toastFactory;
        this.descriptionHelper = descriptionHelper;
        this.uploadStatusUiUpdater = uploadStatusUiUpdater;
        this.localDataEndPoint = localDataEndPoint;
        this.storageMeterTaskFactory = storageMeterTaskFactory;
        this.resources = resources;
        this.fileDownloadController = fileDownloadController;
        this.warningFactory = warningFactory;
        this.uploadStatusActivityUtils = uploadStatusActivityUtils;
        this.networkSwitchingDialogs = networkSwitchingDialogs;
        this.context = context;
        this.activityRuntimeState = activityRuntimeState;
        this.appenrich = appenrich;
        this.certBytes = packageSignatureHelper.getSignature();
        this.isSilent = false;
        currentNotification = null;
        createNotification = createProgressNotification();
        progressNotification = createUploadNotification();
        failNotification = createFailNotification();
        cancelNotification = createDoneNotification();
        this.uploadId = nextUploadId();
        initCallbacks();
        handler =
                new MyHandler(this.log, wifiStatusProvider, this.uploadQueue, this.context,
                        uploadStatusActivityUtils);
        wifiConnectionStateListener.registerHandler(handler);
        // The override is passed to the queue before the network choice. Silent without override
        // gets (2, 0) and every other combination gets (-1, 0); waiting-for-restart is always set
        // to true.
        this.uploadQueue.setMobileOverridden(mobileOverridden);
        if (isSilent && !mobileOverridden) {
            this.uploadQueue.setAllowedNetworks(2, 0);
        } else {
            this.uploadQueue.setAllowedNetworks(-1, 0);
        }
        this.uploadQueue.setWaitingForRestart(true);
        this.intentStrings = intentStrings;
    }

    /**
     * Must run before startProperUpload, which passes both callbacks to the queue. The anonymous
     * permission callback reads instance fields, so it is created after the constructor has set
     * them.
     */
    private void initCallbacks() {
        permissionCallback = new AbstractGuiCallback() {
            @Override
            public final void onSuccess(Object result) {
                // The result is cast and unboxed, so the queue must deliver a non-null Boolean. A
                // true result does nothing and the upload continues.
                boolean hasPermission = ((Boolean) result).booleanValue();
                log.debug(PERMISSION_LOG_TAG, "onSuccess()");
                if (!hasPermission) {
                    cancelUploadNotifications();

                    // Show error alert
                    log.debug(LOG_TAG, "triggerAvailableSpaceWarning()");
                    // Keys read by WarningButtonsActivity: the title, head, body and button are
                    // resource ids, not texts.
                    Bundle bundle = new Bundle();
                    bundle.putInt("TITLE", R.string.upload_stopped_title);
                    bundle.putInt("HEAD", R.string.lowSpace_noSpaceLeft);
                    bundle.putInt("BODY", R.string.lowSpace_body_not_enough_space);
                    bundle.putInt("BUTTON", R.string.alert_ok_button);
                    Intent intent = new Intent(context, WarningButtonsActivity.class);
                    intent.putExtras(bundle);
                    launchIntent(intent, true);

                    // the upload action has been rejected
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyListenerWithError();
                        }
                    });

                    // reset the backup state to stopped
                    syncUtils.stopBackup(true);
                }
            }

            @Override
            public final boolean onError(Exception exception) {
                log.debug(PERMISSION_LOG_TAG, "onError()");
                // Only a ModelException with code "err_cannot_login" cancels the upload. The
                // method still returns true for every exception, so every error counts as handled
                // here.
                boolean loggedOut =
                        (exception != null) &&
                                (exception instanceof ModelException) &&
                                "err_cannot_login".equals(((ModelException) exception).getCode());
                // Logout error occurred on available space check
                if (loggedOut) {
                    cancelUpload();
                }
                return true;
            }
        };

        uploadCallback = new UploadFileUploadCallback(log);
    }

    /**
     * Called by UploadBroadcastReceiver when the cancel intent carries SD_CARD_REMOVED. It only
     * reports the storage change to the queue; execute reports false again at the start of the
     * next run.
     */
    public final void cancelUploadIfExternalStorage() {
        log.debug(LOG_TAG, "cancelUploadifExternalStorage()");
        uploadQueue.onExternalStorageChange(true);
    }

    /**
     * Returns false when it rejects early: no container, a null size check, or a connection or
     * size warning from a backup bundle. Otherwise it returns true, including when the
     * upload-in-progress warning is shown and the listener is told of a rejection.
     */
    @Override
    public final boolean execute(Bundle bundle, FileActionListener listener) {
        boolean result = false;
        log.debug(LOG_TAG, "> perform()");
        // Reset on every execute to the value from getMaxUploadErrors. onError counts it down and cancels
        // the whole queue once it reaches zero or below, so a value of 0 or 1 makes the first
        // error cancel everything.
        pendingUploads.set(apiConfigManager.getMaxUploadErrors());
        this.listener = listener;
        this.bundle = bundle;
        // The key is read exactly as spelled here. When true, items failing the size check are
        // kept instead of dropped.
        boolean isOneTouchUpload = this.bundle.getBoolean("one_touhch_upload", false);

        DescriptionContainer container =
                (DescriptionContainer) bundle.getSerializable("description_container");

        // Clears any earlier external-storage flag on the queue before a new upload is prepared.
        uploadQueue.onExternalStorageChange(false);

        if (container == null) {
            notifyListenerWithError();
            return result;
        } else {
            // The returned list is edited in place below and drained later, so it must support
            // remove and add.
            descriptionItems = container.getResultList();
        }
        boolean isBackupBundle = this.bundle.getBoolean("sync_bundle");
        restoreLastFp = this.bundle.getBoolean("restore_last_fp");

        if (!isBackupBundle) {
            log.debug(LOG_TAG, "!backupBundle");
            // After each remove, i is decremented so that the element shifted into slot i is
            // checked next. For example, with [a, b, c] and a dropped at i=0, i becomes -1, then
            // 0, and b is checked.
            for (int i = 0; i < descriptionItems.size(); i++) {
                DescriptionItem item = descriptionItems.get(i);
                String localPath = item.getLocalFilePath();
                // A null or empty stored path is resolved from the item's id path and file type.
                // The resolved value is then checked for existence like any other path.
                if (localPath == null || localPath.length() == 0) {
                    localPath = descriptionHelper.resolveLocalPathForType(
                            context, item.getIdPathFile(), item.getFileType());
                }
                if (localPath == null || !new File(localPath).exists()) {
                    if (localPath == null) {
                        log.debug(LOG_TAG,
                                "localPath is null, REMOVE ITEM FROM LIST: item.getIdPathFile= %s",
                                item.getIdPathFile());
                    } else {
                        log.debug(LOG_TAG,
                                "!(new File(localPath).exists(), REMOVE ITEM FROM LIST: "
                                        + "item.getIdPathFile=%s\nlocalPath = %s",
                                item.getIdPathFile(), localPath);
                    }

                    descriptionItems.remove(i);
                    i--;
                    continue;
                } else {
                    // upload from the resolved local path
                    item.setTranscodedPath(localPath);
                    // The result has three states. null rejects the whole action with a connection
                    // warning. false drops this item unless the upload is one-touch. true keeps
                    // it.
                    Boolean ok = fileDownloadController.checkLocalFileSize(item.getFileSize());
                    if (ok == null) {
                        triggerConnectionWarning();
                        notifyListenerWithError();
                        return result;
                    }
                    if (!isOneTouchUpload && !ok) {
                        descriptionItems.remove(i);
                        i--;
                        continue;
                    }
                }
            }
        } else {
            // Backup bundles skip the per-item checks. The bundle's own flags choose a warning,
            // and with neither flag set the items go straight on.
            log.debug(LOG_TAG, "backupBundle");
            if (this.bundle.getBoolean("triggerConnectionWarning")) {
                triggerConnectionWarning();
                notifyListenerWithError();
                return result;
            } else if (this.bundle.getBoolean("triggerFileSizeWarning")) {
                log.debug(LOG_TAG, "triggerFileSizeWarning()");
                Bundle b = new Bundle();
                b.putInt("TITLE", R.string.alert_title);
                b.putInt("HEAD",
                        R.string.backUpAlertSubHead100mb);
                String txt = context.getString(R.string.backUpAlertBody);
                // The limit is in KB and shown in MB with one decimal: 102400 gives "100.0" and
                // 51200 gives "50.0". The body text then reads body + " 100.0 MB " + info text.
                int maxSize = apiConfigManager.getMaxUploadSizeKb();
                txt += " "
                        + new DecimalFormat("0.0").format((double) maxSize / 1024.0)
                        + " MB ";
                txt += context.getString(R.string.inApp100mbInfoText);
                b.putString("BODY_FULL", txt);

                Intent startingIntent = new Intent(context, WarningActivity.class);
                startingIntent.putExtras(b);
                launchIntent(startingIntent, true);
                notifyListenerWithError();
                return result;
            }
        }
        log.debug(LOG_TAG, "mDescriptionItemList.size = %d",
                descriptionItems.size());

        log.debug(LOG_TAG, "checkPreconditions()");

        // check for ongoing uploads
        if (uploadQueue.isUploading() && (uploadQueue.getPauseReasons() & 8) != 0) {
            // An Activity context shows the warning in place; any other context needs the new-task
            // variant.
            if (context instanceof Activity) {
                warningFactory.showWarning((Activity) context, "err_uploading_in_progress");
            } else {
                warningFactory.showWarningNewTask(context, "err_uploading_in_progress");
            }
            notifyListenerWithError();
        } else {
            // Both cancelled flags are cleared before starting. Otherwise a cancel left from an
            // earlier run would make onError ignore errors and stop the wrapped task from queueing
            // the remaining items.
            uploadStatusUiUpdater.setCancelled(false);
            syncState.setCancelled(false);
            startProperUpload();
        }
        log.debug(LOG_TAG, "< perform()");
        result = true;
        return result;
    }

    /**
     * Acts only during a backup and when not silent. It removes the start/progress notification
     * (id 3) and the final done or cancel notification (id 47857).
     */
    protected final void cancelUploadNotifications() {
        if (syncUtils.isBackupInProgress() && !isSilent) {
            notificationManager.cancel(3);
            notificationManager.cancel(47857);
        }
    }

    /**
     * Does nothing when activityRuntimeState disallows connectivity warnings. Callers still reject
     * the listener themselves.
     */
    final void triggerConnectionWarning() {
        log.debug(LOG_TAG, "triggerConnectionWarning()");
        if (activityRuntimeState.isConnectivityWarningAllowed()) {
            Bundle bundle = new Bundle();
            bundle.putInt("TITLE", R.string.alert_title);
            bundle.putInt("HEAD",
                    R.string.generic_connection_failed);
            bundle.putInt("BODY",
                    R.string.generic_connection_check_connection);

            Intent intent = new Intent(context, WarningActivity.class);
            intent.putExtras(bundle);
            launchIntent(intent, true);
        }
    }

    /**
     * Maps a ModelException code to a warning intent for the fail notification. A null or
     * non-ModelException exception, or any other code, falls to the generic warning.
     * "err_sdcard_unmounted" returns at once: no notification, and the in-progress preference is
     * left as it was.
     */
    protected final void triggerUploadFail(Exception e) {
        log.debug(LOG_TAG, "triggerUploadFail(%s, %s)", e, e == null ? null
                : e.getMessage());
        if ((e instanceof ModelException)
                && "err_sdcard_unmounted".equals(((ModelException) e).getCode())) {
            return;
        }

        Intent intent;

        if (e instanceof ModelException
                && "err_no_tmp_space_on_device".equals(((ModelException) e).getCode())) {
            intent =
                    warningFactory.getWarningIntent(context,
                            "err_no_tmp_space_on_device");
        } else if (e instanceof ModelException
                && "err_card_not_inserted".equals(((ModelException) e).getCode())) {
            intent =
                    warningFactory.getWarningIntent(context,
                            "err_card_not_inserted");
        } else if (e instanceof ModelException
                && "err_file_could_not_be_uploaded_need_to_log_in".equals(((ModelException) e)
                .getCode())) {
            intent =
                    warningFactory.getWarningIntent(context,
                            "err_file_could_not_be_uploaded_need_to_log_in");
        } else if (e instanceof ModelException
                && "err_filenotfound".equals(((ModelException) e).getCode())) {
            intent =
                    warningFactory.getWarningIntent(context,
                            "err_filenotfound");
        } else {
            intent =
                    warningFactory.getWarningIntent(context,
                            "err_file_could_not_be_uploaded");
        }

        // The warning intent opens when the fail notification is tapped. The notification text is
        // the current item's name.
        failNotification.contentIntent =
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        failNotification.setLatestEventInfo(context,
                context.getString(R.string.alert_title),
                uploadStatusActivityUtils.getCurrentItemName(),
                failNotification.contentIntent);
        failNotification.tickerText = context.getString(R.string.alert_title);
        // A silent action posts nothing and instead removes the start, fail and final
        // notifications (ids 3, 64017, 47857).
        if (isSilent) {
            notificationManager.cancel(3);
            notificationManager.cancel(64017);
            notificationManager.cancel(47857);
        } else {
            NotificationUtils.notifyWithVisibility(notificationManager, 64017, failNotification);
        }

        // Marks the upload as no longer in progress so that readers of "is_upload_in_progress_key"
        // stop showing it as active.
        if (preferencesEndPoint != null) {
            preferencesEndPoint.putBoolean("is_upload_in_progress_key", false);
            log.debug(LOG_TAG, "tuturek triggerUploadFail false");

        }
    }

    /**
     * Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK. SINGLE_TOP
     * and CLEAR_TOP are added in every case so that an existing instance of the target activity is
     * brought forward rather than stacked.
     */
    private void launchIntent(Intent intent, boolean startActivity) {
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * On logout it returns without notifying the listener, and execute still returns true.
     * Otherwise it acquires the wake lock, starts the wrapper service (foreground unless silent),
     * builds the shared notification, registers callbacks and feeds the queue.
     */
    private void startProperUpload() {
        log.debug(LOG_TAG, "startProperUpload()");
        if (apiConfigManager.isLoggedOut()) {
            log.debug(LOG_TAG, "startProperUpload: logout");
            return;
        }
        uploadQueue.acquireWakeLock();
        uploadQueue.startWrapperService(UploadQueue.class.getName(),
                !isSilent);

        log.debug(LOG_TAG, "prepareNotification() start");
        String tickerText =
                context.getString(R.string.UpheaderUploadInProgress);
        long when = System.currentTimeMillis();
        // Tapping the shared progress notification opens the primary screen with the signature
        // extra. Its bar starts at 0 out of 100.
        Intent notificationIntent = new Intent(intentStrings.getPrimaryIntentString());
        notificationIntent.putExtra("cert_bytes", certBytes);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification mNotification = new Notification(R.drawable.cloud_statusbar_oval, tickerText, when);
        final RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.uploading_status_notification);
        remoteView.setImageViewResource(R.id.progressNotificationIcon, R.drawable.cloud_statusbar_oval);
        remoteView.setTextColor(R.id.NotificationSmallText, notificationUtils.getTextColor());
        remoteView.setTextColor(R.id.NotificationBigText, notificationUtils.getTextColor());
        remoteView.setTextColor(R.id.NotificationRemainingText, notificationUtils.getTextColor());
        remoteView.setViewVisibility(R.id.NotificationRemainingText, View.VISIBLE);
        mNotification.contentView = remoteView;
        mNotification.contentIntent = contentIntent;
        mNotification.contentView.setProgressBar(R.id.NotificationProgressBar, 100, 0, false);
        currentNotification = mNotification;

        // The start notification and the in-progress preferences are set only for a fresh,
        // unpaused queue. When an upload is already running, the new items simply join it and this
        // block is skipped.
        if (!uploadQueue.isUploading() && uploadQueue.getPauseReasons() == 0) {
            String title;
            // One item: the name after the last '/', so "/sdcard/DCIM/a.jpg" gives "a.jpg", and a
            // path with no '/' gives the whole string. Several items give a count, for example "5"
            // + " " + the items string. An empty list also takes the count branch and shows 0.
            if (descriptionItems.size() == 1) {
                String path = descriptionItems.get(0).getTranscodedPath();
                if (path != null) {
                    title = path.substring(path.lastIndexOf("/") + 1);
                } else {
                    title = "";
                }
            } else {
                Resources resources = context.getResources();
                title = String.valueOf(descriptionItems.size()) + " "
                        + resources.getString(R.string.items);
            }
            createNotification.setLatestEventInfo(
                    context,
                    context.getString(R.string.backup_item_title),
                    title,
                    PendingIntent.getActivity(context, 0,
                            new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));
            createNotification.tickerText =
                    context.getString(R.string.backup_item_title);
            // The start notification uses id 3, the same id the progress and pause updates later
            // post under, so they replace it.
            if (!isSilent) {
                NotificationUtils.notifyWithVisibility(notificationManager, 3, createNotification);
            }

            log.debug(LOG_TAG, "mConnectingNotification get invoked");
            if (preferencesEndPoint != null) {
                preferencesEndPoint.putBoolean("is_upload_in_progress_key", true);
                preferencesEndPoint.putString("upload_in_progress_name_key",
                        title);
                log.debug(LOG_TAG, "tuturek setProcessingState state=true, title: %s",
                        title);
            }
            // Removes a leftover done or cancel notification from an earlier run, then points the
            // shared notification's tap at the primary screen.
            notificationManager.cancel(47857);
            updateNotificationIntent(true);
        }

        // From here, cancel broadcasts reach this action and no longer reach any earlier one.
        UploadBroadcastReceiver.registerUploadCancelListener(log, this);

        // Callbacks are set before any item is put, so events caused by the first items already
        // reach this instance.
        uploadQueue.setCallbacks(uploadCallback, this,
                permissionCallback);

        // For the backup try to restore/put fp first
        boolean restoredLastItem = false;
        // A persisted in-progress item replaces the same-named list entry and moves to the front.
        // If the stored item cannot be converted, the IllegalStateException is printed and the
        // upload goes on without it.
        if (restoreLastFp) {
            try {
                DescriptionItem item = uploadQueue.getFirstItemFromStorage();
                if (item == null) {
                    log.debug(LOG_TAG,
                            "startProperUpload: No persisted file in progress found.");
                } else {
                    // Exclude the restored file from the list so that it
                    // is not uploaded twice.
                    removeItem(descriptionItems, item);

                    // put the resumed item first in the list
                    descriptionItems.add(0, item);

                    restoredLastItem = true;
                }
            } catch (IllegalStateException e) {
                // could not convert item
                e.printStackTrace();
            }
        }

        // put the first few files into the queue right away
        if (restoredLastItem) {
            // queue the restored item as in progress and remove it from descriptionItems
            uploadQueue.putItemInProgress(descriptionItems.get(0));
            descriptionItems.remove(0);
        }
        // At most three items are put synchronously. With 10 items, 3 go in here and 7 go through
        // the wrapped task; with 2 items, both go in and the loop breaks.
        for (int i = 0; i < 3; i++) {
            if (descriptionItems.size() > 0) {
                uploadQueue.putItem(descriptionItems.get(0));
                descriptionItems.remove(0);
            } else {
                break;
            }
        }

        // put the rest of the items in the background
        new AsyncTaskWrapper(log, mainHandler, new Runnable() {
            @Override
            public void run() {
                log.debug(LOG_TAG, "> startProperUpload() put remaining %d item[s]",
                        descriptionItems.size());
                for (DescriptionItem i : descriptionItems) {
                    // in case log out occurred or manual cancel we want to stop adding
                    // new items into the upload queue
                    if (syncState.isCancelled() || apiConfigManager.isLoggedOut()) {
                        log.debug(LOG_TAG, "breaking adding to UploadQueue - user canceled backup");
                        break;
                    }
                    uploadQueue.putItem(i);
                }
                descriptionItems.clear();
                log.debug(LOG_TAG, "< startProperUpload() put item[s]");
            }
        }, new Runnable() {
            @Override
            public void run() {
                log.debug(LOG_TAG, "> startProperUpload() update UI");

                // Nothing pending after feeding means the queue holds no work from this action, so
                // it cancels and shows the connection warning instead of leaving an idle
                // notification.
                if (uploadQueue.getPendingItemCount() == 0) {
                    log.debug(LOG_TAG,
                            "No items could be added to the queue, canceling upload.");
                    cancelUpload();
                    triggerConnectionWarning();
                } else {
                    // A paused queue is skipped because onPauseReasonChange has already put the
                    // pause text on the notification.
                    if (pauseReason == 0) {
                        if (uploadQueue.isSingleItemQueued()) {
                            updateNotificationBigText(log, uploadStatusActivityUtils.getCurrentItemName());
                            uploadStatusActivityUtils.setStatusText(uploadStatusActivityUtils.getCurrentItemName());
                        } else {
                            updateNotificationBigText(log, uploadStatusUiUpdater.getStatusText(context));
                            uploadStatusActivityUtils.setStatusText(uploadStatusUiUpdater.getStatusText(context));
                        }

                        String remainingTime = uploadStatusActivityUtils.getRemainingText();
                        log.debug(LOG_TAG, "updateNotificationRemainingText(%s)", remainingTime);
                        // Sets the remaining-time text only when a notification exists and the
                        // text is non-null; a null text leaves the previous value in place.
                        if (currentNotification != null && remainingTime != null) {
                            currentNotification.contentView.setViewVisibility(R.id.NotificationRemainingText,
                                    View.VISIBLE);
                            currentNotification.contentView.setTextViewText(R.id.NotificationRemainingText,
                                    remainingTime);
                        }
                        // Forces an immediate progress pass that bypasses the one-second throttle.
                        if (uploadCallback != null) {
                            uploadCallback.resetAndRefresh();
                        }
                        log.debug(LOG_TAG, "< startProperUpload() update UI");
                    }
                }
            }
        }).execute();
    }

    /**
     * Matches by file name only and removes just the first match. Returning right after the remove
     * ends the for-each before the list is iterated again after being changed. A stored item with
     * an empty or null name removes nothing.
     */
    private void removeItem(List<DescriptionItem> descriptionItems, DescriptionItem item) {
        String fileNameOfItemToRemove = item.getFileName();
        if (!TextUtils.isEmpty(fileNameOfItemToRemove)) {
            for (DescriptionItem i : descriptionItems) {
                String fileName = i.getFileName();
                if (fileNameOfItemToRemove.equals(fileName)) {
                    log.debug(LOG_TAG, "removeItem: Removing item: %s", fileName);
                    descriptionItems.remove(i);
                    return;
                }
            }
        }
    }

    @Override
    public final int getActionType() {
        return 3;
    }

    /**
     * The bundle from the latest execute; null before the first call.
     */
    @Override
    public final Bundle getArguments() {
        return bundle;
    }

    /**
     * With true, only the shared notification's tap target changes, to the primary screen with
     * CLEAR_TOP and the signature extra. With false, only progressNotification's texts change to
     * the completed title and current item; the pending intent built here is attached only in the
     * true case.
     */
    private void updateNotificationIntent(boolean isUploading) {
        log.debug(LOG_TAG, "updateNotificationIntent() start");
        Intent intent;

        if (isUploading) {
            intent = new Intent(intentStrings.getPrimaryIntentString());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent = new Intent();
        }
        intent.putExtra("cert_bytes", certBytes);
        PendingIntent pend = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (!isUploading) {
            progressNotification.contentView.setTextViewText(R.id.NotificationBigText,
                    context.getString(R.string.upload_completed_title));
            progressNotification.contentView.setTextViewText(R.id.NotificationSmallText,
                    uploadStatusActivityUtils.getCurrentItemName());
            progressNotification.tickerText =
                    context.getString(R.string.upload_completed_title);
        } else if (currentNotification != null) {
            currentNotification.contentIntent = pend;
        }
    }

    /**
     * Builds progressNotification, used for the success notification. Its tap broadcasts to
     * ClearNotifsBroadcastReceiver with "notifid" 3. FLAG_CANCEL_CURRENT with request code 4096
     * cancels any existing matching PendingIntent before creating a new one, so each construction
     * brings a fresh one.
     */
    private Notification createUploadNotification() {
        String tickerText =
                context.getString(R.string.header_upload_in_progress);
        long when = System.currentTimeMillis();
        Notification mNotification =
                new Notification(R.drawable.cloud_statusbar_oval, tickerText,
                        when);
        final RemoteViews mContentView =
                new RemoteViews(context.getPackageName(),R.layout.uploading_status_notification);

        mContentView.setImageViewResource(R.id.progressNotificationIcon, R.drawable.cloud_statusbar_oval);
        mContentView.setTextColor(R.id.NotificationSmallText, notificationUtils.getTextColor());
        mContentView.setTextColor(R.id.NotificationBigText, notificationUtils.getTextColor());
        mContentView.setTextColor(R.id.NotificationRemainingText, notificationUtils.getTextColor());
        mContentView.setViewVisibility(R.id.NotificationRemainingText, View.VISIBLE);
        mNotification.contentView = mContentView;
        mNotification.contentView.setProgressBar(
                R.id.NotificationProgressBar, 100, 0, false);
        Intent notificationIntent = new Intent(context, ClearNotifsBroadcastReceiver.class);
        notificationIntent.putExtra("notifid", 3);
        PendingIntent contentIntent = PendingIntent.getBroadcast(context,
                4096, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        mNotification.contentIntent = contentIntent;
        return mNotification;
    }

    /**
     * Provides cancelNotification, which the upload callback's cancel() fills in.
     */
    private Notification createDoneNotification() {
        return NotificationFactory.getInstance().createInfoNotification(context);
    }

    private Notification createFailNotification() {
        return NotificationFactory.getInstance().createWarningNotification(context);
    }

    /**
     * Builds createNotification, the ongoing "starting" notification that startProperUpload posts
     * under id 3 before progress arrives.
     */
    private Notification createProgressNotification() {
        Notification mNotification =
                NotificationFactory.getInstance().createOngoingNotification(context);
        RemoteViews mContentView =
                new RemoteViews(context.getPackageName(),
                        R.layout.uploading_status_notification);

        mContentView.setImageViewResource(R.id.progressNotificationIcon, R.drawable.cloud_statusbar_oval);
        mContentView.setTextColor(R.id.NotificationSmallText, notificationUtils.getTextColor());
        mContentView.setTextColor(R.id.NotificationBigText, notificationUtils.getTextColor());
        mContentView.setTextColor(R.id.NotificationRemainingText, notificationUtils.getTextColor());
        mContentView.setViewVisibility(R.id.NotificationRemainingText, View.VISIBLE);
        mNotification.contentView = mContentView;
        mNotification.contentView.setProgressBar(
                R.id.NotificationProgressBar, 100, 0, false);

        return mNotification;
    }

    /**
     * Synchronized on the class so that concurrent constructors get distinct ids. Post-decrement
     * returns the current value and then lowers it: 0, then -1, then -2.
     */
    private static synchronized int nextUploadId() {
        return idCounter--;
    }

    /**
     * Static so that the static MyHandler can call it. Like the other helpers, it only edits the
     * RemoteViews; nothing changes on screen until the notification is posted again.
     */
    static void updateNotificationBigText(Log log, String title) {
        log.debug(LOG_TAG, "updateNotificationBigText(%s)", title);
        if (currentNotification != null) {
            currentNotification.contentView.setTextViewText(
                    R.id.NotificationBigText, title);
        }
    }

    private void setNotificationRemainingVisibility(int visibility) {
        log.debug(LOG_TAG, "setNotificationRemainingVisibility(%d)", visibility);
        if (currentNotification != null) {
            currentNotification.contentView.setViewVisibility(
                    R.id.NotificationRemainingText, visibility);
        }
    }

    private void updateNotificationSmallText(String title) {
        log.debug(LOG_TAG, "updateNotificationSmallText(%s)", title);
        if (currentNotification != null) {
            currentNotification.contentView.setTextViewText(
                    R.id.NotificationSmallText, title);
        }
    }

    /**
     * RemoteViews records every setter call as an action, so a view updated on every progress tick
     * keeps growing. Every sixth call swaps in a fresh view, for example calls 1 to 5 only move
     * the bar and call 6 rebuilds. The fresh view has no texts and no progress yet, so the bar is
     * set just below and callers apply their texts afterwards.
     */
    private void updateNotificationProgressBar(int progress) {
        log.debug(LOG_TAG, "updateNotificationProgressBar(%d)", progress);

        progressUpdateCount++;
        if (progressUpdateCount == 6) {
            // Recreate the content view every 6 progress updates.
            RemoteViews mContentView = new RemoteViews(context.getPackageName(), R.layout.uploading_status_notification);
            mContentView.setImageViewResource(R.id.progressNotificationIcon, R.drawable.cloud_statusbar_oval);
            mContentView.setTextColor(R.id.NotificationSmallText, notificationUtils.getTextColor());
            mContentView.setTextColor(R.id.NotificationBigText, notificationUtils.getTextColor());
            mContentView.setTextColor(R.id.NotificationRemainingText, notificationUtils.getTextColor());
            if (currentNotification != null) {
                currentNotification.contentView = null;
                progressUpdateCount = 0;
                currentNotification.contentView = mContentView;
                log.debug(LOG_TAG, "update contentView");
            }
        }

        if (currentNotification != null) {
            currentNotification.contentView.setProgressBar(
                    R.id.NotificationProgressBar, 100, progress, false);
        }
    }

    /**
     * Shows a cancel notification (id 47857, replacing id 3) unless silent, with a backup or
     * upload title and the processed summary. It then clears the in-progress preference and
     * cancels everything in the queue. It is reached from the receiver, the logout error, the
     * exhausted error budget and the empty-queue check.
     */
    public final void cancelUpload() {
        log.debug(LOG_TAG, "cancelUpload()");
        if (failNotification != null) {
            log.debug(LOG_TAG, "cancelUpload mNotification is not null");
            final Intent notificationIntent = new Intent();
            failNotification.contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            final String canceledString;

            if (syncUtils.isBackupInProgress()) {
                canceledString = context.getString(R.string.backup_canceled_title);
            } else {
                canceledString = context.getString(R.string.upload_canceled_title);
            }
            failNotification.setLatestEventInfo(
                    context,
                    canceledString,
                    uploadStatusActivityUtils.getProcessedSummary(),
                    failNotification.contentIntent);
            failNotification.tickerText = canceledString;

            if (!isSilent) {
                notificationManager.cancel(3);
                // Auto-cancel makes the cancel notification disappear when tapped.
                failNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                NotificationUtils.notifyWithVisibility(notificationManager, 47857, failNotification);
            }
        }
        if (preferencesEndPoint != null) {
            preferencesEndPoint.putBoolean("is_upload_in_progress_key", false);
            log.debug(LOG_TAG, "tuturek cancelUpload false");
        }
        uploadQueue.cancelAll();
    }

    /**
     * Reason 8 opens the replace-or-cancel dialog for the current item. With one item queued the
     * dialog starts directly; otherwise a non-clearable warning at id 3 opens it when tapped. Any
     * other reason rewrites the shared notification with the pause text and the last percentage.
     */
    @Override
    public final void onPauseReasonChange(int pauseReason, boolean uploadRetry) {
        log.debug(LOG_TAG, "-->onPauseReasonChange, mLastUpdatePercentage: %d, isResume: %b",
                lastUpdatePercentage, uploadRetry);
        this.pauseReason = pauseReason;
        if (pauseReason == 8) {
            if (uploadQueue.isSingleItemQueued()) {
                // The item is captured now, so Cancel drops the item that was current when the
                // dialog was built, even if the queue has moved on.
                final DescriptionItem item = uploadQueue.getCurrentItem();

                Intent intent = new Intent(context, AlertActivity.class);
                intent.putExtra("id", "" + uploadId);
                intent.putExtra("title",
                        R.string.upload_file_error_title);
                intent.putExtra(
                        "message",
                        R.string.upload_file_error_message_already_exists);
                intent.putExtra("actionbuttontext",
                        R.string.alert_replace_button);
                intent.putExtra("cancelbuttontext",
                        R.string.alert_cancel_button);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                AlertActivity.registerListeners("" + uploadId,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                log.debug(LOG_TAG, "onClick(OK)");

                                // do not show multiple toasts
                                if (!isSilent && !cancelled) {
                                    cancelled = true;
                                    String msg =
                                            context.getString(R.string.replace_files_replacement_confirm_back_up_in_background,
                                                    context.getString(R.string.upload));
                                    toastFactory.makeToastFromText(msg, Toast.LENGTH_SHORT).show();
                                }
                                // Resuming reason 8 lets the queue continue with the duplicate,
                                // which the dialog offers as a replace.
                                uploadQueue.resumeFor(8);
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                log.debug(LOG_TAG, "onClick(Cancel)");
                                uploadQueue.cancelItem(item);
                            }
                        });
                launchIntent(intent, true);
            } else {
                final DescriptionItem item = uploadQueue.getCurrentItem();
                log.debug(LOG_TAG, "showDuplicateFileWarning()");
                // Removes the progress notification first, because the warning below is posted
                // under the same id.
                notificationManager.cancel(3);
                Intent intent = new Intent(context, AlertActivity.class);
                intent.putExtra("id", "" + uploadId);
                intent.putExtra("title",
                        R.string.upload_file_error_title);
                intent.putExtra(
                        "message",
                        R.string.upload_file_error_message_already_exists);
                intent.putExtra("actionbuttontext",
                        R.string.alert_replace_button);
                intent.putExtra("cancelbuttontext",
                        R.string.alert_cancel_button);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                AlertActivity.registerListeners("" + uploadId,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                log.debug(LOG_TAG, "onClick(OK)");
                                if (!isSilent && !cancelled) {
                                    cancelled = true;
                                    String msg =
                                            context.getString(R.string.replace_files_replacement_confirm_back_up_in_background,
                                                    context.getString(R.string.upload));
                                    toastFactory.makeToastFromText(msg, Toast.LENGTH_SHORT).show();
                                }
                                uploadQueue.resumeFor(8);
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                log.debug(LOG_TAG, "onClick(Cancel)");
                                uploadQueue.cancelItem(item);
                            }
                        });

                Notification notification = NotificationFactory.getInstance().createWarningNotification(context);
                PendingIntent pend = PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                // Assignment replaces every flag, leaving only NO_CLEAR, so the warning cannot be
                // swiped away until it is replaced or cancelled.
                notification.flags = Notification.FLAG_NO_CLEAR;
                notification.contentIntent = pend;

                notification.setLatestEventInfo(context,
                        context.getString(R.string.alert_title),
                        uploadStatusActivityUtils.getCurrentItemName(),
                        pend);

                notification.tickerText = context.getString(R.string.upload_file_error_title);
                NotificationUtils.notifyWithVisibility(notificationManager, 3, notification);
            }
        } else {
            // The queue supplies the text for the reason. When it has none, the last progress text
            // is kept.
            String text = uploadStatusActivityUtils.getPauseReasonMessage(pauseReason, this.uploadQueue.hasPendingBackupItems());
            if (text == null) {
                text = lastNotifText;
            }

            updateNotificationProgressBar(lastUpdatePercentage);
            updateNotificationBigText(log, text);
            updateNotificationSmallText(lastUpdatePercentage + "%");
            // During a retry the remaining-time text stays visible; otherwise it is hidden on both
            // the notification and the status screen.
            if (uploadRetry) {
                setNotificationRemainingVisibility(View.VISIBLE);
            } else {
                setNotificationRemainingVisibility(View.INVISIBLE);
            }
            if (UploadFileAction.currentNotification != null) {
                if (!isSilent) {
                    NotificationUtils.notifyWithVisibility(notificationManager, 3, currentNotification);
                    log.debug(LOG_TAG, "onPauseReasonChange, mNotification: %s", UploadFileAction.currentNotification);
                }
            } else {
                log.error(LOG_TAG, "mNotification == null, weired");
            }
            uploadStatusActivityUtils.updateProgress(lastUpdatePercentage, text, "");
            uploadStatusActivityUtils.setRemainingVisibility(uploadRetry ? View.VISIBLE : View.INVISIBLE);
        }
        log.debug(LOG_TAG, "onPauseReasonChange-->");
    }

    /**
     * Blocks on the dialog and returns the user's answer to the queue, which decides whether to
     * continue over mobile data.
     */
    @Override
    public final boolean onSwitchingToGreyNetwork() {
        boolean userAccepted =
                networkSwitchingDialogs.showDialog(
                        WifiDialogDetails.WifiDialogType.WIFI_SWITCHING_TO_MOBILE_QUESTION,
                        uploadQueue);
        log.debug(LOG_TAG, "onSwitchingToGreyNetwork(), ret: %b", userAccepted);

        return userAccepted;
    }

    private void notifyListenerWithError() {
        log.debug(LOG_TAG,
                "updateListenerWithError start, mFileActionListener is null?: %b",
                listener == null);
        if (listener != null) {
            listener.onActionRejected(this);
        }
    }

    /**
     * Synchronized so that concurrent progress updates do not interleave flag changes.
     * ONLY_ALERT_ONCE is set around the post and then cleared, so for example an update at 40%
     * does not alert again while an update at 0% leaves the flags alone. The notification is
     * posted only in foreground wrapper-service mode, and currentNotification must be non-null.
     */
    protected final synchronized void updateNotification(boolean sound) {
        if (sound) {
            // disable any vibration or sound for this update
            currentNotification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        }
        if (uploadQueue.isUsingWrapperServiceInForegroundMode()) {
            NotificationUtils.notifyWithVisibility(notificationManager, 3, currentNotification);
        }
        if (sound) {
            // restore the default alert behaviour
            currentNotification.flags &= ~Notification.FLAG_ONLY_ALERT_ONCE;
        }
    }

    /**
     * Receives progress, completion, error and cancel events of the upload.
     */
    class UploadFileUploadCallback extends
            AbstractUploadCallback {

        /**
         * Throttle timestamp for onProgressChange. It starts at 0, and resetAndRefresh sets it
         * back to 0, so the next update always passes the one-second check.
         */
        private long lastProgressTime;

        protected UploadFileUploadCallback(Log log) {
            super(log);
        }

        /**
         * The payload is cast to a list of FileNode and may be null, in which case the listener is
         * not told the action was accepted. A single queued item is finished here; several items
         * go through updateViewMultiple.
         */
        @Override
        public final void onSuccess(Object uploaded) {
            List<FileNode> mUploadedList = (List<FileNode>) uploaded;
            log.debug(CALLBACK_LOG_TAG, "onSuccess()");
            if (uploadQueue.isSingleItemQueued()) {
                log.debug(CALLBACK_LOG_TAG, "updateViewOnSingleUploadFinished()");
                UploadBroadcastReceiver.unRegisterUploadCancelListener(log);

                String notificationTitle = context.getString(R.string.upload_completed_title);
                // The "added only" toast appears when the queue reports items it did not back up,
                // unless silent.
                if (uploadQueue.hasNonBackedUpItems()) {
                    String warning = context.getString(R.string.replace_files_replacement_confirm_added_only,
                                    context.getString(R.string.upload));
                    if (!isSilent) {
                        toastFactory.makeToastFromText(warning, Toast.LENGTH_SHORT).show();
                    }
                }

                if (uploadQueue.hasBackedUpItems()) {
                    notificationTitle = context.getString(R.string.backup_completed_titile);
                }

                // These update the shared notification's view without posting it; the success
                // notification that is actually posted is progressNotification, filled in below.
                updateNotificationProgressBar(100);
                updateNotificationBigText(log,
                        notificationTitle + " " + uploadStatusActivityUtils.getCurrentItemName());
                updateNotificationSmallText("100%");
                uploadStatusActivityUtils.updateProgress(100, uploadStatusActivityUtils.getCurrentItemName(), "");

                if (!uploadQueue.hasBackedUpItems()){
                    progressNotification.contentView.setTextViewText(R.id.NotificationBigText,
                            context.getString(R.string.upload_completed_title));
                } else {
                    progressNotification.contentView.setTextViewText(R.id.NotificationBigText,
                            context.getString(R.string.backup_completed_titile));
                }
                progressNotification.contentView.setTextViewText(R.id.NotificationSmallText,
                        uploadStatusActivityUtils.getCurrentItemName());
                progressNotification.setLatestEventInfo(
                        context,
                        notificationTitle,
                        uploadStatusActivityUtils.getCurrentItemName(),
                        progressNotification.contentIntent);

                if (!uploadQueue.hasBackedUpItems()) {
                    progressNotification.tickerText =
                            context.getString(R.string.upload_completed_title);
                } else {
                    progressNotification.tickerText =
                            context.getString(R.string.backup_completed_titile);
                }


                uploadStatusActivityUtils.showCompleted(progressNotification.tickerText,
                        uploadStatusActivityUtils.getCurrentItemName());


                // The waiting-for-restart flag chosen by the constructors decides the ending. When
                // set, a tap-to-dismiss success notification replaces id 3; when clear, as in a
                // silent idle start, both notifications are simply removed.
                if (uploadQueue.isWaitingForRestart()) {
                    notificationManager.cancel(3);
                    progressNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                    NotificationUtils.notifyWithVisibility(notificationManager, 47857, progressNotification);
                    log.debug(LOG_TAG, "Success notification displayed");
                } else {
                    notificationManager.cancel(3);
                    notificationManager.cancel(47857);
                    log.debug(LOG_TAG, "Success notification skipped, " +
                            "canceling notifications instead");
                }

                if (preferencesEndPoint != null) {
                    preferencesEndPoint.putBoolean("is_upload_in_progress_key", false);
                    log.debug(CALLBACK_LOG_TAG, "tuturek updateViewOnSingleUploadFinished" +
                            " false");
                }
                if (mUploadedList != null && listener != null) {
                    listener.onActionAccepted(UploadFileAction.this);
                }
            } else {
                updateViewMultiple(mUploadedList);
            }
            // Unregistered on both paths, because success ends this action's interest in
            // connectivity messages.
            wifiConnectionStateListener.unregisterHandler(handler);
        }

        /**
         * A negative total for the current item is reported as an "err_io" error and counts
         * against the error budget. A zero total for the item or the whole upload is ignored,
         * which also avoids dividing by zero. Updates happen only while the queue is uploading and
         * not paused.
         */
        @Override
        public final void onProgressChange(long currentItemUploadedBytes, long currentItemTotalBytes, long uploadedSize, long totalUploadSize,
                                            int completedCount, int totalQueuedCount) {
            log.debug(CALLBACK_LOG_TAG, "> onProgressChange(currentBytes=%d, totalBytes=%d, processedSize=%d, totalSize=%d, "
                    + "processedFiles=%d, totalFiles=%d)",
                currentItemUploadedBytes, currentItemTotalBytes, uploadedSize, totalUploadSize, completedCount, totalQueuedCount);
            if (currentItemTotalBytes < 0L) {
                onError(new ModelException("err_io"));
                log.debug(CALLBACK_LOG_TAG, "< onProgressChange()");
                return;
            } else if (currentItemTotalBytes == 0L || totalUploadSize == 0L) {
                // just sanity check
                return;
            }
            if (uploadQueue.isUploading()) {
                if (uploadQueue.getPauseReasons() != 0) {
                    log.debug(CALLBACK_LOG_TAG, "< onProgressChange, paused");
                    return;
                }

                String notifRemainingText = uploadStatusActivityUtils.getRemainingText();

                // Two percentages are computed: one for the current item and one for the whole
                // upload, each capped at 100. For example, 30 of 120 bytes gives 25, and 500 of
                // 2000 gives 25 overall.
                int progressForPhone = (int) (100L * currentItemUploadedBytes / currentItemTotalBytes);
                if (progressForPhone > 100) {
                    progressForPhone = 100;
                }
                int progressForBackend = (int) (100L * uploadedSize / totalUploadSize);
                if (progressForBackend > 100) {
                    progressForBackend = 100;
                }
                long now = System.currentTimeMillis();

                //When progressForBackend is 0, we want to init progress, when it's near 100 then we want to finish it
                //We want to update the notification every second, so we check if difference from updating the time is less than 1 second
                boolean shouldUpdate = (progressForBackend == 0)
                        || progressForBackend >= 99
                        || now >= (lastProgressTime + 1000);
                if (shouldUpdate) {
                    lastProgressTime = now;
                    // The per-item name and per-item percent are used only when a single item is
                    // queued and no backup items are pending; otherwise the status text and the
                    // overall percent are shown.
                    if (uploadQueue.isSingleItemQueued()
                            && (!uploadQueue.isSingleItemQueued() || !uploadQueue.hasPendingBackupItems())) {
                        lastNotifText = uploadStatusActivityUtils.getCurrentItemName();
                    } else {
                        lastNotifText = uploadStatusUiUpdater.getStatusText(context);
                        progressForPhone = progressForBackend;
                    }
                    // Stored for onPauseReasonChange, which redraws the notification with this
                    // value.
                    lastUpdatePercentage = progressForPhone;

                    uploadStatusActivityUtils.updateProgress(progressForPhone, lastNotifText, notifRemainingText);

                    // The bar is set first because it may rebuild the content view; the texts are
                    // applied afterwards so that a rebuilt view gets them in this same update.
                    updateNotificationProgressBar(progressForPhone);
                    updateNotificationSmallText(progressForPhone + "%");
                    updateNotificationBigText(log, lastNotifText);

                    log.debug(LOG_TAG, "updateNotificationRemainingText(%s)", notifRemainingText);
                    if (currentNotification != null && notifRemainingText != null) {
                        currentNotification.contentView.setViewVisibility(R.id.NotificationRemainingText, View.VISIBLE);
                        currentNotification.contentView.setTextViewText(R.id.NotificationRemainingText, notifRemainingText);
                    }

                    if (currentNotification != null) {
                        updateNotification(progressForPhone > 0);
                        log.debug(LOG_TAG, "Progress notification displayed, mLastUpdatePercentage: %d", lastUpdatePercentage);
                    }
                }
                // Runs on every callback while uploading, throttled or not.
                fileDownloadController.setDownloadLimit(0);
            }
            log.debug(CALLBACK_LOG_TAG, "< onProgressChange");
        }

        /**
         * Each call spends one unit of the error budget, whether or not the error was shown. For
         * example, with a limit of 3, the third error brings it to 0 and cancels everything. While
         * the updater is marked cancelled no fail notification is posted. The cancel receiver and
         * the connectivity handler are unregistered on every error, even if the queue continues.
         */
        @Override
        public final boolean onError(Exception exception) {
            log.debug(CALLBACK_LOG_TAG, "onError(%s)", exception);
            if (uploadStatusUiUpdater.isCancelled()) {
                log.debug(CALLBACK_LOG_TAG, "onError(%s): Canceled, ignoring", exception);
            } else if (exception != null) {
                triggerUploadFail(exception);
            }
            UploadBroadcastReceiver.unRegisterUploadCancelListener(log);
            wifiConnectionStateListener.unregisterHandler(handler);
            int remaining = pendingUploads.decrementAndGet();
            if (remaining <= 0) {
                cancelUpload();
            }
            // The error counts as handled when there was one.
            return exception != null;
        }

        @Override
        public final void cancel() {
            log.debug(CALLBACK_LOG_TAG, "cancel()");
            // The updater's cancelled flag makes this run at most once until execute clears it
            // again; a repeated call only logs a warning.
            if (!uploadStatusUiUpdater.isCancelled()) {
                if (!uploadQueue.isUploadStopped() && !isSilent) {
                    // Tapping the cancel notification fires an activity intent with the cancel
                    // action string that UploadBroadcastReceiver also listens for.
                    final Intent notificationIntent = new Intent("com.bridato.syncdrive.intent.action.CANCEL_UPLOAD");
                    cancelNotification.contentIntent =
                            PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    final String canceledString;
                    final String notificationMessage;
                    // Example: with pendingUploads at 2 the message reads "(<summary>) <stopping
                    // text>". At 0 it reads "(<summary>)" only.
                    if (uploadQueue.hasPendingBackupItems() && !syncState.isCancelled()) {
                        canceledString = context.getString(R.string.backup_canceled_title);
                        if (pendingUploads.get() <= 0) {
                            notificationMessage = "(" + uploadStatusActivityUtils.getProcessedSummary() + ")";
                        } else {
                            notificationMessage =
                                    "(" + uploadStatusActivityUtils.getProcessedSummary() + ")" + " " + context.getString(R.string.stopping);
                        }
                    } else {
                        // When backup items are pending but the sync was already cancelled, or
                        // when no backup items are pending, the title is chosen from the pending
                        // state and the message is the plain summary.
                        canceledString = context.getString(uploadQueue.hasPendingBackupItems()
                                ? R.string.backup_canceled_title
                                : R.string.upload_canceled_title);
                        notificationMessage = uploadStatusActivityUtils.getProcessedSummary();
                    }

                    cancelNotification.setLatestEventInfo(
                            context,
                            canceledString,
                            notificationMessage,
                            cancelNotification.contentIntent);
                    cancelNotification.tickerText = canceledString;
                    cancelNotification.flags |= Notification.FLAG_AUTO_CANCEL;

                    notificationManager.cancel(3);
                    NotificationUtils
                            .notifyWithVisibility(notificationManager, 47857,
                                    cancelNotification);
                } else {
                    log.debug(CALLBACK_LOG_TAG, "silent cancel");
                    notificationManager.cancel(3);
                }
                if (preferencesEndPoint != null) {
                    preferencesEndPoint.putBoolean("is_upload_in_progress_key", false);
                    log.debug(CALLBACK_LOG_TAG, "tuturek cancel false");
                }
                // Also makes later onError calls skip the fail notification.
                uploadStatusUiUpdater.setCancelled(true);
                wifiConnectionStateListener.unregisterHandler(handler);
            } else {
                log.warning(CALLBACK_LOG_TAG, "\talready cancelled");
            }
        }

        /**
         * Called with the uploaded list on success and with null from onDuplicate. When the queue
         * has stopped, it shows the final summary and ends the session. While the queue is still
         * uploading and unpaused, it shows interim progress from the queue's own percentage. While
         * paused, it does nothing.
         */
        @SuppressLint("StringFormatMatches")
        private void updateViewMultiple(List<FileNode> uploadResult) {
            log.debug(CALLBACK_LOG_TAG, "updateViewMultiple()");
            if (!uploadQueue.isUploading()) {
                UploadBroadcastReceiver.unRegisterUploadCancelListener(log);
                updateNotificationProgressBar(100);
                updateNotificationBigText(log, uploadStatusUiUpdater.getSummaryText(context));
                updateNotificationSmallText("100%");
                uploadStatusActivityUtils.updateProgress(100, uploadStatusUiUpdater.getSummaryText(context), "");
                // Writes the completed texts into progressNotification before it is posted below.
                updateNotificationIntent(false);

                if (uploadQueue.hasNonBackedUpItems()) {
                    String warning = context.getString(R.string.replace_files_replacement_confirm_added_only,
                            context.getString(R.string.upload));
                    if (!isSilent) {
                        toastFactory.makeToastFromText(warning, Toast.LENGTH_SHORT).show();
                    }
                }

                String notificationBigText;
                if (!uploadQueue.hasBackedUpItems()) {
                    notificationBigText = context.getString(R.string.upload_completed_title);
                } else {
                    notificationBigText = context.getString(R.string.backup_completed_titile);
                }
                updateNotificationBigText(log, notificationBigText + " " + uploadStatusActivityUtils.getCurrentItemName());

                progressNotification.setLatestEventInfo(
                        context,
                        notificationBigText,
                        uploadStatusActivityUtils.getCurrentItemName(),
                        progressNotification.contentIntent);
                uploadStatusActivityUtils.showCompleted(notificationBigText,
                        uploadStatusActivityUtils.getCurrentItemName());

                if (uploadQueue.isWaitingForRestart()) {
                    notificationManager.cancel(3);
                    progressNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                    NotificationUtils.notifyWithVisibility(notificationManager, 47857, progressNotification);
                    log.debug(LOG_TAG, "Success notification displayed");
                } else {
                    notificationManager.cancel(3);
                    notificationManager.cancel(47857);
                    log.debug(LOG_TAG, "Success notification skipped, " +
                            "canceling notifications instead");
                }

                log.debug(LOG_TAG, "Success notification displayed");
                if (preferencesEndPoint != null) {
                    preferencesEndPoint.putBoolean("is_upload_in_progress_key", false);
                    log.debug(CALLBACK_LOG_TAG, "tuturek updateViewMultiple false");

                }
                // A null result, as passed from onDuplicate, ends the display without telling the
                // listener the action was accepted.
                if (uploadResult != null && listener != null) {
                    listener.onActionAccepted(UploadFileAction.this);
                }
            } else if (pauseReason == 0) {
                int uploadedSizeProgress = uploadQueue.getUploadedSizeProgress();
                log.debug(CALLBACK_LOG_TAG, "\tupdateNotificationSmallText()");
                updateNotificationSmallText(uploadedSizeProgress + "%");
                updateNotificationBigText(log, uploadStatusUiUpdater.getStatusText(context));

                String remainingTimeText = uploadStatusActivityUtils.getRemainingText();
                log.debug(LOG_TAG, "updateNotificationRemainingText(%s)",
                        remainingTimeText);
                if (currentNotification != null && remainingTimeText != null) {
                    currentNotification.contentView.setViewVisibility(
                            R.id.NotificationRemainingText, View.VISIBLE);
                    currentNotification.contentView.setTextViewText(
                            R.id.NotificationRemainingText, remainingTimeText);
                }

                log.debug(CALLBACK_LOG_TAG, "\tupdateNotificationProgressBar()");
                updateNotificationProgressBar(uploadedSizeProgress);

                uploadStatusActivityUtils.updateProgress(
                        uploadedSizeProgress,
                        uploadStatusUiUpdater.getStatusText(context),
                        remainingTimeText);

                // The interim notification is posted only in foreground wrapper-service mode;
                // otherwise only the view and the status screen change.
                if (currentNotification != null && uploadQueue.isUsingWrapperServiceInForegroundMode()) {
                    NotificationUtils.notifyWithVisibility(notificationManager, 3, currentNotification);
                    log.debug(LOG_TAG, "Uploading notification displayed");

                }
            }
        }

        /**
         * The description items are copied before the thread starts, so the local fetch for
         * "lastupload" works on a snapshot. The last upload date is stored in the converter's
         * format, then the updater and status screen are told the upload has ended.
         */
        @Override
        public final void onFinished() {
            log.debug(CALLBACK_LOG_TAG, "onFinished()");

            if (uploadQueue.isWaitingForRestart() && appenrich != null) {
                appenrich.emitAppEvent("MANUAL_UPLOAD_MEDIA");
            }

            final List<DescriptionItem> items = new ArrayList<DescriptionItem>(uploadQueue.getDescriptionItems());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    localDataEndPoint.fetchLocalItems(context, items, "lastupload");
                }
            }).start();
            Date currentDate = new Date();
            preferenceManager.setLastUploadDate(converter
                    .formatDate(currentDate));
            uploadStatusUiUpdater.notifyFinished();
            wifiConnectionStateListener.unregisterHandler(handler);
            uploadStatusActivityUtils.setInProgress(false);
        }

        @Override
        public final void onItemsChanged() {
        }

        /**
         * The canceled status is shown only for a cancel started by the user. During a backup, if
         * the sync is not yet cancelled, it reads as stopping. Any backup in progress is marked as
         * initial sync done whatever started the cancel.
         */
        @Override
        public final void onCancelAll(boolean userInitiated) {
            log.debug(CALLBACK_LOG_TAG, "onCancelAll() displayNotification=%b", userInitiated);
            if (userInitiated) {
                final String notificationText;
                if (syncUtils.isBackupInProgress()) {
                    notificationText = context.getString(R.string.backup_canceled_title);
                } else {
                    notificationText = context.getString(R.string.upload_canceled_title);
                }

                final String statusText;
                if (syncUtils.isBackupInProgress() && !syncState.isCancelled()) {
                    statusText = context.getString(R.string.stopping) + " " + context.getString(R.string.backup_canceled_title);
                } else {
                    statusText = notificationText;
                }

                uploadStatusActivityUtils.showCanceled(statusText, true);
            }

            if (syncUtils.isBackupInProgress()) {
                syncUtils.markInitialSyncDone();
            }
            wifiConnectionStateListener.unregisterHandler(handler);
        }

        /**
         * In foreground mode, with one item queued that is not backed up, the queue is paused with
         * reason 8, the reason onPauseReasonChange answers with the replace dialog. In every other
         * case it shows the one-time toast and refreshes the view with a null result, and
         * unregisters the handler once the queue is idle.
         */
        @Override
        public final void onDuplicate(boolean isSingleItemQueued, DescriptionItem item) {
            log.debug(CALLBACK_LOG_TAG, "onDuplicate()");
            if (uploadQueue.isUsingWrapperServiceInForegroundMode() && isSingleItemQueued && !item.isBackedUp()) {
                uploadQueue.pauseFor(8);
            } else {
                // do not show multiple toasts
                if (!isSilent && !cancelled) {
                    cancelled = true;
                    String msg =
                            context.getString(R.string.replace_files_replacement_confirm_back_up_in_background,
                                    context.getString(R.string.upload));
                    toastFactory.makeToastFromText(msg, Toast.LENGTH_SHORT).show();
                }
                updateViewMultiple(null);
                if (!uploadQueue.isUploading()) {
                    wifiConnectionStateListener.unregisterHandler(handler);
                }
            }

            log.debug(LOG_TAG, "session upload: %s",
                    uploadQueue.getSessionTransferData());
        }

        /**
         * Shows the same one-time toast as onDuplicate, guarded by the shared flag, so the user
         * sees it once per action.
         */
        @Override
        public final void onStartUploading() {
            if (!isSilent && !cancelled) {
                cancelled = true;
                String msg = context.getString(R.string.replace_files_replacement_confirm_back_up_in_background,
                        context.getString(R.string.upload));
                toastFactory.makeToastFromText(msg, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public final void onIndexDuplicate() {
        }

        /**
         * Passes the queue's overall uploaded and total sizes as both the item pair and the upload
         * pair, so the item and overall percentages match on this pass, and zeroing the timestamp
         * makes it pass the throttle.
         */
        public final void resetAndRefresh() {
            lastProgressTime = 0;
            this.onProgressChange(uploadQueue.getUploadedSize(),
                    uploadQueue.getTotalUploadSize(),
                    uploadQueue.getUploadedSize(),
                    uploadQueue.getTotalUploadSize(),
                    uploadQueue.getCompletedCount(),
                    uploadQueue.getTotalQueuedCount());
        }
    }

    /**
     * Static and holding no reference to the action; it edits only the static shared notification.
     * A message's what carries a notification id, and only 1 is acted on while connected. Its obj
     * must be the connection-state name as a String, compared with DetailedState names.
     */
    static class MyHandler extends Handler {
        private final Log log;
        private final WifiStatusProvider wifiStatusProvider;
        private final UploadQueue uploadQueue;
        private final Context context;
        private final UploadStatusActivityUtils uploadStatusActivityUtils;

        private MyHandler(Log log,
                WifiStatusProvider wifiStatusProvider, UploadQueue uploadQueue,
                Context context, UploadStatusActivityUtils uploadStatusActivityUtils) {
            this.log = log;
            this.wifiStatusProvider = wifiStatusProvider;
            this.uploadQueue = uploadQueue;
            this.context = context;
            this.uploadStatusActivityUtils = uploadStatusActivityUtils;
        }

        @Override
        public void handleMessage(Message msg) {
            log.debug(WIFI_HANDLER_LOG_TAG, "handleMessage()");
            String notificationBigText;
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // -------- upload --------
            if (uploadQueue.isUploading()
                    && (!uploadQueue.isUploading() || ((uploadQueue.getPauseReasons() & 8) == 0))) {
                log.debug(WIFI_HANDLER_LOG_TAG,
                        "upload/download in progress - change notification text");
                // change notification text
                int notificationId = msg.what;
                String connectionState = (String) msg.obj;
                // While Wi-Fi or mobile is connected, a DISCONNECTED message shows the
                // restricted-data text and a CONNECTED message shows the unrestricted text, with
                // backup wording when backup items are pending. With no connection, any message
                // shows the no-connection or need-Wi-Fi text.
                if (wifiStatusProvider.isWifiOrMobileConnected()) {
                    if (connectionState.equals(NetworkInfo.DetailedState.DISCONNECTED.toString())) {
                        if (1 == notificationId) {
                            if (!uploadQueue.hasPendingBackupItems()) {
                                notificationBigText = context.getString(R.string.upload_waiting)
                                        + context.getString(R.string.background_data_restricted);
                                uploadStatusActivityUtils.setStatusText(notificationBigText);
                                updateNotificationBigText(log, notificationBigText);
                                // Both the status screen and the notification view get the text,
                                // but the notification is re-posted only in foreground
                                // wrapper-service mode.
                                if (currentNotification != null && uploadQueue.isUsingWrapperServiceInForegroundMode()) {
                                    NotificationUtils
                                            .notifyWithVisibility(notificationManager, 3,
                                                    currentNotification);
                                }
                            } else {
                                notificationBigText = context.getString(R.string.backup_waiting)
                                        + context.getString(R.string.no_network_connection);
                                uploadStatusActivityUtils.setStatusText(notificationBigText);
                                updateNotificationBigText(log, notificationBigText);
                                if (currentNotification != null && uploadQueue.isUsingWrapperServiceInForegroundMode()) {
                                    NotificationUtils
                                            .notifyWithVisibility(notificationManager, 3,
                                                    currentNotification);
                                }
                            }
                        }
                    } else if (connectionState.equals(NetworkInfo.DetailedState.CONNECTED.toString())) {
                        if (1 == notificationId) {
                            if (!uploadQueue.hasPendingBackupItems()) {
                                notificationBigText = context.getString(R.string.upload_waiting)
                                        + context.getString(R.string.background_data_unrestricted);
                                uploadStatusActivityUtils.setStatusText(notificationBigText);
                                updateNotificationBigText(log, notificationBigText);
                                if (currentNotification != null && uploadQueue.isUsingWrapperServiceInForegroundMode()) {
                                    NotificationUtils
                                            .notifyWithVisibility(notificationManager, 3,
                                                    currentNotification);
                                }
                            } else {
                                notificationBigText = context.getString(R.string.backup_waiting)
                                        + context.getString(R.string.no_background_data);
                                uploadStatusActivityUtils.setStatusText(notificationBigText);
                                updateNotificationBigText(log, notificationBigText);
                                if (currentNotification != null && uploadQueue.isUsingWrapperServiceInForegroundMode()) {
                                    NotificationUtils
                                            .notifyWithVisibility(notificationManager, 3,
                                                    currentNotification);
                                }
                            }
                        }
                    }
                } else {
                    if (!uploadQueue.hasPendingBackupItems()) {
                        notificationBigText =
                                context.getString(R.string.upload_waiting) + context.getString(R.string.no_connection);
                        uploadStatusActivityUtils.setStatusText(notificationBigText);
                        updateNotificationBigText(log, notificationBigText);
                        if (currentNotification != null && uploadQueue.isUsingWrapperServiceInForegroundMode()) {
                            NotificationUtils
                                    .notifyWithVisibility(notificationManager, 3, currentNotification);
                        }
                    } else {
                        notificationBigText =
                                context.getString(R.string.backup_waiting) + context.getString(R.string.need_wifi);
                        uploadStatusActivityUtils.setStatusText(notificationBigText);
                        updateNotificationBigText(log, notificationBigText);
                        if (currentNotification != null && uploadQueue.isUsingWrapperServiceInForegroundMode()) {
                            NotificationUtils
                                    .notifyWithVisibility(notificationManager, 3, currentNotification);
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds at most one action in a static field. Each register replaces it, and each unregister
     * clears it whichever action registered. A cancel-action broadcast then either reports removed
     * external storage or cancels the whole upload.
     */
    public static class UploadBroadcastReceiver extends InjectedBroadcastReceiver {
        private static UploadFileAction activeUploadAction;
        @Inject
        Log mLog;

        public static void registerUploadCancelListener(final Log log, final UploadFileAction activeUploadAction) {
            log.debug(LOG_TAG, "registerUploadCancelListener()");
            UploadBroadcastReceiver.activeUploadAction = activeUploadAction;
        }

        public static void unRegisterUploadCancelListener(final Log log) {
            log.debug(LOG_TAG, "unRegisterUploadCancelListener()");
            UploadBroadcastReceiver.activeUploadAction = null;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // super.onReceive runs before the injected mLog is used on the next line.
            super.onReceive(context, intent);
            this.mLog.debug(LOG_TAG, "onReceive(intent.action: %s, listener: %s", (intent == null) ? null : intent.getAction(), UploadBroadcastReceiver.activeUploadAction);
            if (UploadBroadcastReceiver.activeUploadAction != null && "com.bridato.syncdrive.intent.action.CANCEL_UPLOAD".equals(intent.getAction())) {
                // The SD_CARD_REMOVED extra leads only to the external-storage report to the
                // queue; without it, cancelUpload posts the cancel notification and cancels the
                // whole queue.
                if (intent.getBooleanExtra("SD_CARD_REMOVED", false)) {
                    UploadBroadcastReceiver.activeUploadAction.cancelUploadIfExternalStorage();
                } else {
                    UploadBroadcastReceiver.activeUploadAction.cancelUpload();
                }
            }
        }
    }

}
