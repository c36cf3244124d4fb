package com.bridato.syncdrive.android.model.transport;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.PowerManager;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.R;
import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.application.ThumbnailCacheManagerProvider;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManagerFactory;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RemoteFileManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RemoteFileManagerImpl$UploadStatus;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.ServiceUnavailableHandler;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractUploadCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback$ChunkRef;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.FileExistenceTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.MovieDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.PictureDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.SongDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDetailDescriptionFactory;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.transport.queueprogress.QueueProgressStorage;
import com.bridato.syncdrive.android.model.transport.queueprogress.QueueProgressStorage$DataProcessor;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.FilePathHashtableHandler;
import com.bridato.syncdrive.android.model.util.HashtableWrapper;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.listeners.BatteryState;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.model.util.listeners.TelephonyState;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncState;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.model.workers.FileDownloadController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;

@Singleton
public class UploadQueue extends PauseableTransport implements Constants,
        SyncConfigurationPrefHelper.SyncConfigurationListener {

    private static final String TAG = "transport.UploadQueue";

    private final SyncState syncState;

    private final SyncUtils syncUtils;

    private final Context context;

    final boolean wifiOnlyResource;

    private final AuthenticationManager authenticationManager;

    final SyncListener syncListener;

    private final DataStorage dataStorage;

    final RemoteDescriptionFactory remoteDescriptionFactory;

    private final FileDownloadController fileDownloadController;

    /**
     * Supplies the thumbnail cache that receives clone and value requests from
     * handleLocalIndexCache and is told to clearSwaps when a session ends.
     */
    ThumbnailCacheManagerProvider thumbnailCacheManagerProvider;

    private final PreferencesEndPoint preferencesEndPoint;

    private final RemoteDataEndPoint remoteDataEndPoint;

    private final ApiConfigManager apiConfigManager;

    private final WifiStatusProvider wifiStatusProvider;

    private final LocalDetailDescriptionFactory localDetailDescriptionFactory;

    private final ConnectivityState connectivityState;

    private final RemoteFileManagerFactory remoteFileManagerFactory;

    private final ServiceUnavailableHandler serviceUnavailableHandler;

    /**
     * Its lock guards serviceUsers and foregroundServiceRequested; isEnabled also gates the
     * mobile-upload accounting and limit checks.
     */
    private final UploadQueueState uploadQueueState;

    private final Provider<LocalDataEndPoint> localDataEndPointProvider;

    private final VaultSyncManager vaultSyncManager;

    UploadQueue$OnMediaUploadListener mediaUploadListener;

    /**
     * Holds the persisted in-progress item and upload status; every call here uses 1 as the first
     * key, so those records share one namespace.
     */
    final QueueProgressStorage queueProgressStorage;

    private final StorageMeterTaskFactory storageMeterTaskFactory;

    /**
     * Upload task for the head item, or null between files; startProperUpload refuses to build a
     * second one while this is set, so it must be nulled before the next file starts.
     */
    UploadFileTask fileTask;

    boolean cancelledByUser = false;

    /**
     * Raised by setCancelAllPressed or the access$5000 accessor and consumed by
     * checkAfterCancelAll, which always clears it; a new queue also resets it.
     */
    private boolean cancelAllPressed = false;

    /**
     * Created once in the constructor; acquire and release are delegated to SyncUtils, and it is
     * released on every pause, on cancels that end the session, and in onUploadFinished.
     */
    private PowerManager.WakeLock wakeLock = null;

    private final PowerManager powerManager;

    final HashtableWrapper hashtableWrapper;

    final FilePathHashtableHandler filePathHashtableHandler;

    /**
     * Number of handleUsage calls in this session; 0 means the next call must ask the server for
     * free space instead of using the local estimate.
     */
    private int usageCheckCount = 0;

    /**
     * Set after the local estimate found too little space and a fresh remote check was sent; it
     * makes the next handleUsage reload the stored storage figures.
     */
    private boolean usageCheckPending = false;

    /**
     * Size sent with the latest remote space check; the next handleUsage adds it to the stored
     * used value, because the file it was checked for is about to be uploaded.
     */
    private long pendingUsageBytes = 0;

    /**
     * Local estimate of total online storage; -1 when the preference is absent, which forces a
     * remote check.
     */
    private long onlineStorageAll = 0;

    /**
     * Local estimate of used online storage; it grows by each file that handleUsage lets through,
     * so several files can start without a server round trip.
     */
    private long onlineStorageUsed = 0;

    /**
     * Ids of callers that currently need the wrapper service; an id is stored at most once, and
     * the service is stopped only when the list becomes empty.
     */
    private ArrayList<String> serviceUsers = new ArrayList<String>();

    SessionTransferData sessionTransferData = new SessionTransferData();

    /**
     * True only when this class's own id asked for foreground mode; cleared when the last service
     * user leaves.
     */
    private boolean foregroundServiceRequested = false;

    /**
     * Files added in this session; a retried item is not counted again.
     */
    int totalQueuedCount = 0;

    /**
     * Files finished or cancelled in this session; a retry decrements it because the item was
     * counted when it first ended.
     */
    int completedCount = 0;

    /**
     * Sum of getFileSize over the items counted in totalQueuedCount; it is the denominator of
     * getUploadedSizeProgress.
     */
    long totalUploadSize = 0;

    private long uploadedSize = 0;

    /**
     * Expected size of the head item, or 0 when none; it is the denominator of
     * getCurrentFileProgress.
     */
    long currentFileSize = 0;

    /**
     * Bytes of the head item sent so far; it is written through access$5400 and set from a
     * restored status, and volatile makes each write visible to threads that read progress.
     */
    volatile long currentFileUploadedSize = 0;

    /**
     * Turns the duplicate existence check in startUpload on; a new queue sets it back to true.
     */
    private boolean duplicateCheckEnabled = true;

    /**
     * True from the moment a file starts its checks until onUploadFinished; isUploading expects it
     * to match a non-empty pendingItems.
     */
    final AtomicBoolean uploading = new AtomicBoolean(false);

    /**
     * Every item put in this session, kept after it finishes or is cancelled, unlike pendingItems;
     * cleared when a new queue starts and at the end of onUploadFinished.
     */
    private final List<DescriptionItem> descriptionItems = Collections
            .synchronizedList(new ArrayList<DescriptionItem>());

    /**
     * The head is the file being uploaded, and items leave the queue only when finished,
     * cancelled, or found missing on disk.
     */
    final LinkedBlockingQueue<DescriptionItem> pendingItems = new LinkedBlockingQueue<DescriptionItem>();

    /**
     * Listener for queue-level events; every use checks it for null first.
     */
    AbstractUploadCallback<List<FileNode>> transferCallback = null;

    GuiCallback<Boolean> guiCallback;

    boolean externalStorageRemoved = false;

    /**
     * Duplicate check for the head item; the resume path of executeAction looks at its status to
     * choose between startProperUpload and waiting.
     */
    FileExistenceTask existenceTask = null;

    int retryCount = 0;

    /**
     * Number of pending items whose isBackedUp is true; cancelBackupItems compares it with the
     * queue size to tell whether every pending item is a backup.
     */
    private int backedUpCount = 0;

    /**
     * Actions that could not run at once; it is read and written under actionLock, and its actions
     * run only while stateLock is held.
     */
    private final LinkedBlockingQueue<UploadQueue$ActionBase> actionQueue = new LinkedBlockingQueue<UploadQueue$ActionBase>();

    private final Object actionLock = new Object();

    private final SyncConfigurationPrefHelper syncConfigPrefHelper;

    /**
     * Written by setMobileOverridden and read only by onSyncSettingsChanged to choose the allowed
     * networks.
     */
    private boolean skipDuplicateCheck;

    /**
     * Set by markUploadStopped and cleared when a new queue starts or a session ends; while set,
     * cancels skip releasing the wake lock and stopping the wrapper service.
     */
    private boolean stoppedByUser = false;

    private final Storage storage;

    /**
     * Bytes sent without Wi-Fi in this session, compared with getMobileUploadLimit; a restored
     * status with a larger counter overrides it.
     */
    long mobileUploadCounter = 0;

    private boolean restartPending = false;

    /**
     * Cached copy of the item persisted in queueProgressStorage; clearPersistedItem resets it so
     * the next getFirstItemFromStorage reads storage again.
     */
    private DescriptionItem currentItem = null;

    @Inject
    public UploadQueue(Context context, Log log, AuthenticationManager authenticationManager,
            SyncListener syncListener, ThumbnailCacheManagerProvider thumbnailCacheManagerProvider,
            FileDownloadController fileDownloadController, PreferencesEndPoint preferencesEndPoint,
            RemoteDataEndPoint remoteDataEndPoint, PowerManager powerManager, ApiConfigManager apiConfigManager,
            SyncUtils syncUtils, Storage storage, SyncConfigurationPrefHelper syncConfigPrefHelper,
            DataStorage dataStorage, RemoteDescriptionFactory remoteDescriptionFactory,
            WifiStatusProvider wifiStatusProvider, LocalDetailDescriptionFactory localDetailDescriptionFactory,
            ConnectivityState connectivityState, TelephonyState telephonyState, BatteryState batteryState,
            HashtableWrapper hashtableWrapper, RemoteFileManagerFactory remoteFileManagerFactory,
            FilePathHashtableHandler filePathHashtableHandler, ServiceUnavailableHandler serviceUnavailableHandler,
            StorageMeterTaskFactory storageMeterTaskFactory, UploadQueueState uploadQueueState,
            Provider<LocalDataEndPoint> localDataEndPointProvider, UploadQueue$OnMediaUploadListener mediaUploadListener,
            QueueProgressStorage queueProgressStorage, VaultSyncManager vaultSyncManager, SyncState syncState) {
        super(log, connectivityState, telephonyState, batteryState);
        this.context = context;
        this.authenticationManager = authenticationManager;
        this.syncListener = syncListener;
        this.thumbnailCacheManagerProvider = thumbnailCacheManagerProvider;
        this.fileDownloadController = fileDownloadController;
        this.preferencesEndPoint = preferencesEndPoint;
        this.remoteDataEndPoint = remoteDataEndPoint;
        this.powerManager = powerManager;
        this.apiConfigManager = apiConfigManager;
        this.syncUtils = syncUtils;
        this.storage = storage;
        this.syncConfigPrefHelper = syncConfigPrefHelper;
        this.dataStorage = dataStorage;
        this.remoteDescriptionFactory = remoteDescriptionFactory;
        this.wifiStatusProvider = wifiStatusProvider;
        this.localDetailDescriptionFactory = localDetailDescriptionFactory;
        this.connectivityState = connectivityState;
        this.hashtableWrapper = hashtableWrapper;
        this.remoteFileManagerFactory = remoteFileManagerFactory;
        this.filePathHashtableHandler = filePathHashtableHandler;
        this.serviceUnavailableHandler = serviceUnavailableHandler;
        this.storageMeterTaskFactory = storageMeterTaskFactory;
        this.uploadQueueState = uploadQueueState;
        this.localDataEndPointProvider = localDataEndPointProvider;
        this.mediaUploadListener = mediaUploadListener;
        this.queueProgressStorage = queueProgressStorage;
        this.vaultSyncManager = vaultSyncManager;
        this.syncState = syncState;
        // Registers for configuration changes, so onSyncSettingsChanged can be called as soon as
        // this line runs, before the rest of the constructor has finished.
        this.syncConfigPrefHelper.addListener(this);
        wifiOnlyResource = this.context.getResources().getBoolean(R.bool.upload_wifi_only);
        // The single callback passed to every fileTask.upload call; the cancel paths call its
        // cancel to stop the running transfer.
        uploadCallback = new UploadQueue$2(this, this.log);
        if (this.context != null) {
            // Flag 1 is PowerManager.PARTIAL_WAKE_LOCK, which keeps the CPU running while the
            // screen may be off.
            wakeLock = this.powerManager.newWakeLock(1, "VCUPLOADQ");
            this.log.debug(TAG, "wakeLock created");
        }
    }

    public final void acquireWakeLock() {
        syncUtils.acquireWakeLock(wakeLock, TAG);
    }

    private void releaseWakeLock() {
        syncUtils.releaseWakeLock(wakeLock, TAG);
    }

    /**
     * A caller that registers twice is stored once, so one stopWrapperService call releases it.
     * The service intent is sent when the service is not running, or when foreground mode is
     * required but not yet started. For example, if a non-foreground user already runs it and the
     * queue then asks for foreground, the intent goes out again with foreground_required set to
     * true.
     */
    public final void startWrapperService(final String serviceUser, final boolean isForegroundRequired) {
        log.debug(TAG, "startWrapperService(id=%s, isForegroundRequired=%b) #wlfs", serviceUser, isForegroundRequired);
        synchronized (uploadQueueState.getLock()) {
            if (!serviceUsers.contains(serviceUser)) {
                log.debug(TAG, "startWrapperService: new service user: %s #wlfs", serviceUser);
                serviceUsers.add(serviceUser);
            } else {
                log.debug(TAG, "startWrapperService: existing service user: %s #wlfs", serviceUser);
            }

            final boolean isServiceRunning = uploadQueueState.isRunning();
            final boolean isForegroundStarted = isServiceRunning && uploadQueueState.isForegroundStarted();
            if (!isServiceRunning || (isForegroundRequired && !isForegroundStarted)) {
                log.debug(TAG, "startWrapperService: starting service, isServiceRunning=%b, isForegroundRequired=%b, "
                        + "isForegroundStarted=%b #wlfs", isServiceRunning, isForegroundRequired, isForegroundStarted);
                Intent intent = new Intent(context, UploadQueue$UploadQueueService.class);
                intent.putExtra("foreground_required", isForegroundRequired);
                context.startService(intent);
            } else {
                log.debug(TAG, "startWrapperService: already running #wlfs");
            }
            // Only the queue's own id records a foreground request; other callers can start the
            // service in foreground mode without setting this flag.
            if (isForegroundRequired && UploadQueue.class.getName().equals(serviceUser)) {
                foregroundServiceRequested = true;
            }

            dumpServiceUsers();
        }
    }

    /**
     * An id that was never registered is only logged. The service is stopped only when the last id
     * is removed, and that also clears the foreground flag.
     */
    public final void stopWrapperService(final String serviceUser) {
        synchronized (uploadQueueState.getLock()) {
            if (!serviceUsers.contains(serviceUser)) {
                log.debug(TAG, "stopWrapperService: unknown service user: %s #wlfs", serviceUser);
            } else {
                log.debug(TAG, "stopWrapperService: existing service user: %s #wlfs", serviceUser);
                serviceUsers.remove(serviceUser);
                if (serviceUsers.size() == 0) {
                    log.debug(TAG, "stopWrapperService: no users left, stopping service #wlfs");
                    Intent i = new Intent(context, UploadQueue$UploadQueueService.class);
                    context.stopService(i);
                    foregroundServiceRequested = false;
                } else {
                    log.debug(TAG, "stopWrapperService: can not stop, there are other users #wlfs");
                }
            }

            dumpServiceUsers();
        }
    }

    public final boolean isUsingWrapperServiceInForegroundMode() {
        synchronized (uploadQueueState.getLock()) {
            log.debug(TAG, "isUsingWrapperServiceInForegroundMode returns %b #wlfs", foregroundServiceRequested);
            return foregroundServiceRequested;
        }
    }

    private void dumpServiceUsers() {
        log.debug(TAG, "dumpServiceUsers #wlfs");
        for (String s : serviceUsers) {
            log.debug(TAG, "- service user: %s #wlfs", s);
        }
    }

    /**
     * Callers hold stateLock while this runs. A combined pause/resume action applies its pause
     * bits first and its resume bits second, and each half acts only when the superclass call
     * returns true.
     */
    private void executeAction(UploadQueue$ActionBase action) {
        log.debug(TAG, "executeAction(%s)", action.request);

        switch (action.request) {
            case PAUSE_RESUME: {
                if (((UploadQueue$ActionPauseResume) action).pauseFlags != 0) {
                    int values = ((UploadQueue$ActionPauseResume) action).pauseFlags;
                    log.debug(TAG, "doPause(0x%x), mPauseReason = 0x%x -> 0x%x",
                            values, pauseReasons, pauseReasons | values);
                    if (super.pauseFor(values)) {
                        if (fileTask != null && !fileTask.isPaused()) {
                            fileTask.pause();
                        }
                    }
                }

                if (((UploadQueue$ActionPauseResume) action).resumeFlags != 0) {
                    int values = ((UploadQueue$ActionPauseResume) action).resumeFlags;
                    log.debug(TAG, "doResume(0x%x), mPauseReason = 0x%x -> 0x%x",
                            values, pauseReasons, pauseReasons & ~values);
                    // Resuming continues whichever stage was interrupted: a running task resumes
                    // in place, a finished duplicate check goes straight to startProperUpload and
                    // skips the space check, and with neither the whole path restarts from
                    // startUpload.
                    if (super.resumeFor(values)) {
                        if (fileTask != null) {
                            if (!fileTask.isPaused()) {
                                log.error(TAG, "mFileTask.isPaused(): false");
                            }
                            fileTask.resume();
                        } else if (duplicateCheckEnabled && existenceTask != null) {
                            if (existenceTask.getStatus() == AsyncTask.Status.FINISHED) {
                                startProperUpload(false);
                            } else {
                                log.debug(TAG, "waiting for mFileExistenceTask to finish");
                            }
                        } else {
                            startUpload(false);
                        }
                    }
                }
                break;
            }
            case PUT_ITEM: {
                DescriptionItem item = ((UploadQueue$ActionPutItem) action).item;
                boolean retryFile = ((UploadQueue$ActionPutItem) action).forceAdd;
                doPutItem(item, retryFile, false);
                break;
            }
            case PUT_ITEM_IN_PROGRESS: {
                DescriptionItem item = ((UploadQueue$ActionPutItemInProgress) action).item;
                doPutItem(item, false, true);
                break;
            }
            // queuePutItem with forceAdd true returns here as a PUT_ITEM action whose flag becomes
            // doPutItem's retryFile, so the counters are rolled back instead of increased.
            case RETRY_ITEM: {
                DescriptionItem item = ((UploadQueue$ActionRetryItem) action).item;
                log.debug(TAG, "doRetryItem()");
                queuePutItem(item, true);
                if (transferCallback != null) {
                    transferCallback.onItemsChanged();
                }
                break;
            }
            case CANCEL_ITEM: {
                DescriptionItem item = ((UploadQueue$ActionCancelItem) action).item;
                doCancelItem(item);
                break;
            }
            case CANCEL_BACKUP: {
                log.debug(TAG, "doCancelBackup()");
                // Works on a snapshot because doCancelItem removes items from the live queue;
                // walking backwards handles the head, the running item, last, after the others are
                // already gone.
                Object[] remainingElements = pendingItems.toArray();
                for (int index = remainingElements.length; --index >= 0; ) {
                    DescriptionItem item = (DescriptionItem) remainingElements[index];
                    if (item.isBackedUp()) {
                        doCancelItem(item);
                    }
                }
                break;
            }
            case CANCEL_ALL: {
                boolean isCallbackCalled = true;
                doCancelAll(isCallbackCalled);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Merges a pause/resume action into the action at the front of actionQueue when both are
     * pause/resume, and returns true when the new action was absorbed. Bits that are both paused
     * and resumed are cleared, and an action left with no bits is removed. Example: queued {pause
     * 0x80, resume 0} plus new {pause 0, resume 0x80} gives {0x80, 0x80}, the mask clears 0x80,
     * and the queued action is dropped. A queued {0x100, 0} plus a new {0x80, 0} becomes {0x180,
     * 0}.
     */
    private boolean reduceActions(UploadQueue$ActionBase action) {
        boolean actionConsumed = false;

        UploadQueue$ActionBase actionToReduce = null;
        synchronized (actionLock) {
            actionToReduce = actionQueue.peek();

        if (actionToReduce != null && action.request == UploadQueue$ActionRequest.PAUSE_RESUME
                && actionToReduce.request == UploadQueue$ActionRequest.PAUSE_RESUME) {
            log.debug(TAG, "reduceActions(): last={0x%x, 0x%x}, new={0x%x, 0x%x}",
                    ((UploadQueue$ActionPauseResume) actionToReduce).pauseFlags,
                    ((UploadQueue$ActionPauseResume) actionToReduce).resumeFlags,
                    ((UploadQueue$ActionPauseResume) action).pauseFlags,
                    ((UploadQueue$ActionPauseResume) action).resumeFlags);
            ((UploadQueue$ActionPauseResume) actionToReduce).pauseFlags |=
                    ((UploadQueue$ActionPauseResume) action).pauseFlags;
            ((UploadQueue$ActionPauseResume) actionToReduce).resumeFlags |=
                    ((UploadQueue$ActionPauseResume) action).resumeFlags;
            // reasons that are both paused and resumed cancel each other out
            int mask = ~(((UploadQueue$ActionPauseResume) actionToReduce).pauseFlags
                    & ((UploadQueue$ActionPauseResume) actionToReduce).resumeFlags);
            ((UploadQueue$ActionPauseResume) actionToReduce).pauseFlags &= mask;
            ((UploadQueue$ActionPauseResume) actionToReduce).resumeFlags &= mask;
            // The nested lock on actionLock is already held by this thread, and Java monitors are
            // reentrant, so this block does not block.
            if (((UploadQueue$ActionPauseResume) actionToReduce).pauseFlags == 0
                    && ((UploadQueue$ActionPauseResume) actionToReduce).resumeFlags == 0) {
                synchronized (actionLock) {
                    log.debug(TAG, "reduceActions(): true, resume annihilated by pause: 0x0");
                    actionQueue.poll();
                }
            } else {
                log.debug(TAG, "reduceActions(): true, pause = 0x%x, resume = 0x%x",
                        ((UploadQueue$ActionPauseResume) actionToReduce).pauseFlags,
                        ((UploadQueue$ActionPauseResume) actionToReduce).resumeFlags);
            }
            actionConsumed = true;
        } else {
            log.debug(TAG, "reduceActions(): false");
        }
        }

        return actionConsumed;
    }

    /**
     * Runs the action inline only when nothing is waiting and stateLock is free, so a new action
     * cannot overtake older queued ones. Otherwise the action is merged or appended, and the queue
     * is drained if the lock can be taken. When another thread holds the lock, the action stays
     * queued until a later call that gets the lock drains it.
     */
    private void performAction(UploadQueue$ActionBase action) {
        log.debug(TAG, "performAction(%s)", action.request);

        try {
            if (actionQueue.isEmpty()) {
                if (stateLock.tryLock()) {
                    executeAction(action);
                    stateLock.unlock();
                    return;
                } else {
                    log.verbose(TAG, "mSynchronizationLock.tryLock()[1]: false");
                }
            } else {
                log.verbose(TAG, "mActionRequestQueue.isEmpty(): false");
            }

            if (!reduceActions(action)) {
                synchronized (actionLock) {
                    actionQueue.put(action);
                    log.debug(TAG, "\tscheduled");
                }
            }

            if (stateLock.tryLock()) {
                processActionQueue();
                stateLock.unlock();
            } else {
                log.verbose(TAG, "mSynchronizationLock.tryLock()[2]: false");
            }
        } catch (InterruptedException e) {
            log.errorWithThrowable(TAG, "\tInterruptedException: %s", e);
        } catch (IllegalMonitorStateException e) {
            log.errorWithThrowable(TAG, "\tIllegalMonitorStateException: %s", e);
        }
    }


    /**
     * Takes actions one at a time under actionLock but runs each outside it, so other threads can
     * keep enqueueing. Actions added while this loop runs are executed before it returns;
     * performAction calls it only while holding stateLock.
     */
    public final void processActionQueue() {
        log.debug(TAG, "> processActionQueue()");

        UploadQueue$ActionBase actionRequest;
        while (true) {
            synchronized (actionLock) {
                actionRequest = actionQueue.poll();
            }

            if (actionRequest != null) {
                executeAction(actionRequest);
            } else {
                break;
            }
        }

        log.debug(TAG, "< processActionQueue()");
    }

    public final long getTotalUploadSize() {
        return totalUploadSize;
    }

    /**
     * Bytes of finished or cancelled items plus the progress of the current file.
     */
    public final synchronized long getUploadedSize() {
        return uploadedSize + currentFileUploadedSize;
    }

    public final int getTotalQueuedCount() {
        return totalQueuedCount;
    }

    public final synchronized int getCompletedCount() {
        return completedCount;
    }

    public final long getCurrentFileSize() {
        return currentFileSize;
    }

    /**
     * Refreshes the estimate using the task's elapsed time and returns the same shared instance
     * each time, not a snapshot.
     */
    public final SessionTransferData getSessionTransferData() {
        long elapsedSeconds = 0;
        if (fileTask != null) {
            elapsedSeconds = fileTask.getElapsedSeconds();
        }
        sessionTransferData.updateEstimate(log, completedCount, totalQueuedCount, currentFileUploadedSize,
                uploadedSize, totalUploadSize, elapsedSeconds);
        return sessionTransferData;
    }

    public final boolean isSingleItemQueued() {
        return (1 == totalQueuedCount);
    }

    public final boolean isQueueEmpty() {
        return pendingItems.isEmpty();
    }

    public final boolean hasQueuedItems() {
        return !pendingItems.isEmpty();
    }

    /**
     * A copy of the items waiting in the queue, the current one first.
     */
    public final List<DescriptionItem> getQueuedItems() {
        return new ArrayList<DescriptionItem>(pendingItems);
    }

    public final void setCallbacks(AbstractUploadCallback<List<FileNode>> callbackTransfer, PauseableTransport$Callback callback, GuiCallback<Boolean> callbackGui) {
        this.transferCallback = callbackTransfer;
        this.callback = callback;
        guiCallback = callbackGui;
    }

    /**
     * Overall percent of bytes sent, computed in long before the cast, and 0 when nothing is
     * queued. Example: 300 finished plus 100 of the current file out of 800 total gives
     * 100*400/800 = 50.
     */
    public final synchronized int getUploadedSizeProgress() {
        log.debug(TAG, "getUploadedSizeProgress > mUploadedSize=%d, mUploadedCurrentFileSize=%d, "
                + "mUploadTotalSize=%d", uploadedSize, currentFileUploadedSize, totalUploadSize);
        return (int) (totalUploadSize != 0 ? (100 * (uploadedSize + currentFileUploadedSize) / totalUploadSize) : 0);
    }

    /**
     * Example: 250 of 1000 bytes gives 25; a zero expected size gives 0 instead of dividing by
     * zero.
     */
    public final synchronized int getCurrentFileProgress() {
        return (currentFileSize == 0) ? 0 : (int) (100 * currentFileUploadedSize / currentFileSize);
    }

    public final int getPendingItemCount() {
        return (pendingItems == null) ? 0 : pendingItems.size();
    }

    /**
     * Logs an error when the uploading flag equals the queue's emptiness, meaning it is uploading
     * with nothing queued or idle with items queued; the flag is returned either way.
     */
    public final synchronized boolean isUploading() {
        if (uploading.get() == pendingItems.isEmpty()) {
            log.error(TAG, "mIsUploading=%b, mPendingItemsQueue.isEmpty()=%b",
                    uploading.get(), pendingItems.isEmpty());
        }
        return uploading.get();
    }

    public final synchronized boolean isPausedForRoaming() {
        // Tests the same bit that onRoaming passes to pauseFor as 128.
        return ((pauseReasons & 0x80) == 128);
    }

    /**
     * Pictures are tagged by getIdPathFile together with their orientation; videos, songs and
     * documents use the local file path for both path fields. Returns null when the needed path is
     * null or the item is of another type.
     */
    private Object createThumbnailTag(DescriptionItem dItem) {
        if (dItem instanceof PictureDescriptionItem) {
            String idPathFile = dItem.getIdPathFile();
            if (idPathFile != null) {
                return new ThumbnailCacheManager.ThumbnailRequestTag(
                        ThumbnailCacheManager.MediaType.PICTURE,
                        dItem.getItemUid(),
                        dItem.getIdPathFile(),
                        dItem.getId(), true, ((PictureDescriptionItem) dItem).getOrientation(),
                        dItem.getLocalFilePath()
                );
            } else {
                log.debug(TAG, "idPathFile is null");
            }

        } else if (dItem instanceof MovieDescriptionItem) {
            String localFilePath = dItem.getLocalFilePath();
            if (localFilePath != null) {
                return new ThumbnailCacheManager.ThumbnailRequestTag(
                        ThumbnailCacheManager.MediaType.VIDEO,
                        dItem.getItemUid(),
                        dItem.getLocalFilePath(),
                        dItem.getLocalFilePath()
                );
            } else {
                log.debug(TAG, "localFilePath is null");
            }

        } else if (dItem instanceof SongDescriptionItem) {
            String localFilePath = dItem.getLocalFilePath();
            if (localFilePath != null) {
                return new ThumbnailCacheManager.ThumbnailRequestTag(
                        ThumbnailCacheManager.MediaType.SONG,
                        dItem.getItemUid(),
                        dItem.getLocalFilePath(),
                        dItem.getLocalFilePath()
                );
            } else {
                log.debug(TAG, "localFilePath is null");
            }

        } else if (dItem instanceof DocumentDescriptionItem) {
            String localFilePath = dItem.getLocalFilePath();
            if (localFilePath != null) {
                return new ThumbnailCacheManager.ThumbnailRequestTag(
                        ThumbnailCacheManager.MediaType.DOC,
                        dItem.getItemUid(),
                        dItem.getLocalFilePath(),
                        dItem.getLocalFilePath()
                );
            } else {
                log.debug(TAG, "localFilePath is null");
            }
        } else {
            log.debug(TAG, "not supported di: %s", dItem);
        }

        return null;
    }

    /**
     * Does nothing for a null status. With a chunk reference, the status and the chunk are written
     * in one batch call, and the chunk's index goes into the second position of that record.
     */
    void persistUploadStatus(RemoteFileManagerImpl$UploadStatus status, TransportCallback$ChunkRef chunkRef)
            throws IOException {
        if (status != null) {
            byte[] statusBytes = serializeObject(status);
            if (chunkRef == null) {
                queueProgressStorage.storeProgress(1, 2, 0, statusBytes);
            } else {
                byte[] chunkBytes = serializeObject(chunkRef);
                queueProgressStorage.storeProgressBatch(1, new int[]{2, 100}, new int[]{0, chunkRef.getIndex()},
                        new byte[][]{statusBytes, chunkBytes});
            }
        }
    }

    /**
     * Copies server-side metadata from the node into the local item, chosen by the fileType
     * string; other types, and a null node, leave the item unchanged.
     */
    void updateItemDetails(FileNode node, DescriptionItem item) {
        if (node != null) {
            if ("PICTURE".equals(item.getFileType())) {
                PictureDetailDescriptionItem detail = remoteDescriptionFactory.createPictureDetailItem(node);
                PictureDescriptionItem pictureItem = (PictureDescriptionItem) item;
                pictureItem.setResolution(detail.getResolution());
                pictureItem.setCreationDate(detail.getDate());
            } else if ("SONG".equals(item.getFileType())) {
                // The item is cast without a type check, so an item whose fileType is "SONG" must
                // be a SongDescriptionItem.
                SongDetailDescriptionItem detail = remoteDescriptionFactory.createSongDetailItem(node);
                ((SongDescriptionItem) item).setLenghtTime(detail.getDuration());
            } else if ("MOVIE".equals(item.getFileType())) {
                MovieDetailDescriptionItem detail = remoteDescriptionFactory.createMovieDetailItem(node);
                ((MovieDescriptionItem) item).setDuration(detail.getTitle());
            }
        }
    }

    /**
     * Pictures and videos get a clone request for their thumbnail; every non-picture type also
     * gets a value request saved under its type. The given itemUid fills in only when the tag
     * carries none, and nothing happens when no tag or path can be built.
     */
    void handleLocalIndexCache(DescriptionItem item, String itemUid) {
        ThumbnailCacheManager.ThumbnailRequestTag tag =
                (ThumbnailCacheManager.ThumbnailRequestTag) createThumbnailTag(item);
        if (tag != null && tag.path != null) {
            if (TextUtils.isEmpty(tag.itemUid)) {
                tag.itemUid = itemUid;
            }
            if (tag.mediaType == ThumbnailCacheManager.MediaType.PICTURE
                    || tag.mediaType == ThumbnailCacheManager.MediaType.VIDEO) {
                ThumbnailCacheManagerImpl.CloneLoadRequest request = new ThumbnailCacheManagerImpl.CloneLoadRequest(
                        tag.path, tag.itemUid, tag.filePath, thumbnailLoadListener);
                request.setTag(tag);
                thumbnailCacheManagerProvider.getThumbnailCacheManager().submitCloneRequest(request);
            }
            log.debug(TAG, "handleLocalIndexCache, itemUid: %s", tag.itemUid);
            if (tag.mediaType != ThumbnailCacheManager.MediaType.PICTURE) {
                ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType type =
                        ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.IMAGE;
                if (tag.mediaType == ThumbnailCacheManager.MediaType.VIDEO) {
                    type = ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.VIDEO;
                } else if (tag.mediaType == ThumbnailCacheManager.MediaType.SONG) {
                    type = ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.SONG;
                } else if (tag.mediaType == ThumbnailCacheManager.MediaType.DOC) {
                    type = ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.DOCS;
                }
                ThumbnailCacheManagerImpl.ValueLoadRequest request = new ThumbnailCacheManagerImpl.ValueLoadRequest(
                        tag.itemUid, type, ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.SAVE,
                        tag.filePath, thumbnailLoadListener);
                thumbnailCacheManagerProvider.getThumbnailCacheManager().submitValueRequest(request);
            }
        }
    }

    ThumbnailCacheManager.OnLoadResponseListener thumbnailLoadListener = new UploadQueue$1(this);

    /**
     * Does nothing but log when a task already exists. With isProgressSet, it reads the persisted
     * status through UploadQueue$3; if none is found, it falls back to a fresh upload, otherwise
     * it resumes from the stored byte count.
     */
    final void startProperUpload(boolean isProgressSet) {
        log.debug(TAG, "startProperUpload()");

        DescriptionItem dItem = pendingItems.peek();
        if (fileTask == null) {
            fileTask = new UploadFileTask(remoteFileManagerFactory, log, apiConfigManager, this, syncState);

            if (isProgressSet) {
                currentUploadStatus = null;
                UploadQueue$3 processor = new UploadQueue$3(this);
                queueProgressStorage.readProgress(1, -1, processor);

                currentUploadStatus = (RemoteFileManager.Status) processor.getResult();
                if (currentUploadStatus == null) {
                    isProgressSet = false;
                } else {
                    currentFileUploadedSize =
                            currentUploadStatus.getBytesTransferred();

                    // A restored mobile counter replaces the in-memory one only when it is larger,
                    // and the limit is then re-evaluated at once, which may pause the queue before
                    // any byte is sent.
                    if (((RemoteFileManagerImpl$UploadStatus) currentUploadStatus).getQueueMobileUploadCounter() > mobileUploadCounter) {
                        mobileUploadCounter = ((RemoteFileManagerImpl$UploadStatus) currentUploadStatus).getQueueMobileUploadCounter();
                        handleMobileUploadLimit(wifiStatusProvider.isWifiConnected());
                    }
                }
            }

            // A new status is made, and the head item persisted, only when no status was restored
            // and no bytes of the current file are counted yet. The persisted item is what
            // getFirstItemFromStorage returns after a restart.
            if (!isProgressSet && currentFileUploadedSize == 0) {
                currentUploadStatus = new RemoteFileManagerImpl$UploadStatus(apiConfigManager.getPreviewHeight(),
                        apiConfigManager.getPreviewWidth(), apiConfigManager.getThumbnailHeight());

                // Old records are deleted before the new item is written, so storage never holds a
                // stale status next to a new item.
                clearPersistedItem();

                if (pendingItems != null && dItem != null) {
                    try {
                        byte[] bytes = serializeObject((Serializable) dItem);
                        queueProgressStorage.storeProgress(1, 1, 0, bytes);
                        currentItem = dItem;
                    } catch (IOException e) {
                        e.printStackTrace();
                        log.error(TAG, "Could not persist item in progress");
                    }
                }
            }

            if (dItem != null) {
                currentFileSize = dItem.getFileSize();
                fileTask.setExpectedSize(currentFileSize);
                currentTranscodedPath = dItem.getTranscodedPath();
                // With any pause reason active, the task and its status are marked paused before
                // upload is called, so the transfer starts in the paused state.
                if (pauseReasons != 0) {
                    fileTask.pause();
                    ((RemoteFileManagerImpl$UploadStatus) currentUploadStatus).setPaused(true);
                }
                fileTask.upload(dItem.getTranscodedPath(), uploadCallback, currentUploadStatus,
                        dItem.getContentToken(), dItem.getChecksum());
            } else {
                currentFileSize = 0;
                fileTask.upload("", uploadCallback, null, null, null);
            }
        } else {
            log.error(TAG, "\tmFileTask != null");
        }
    }

    /**
     * Status handed to fileTask.upload for the head item; it is either restored from storage or
     * created fresh in startProperUpload.
     */
    RemoteFileManager.Status currentUploadStatus;

    /**
     * Path of the head item when its upload started; checkAfterCancelAll uses it to find the file
     * that was in flight.
     */
    private String currentTranscodedPath;

    final AbstractUploadCallback<List<FileNode>> uploadCallback;

    /**
     * Chooses between a remote space check and the local estimate. A restored upload skips the
     * check. The first call of a session always asks the server, and the file starts only when
     * permissionCallback answers. Later calls start the file when estimated free space is strictly
     * larger than its size, otherwise they ask the server again. Example: stored total 1000, used
     * 600, and a pending 100 from the first check; a 200-byte file gives used 700 and free 300 >
     * 200, so it starts and used becomes 900. A next 150-byte file sees free 100, which is not >
     * 150, so a new remote check is sent.
     */
    private void handleUsage(long pendingRequestSize, boolean isProgressSet) {
        if (isProgressSet) {
            uploading.set(true);
            syncListener.onSyncComplete();
            pendingUsageBytes = pendingRequestSize;
            onlineStorageAll = preferencesEndPoint.getLong("onlineStorageAll", -1L);
            onlineStorageUsed = preferencesEndPoint.getLong("onlineStorageUsed", -1L);
            onlineStorageUsed = onlineStorageUsed + pendingUsageBytes;

            usageCheckCount++;
            startProperUpload(true);
        } else if (usageCheckCount == 0) {
            log.debug(TAG, "handleUsage, first check!");
            remoteDataEndPoint.checkAvailableSpaceRemotely(pendingRequestSize, permissionCallback, true);
            usageCheckCount++;
            pendingUsageBytes = pendingRequestSize;
        } else {
            // The stored figures are reloaded only after a remote check (the second call, or after
            // a pending re-check) because only then do they reflect the server's latest answer.
            if (usageCheckCount == 1 || usageCheckPending) {
                onlineStorageAll = preferencesEndPoint.getLong("onlineStorageAll", -1L);
                onlineStorageUsed = preferencesEndPoint.getLong("onlineStorageUsed", -1L);
                onlineStorageUsed = onlineStorageUsed + pendingUsageBytes;
            }

            pendingUsageBytes = 0;
            usageCheckCount++;
            usageCheckPending = false;

            if (onlineStorageAll != -1
                    && onlineStorageUsed != -1
                    && (onlineStorageAll - onlineStorageUsed > pendingRequestSize)) {
                log.debug(
                        TAG,
                        "handleUsage, we still have enough space, {fr: %d, rq: %d}",
                        (onlineStorageAll - onlineStorageUsed),
                        pendingRequestSize);
                uploading.set(true);
                syncListener.onSyncComplete();
                existenceTask = null;
                currentFileUploadedSize = 0;
                onlineStorageUsed += pendingRequestSize;

                startProperUpload(false);
            } else {
                usageCheckPending = true;
                log.debug(TAG, "handleUsage, not enough space, do check now");
                remoteDataEndPoint.checkAvailableSpaceRemotely(pendingRequestSize, permissionCallback, true);
                pendingUsageBytes = pendingRequestSize;
            }
        }
    }

    /**
     * Runs only when not paused, unless a restored upload forces it. Head items whose file no
     * longer exists are dropped until an existing one is found. With the duplicate check enabled,
     * the upload continues asynchronously; otherwise it goes on to the space check.
     */
    private void startUpload(boolean isProgressSet) {
        if (isProgressSet || pauseReasons == 0) {
            log.debug(TAG, "> startUpload()");

            DescriptionItem dItem = pendingItems.peek();
            if (dItem != null) {
                do {
                    final String filePath = new Path(pendingItems
                            .peek().getTranscodedPath()).getPath();
                    File file = new File(filePath);

                    boolean isFileExists = file.exists();
                    if (isFileExists) {
                        // With duplicate checking on, the upload proceeds asynchronously:
                        // UploadQueue$ExistenceCallback decides later whether to continue. A restored upload
                        // skips the check because it was already done before the restart.
                        if (duplicateCheckEnabled && !isProgressSet) {
                            // The uploading flag is raised before the asynchronous check, so
                            // isUploading is already true while the check runs.
                            uploading.set(true);
                            syncListener.onSyncComplete();

                            log.debug(TAG, "check duplicate");
                            final FileDetailQueryParameters query =
                                    new FileDetailQueryParameters();
                            final List<Path> list = new ArrayList<Path>();
                            list.add(new Path(pendingItems.peek()
                                    .getTranscodedPath()));
                            query.setListOfBranches(list);

                            existenceTask = new FileExistenceTask(
                                    log, fileDownloadController, query, null, new UploadQueue$ExistenceCallback(this, dItem), false);

                            existenceTask.execute();
                            log.debug(TAG, "< startUpload()");
                            return;

                        } else {
                            handleUsage(dItem.getFileSize(), isProgressSet);
                            log.debug(TAG, "< startUpload()");
                            return;
                        }
                    } else {
                        log.error(TAG,
                                "checkIfFileReallyExists == false !! remove from upload queue");

                        pendingItems.poll();
                        dItem = pendingItems.peek();
                    }
                } while (dItem != null);

                // Every queued file was missing, so the session ends as a normal finish.
                onUploadFinished(false);
                log.debug(TAG, "< startUpload(): queue's emptied");
                return;
            }

            log.debug(TAG, "< startUpload()");
        } else {
            log.debug(TAG, "startUpload(): paused");
        }
    }

    /**
     * Only the head item goes through the full finish path; any other item is just removed from
     * the queue.
     */
    public final void finishItem(DescriptionItem item) {
        log.debug(TAG, "finishItem(0x%h)", item);
        if (isCurrentItem(item)) {
            finishCurrentItem();
        } else {
            if (item.isBackedUp()) {
                backedUpCount--;
            }
            pendingItems.remove(item);
        }
    }

    /**
     * The persisted item is cleared first, so a restart never resumes a file that has already
     * ended. The head's full size is added to uploadedSize, and the task's time and size are added
     * to the session totals before the task is dropped. Each next file goes through the duplicate
     * and space checks again.
     */
    public final void finishCurrentItem() {
        log.debug(TAG, "> finishCurrentItem(), queueSize=%d", getPendingItemCount());

        clearPersistedItem();

        if (!pendingItems.isEmpty()) {
            final DescriptionItem dItem = pendingItems.poll();
            if (dItem.isBackedUp()) {
                backedUpCount--;
            }
            log.debug(TAG, "item size=%d", dItem.getFileSize());
            uploadedSize += dItem.getFileSize();
            completedCount++;
            currentFileUploadedSize = 0;
        }

        if (!pendingItems.isEmpty()) {
            if (fileTask != null) {
                sessionTransferData.addRealTransferTime(fileTask.getElapsedSeconds());
                sessionTransferData.addIdleTime(fileTask.getPausedSeconds());
                sessionTransferData.addRealUploadedSize(fileTask.getExpectedSize());
            }
            // Must be nulled before startUpload, because startProperUpload will not replace an
            // existing task.
            fileTask = null;

            startUpload(false);
        } else {
            onUploadFinished(false);
        }
        log.debug(TAG, "< finishCurrentItem(), queue size=%d", getPendingItemCount());
    }

    /**
     * Ends a session: it resets the storage estimate and the upload flags, releases the wake lock,
     * and removes only this queue's own service id, so the service keeps running while other users
     * remain. A cancel-all marks the initial sync done, while a normal end marks the backup
     * finished. The vault cache dirty flag and the upload timestamp are set only when something
     * was queued.
     */
    private void onUploadFinished(boolean isCanceledAll) {
        log.debug(TAG, "onUploadFinished()");

        usageCheckCount = 0;
        onlineStorageAll = 0;
        onlineStorageUsed = 0;
        usageCheckPending = false;
        pendingUsageBytes = 0;
        uploading.set(false);
        sessionTransferData.stop();
        clearPersistedItem();
        releaseWakeLock();
        stopWrapperService(UploadQueue.class.getName());

        if (!isCanceledAll) { // normal end of upload process

            syncUtils.markBackupFinished();
        } else { // canceled upload process

            syncUtils.markInitialSyncDone();
        }

        if (transferCallback != null) {
            if (totalQueuedCount == 1) {
                transferCallback.onFinished();
            } else {
                transferCallback.onFinished();
            }
        }

        if (preferencesEndPoint != null) {
            preferencesEndPoint.putBoolean("is_upload_in_progress_key", false);
            log.debug(TAG, "tuturek onUploadFinished false");
        }

        if (totalQueuedCount > 0) {
            if (apiConfigManager.isVaultCacheEnabled()) {
                vaultSyncManager.markLocalDbDirty();
            }
            preferencesEndPoint.putLong("data_change_type_upload_timestamp",
                    System.currentTimeMillis());
        }

        forgetServices();

        existenceTask = null;
        if (fileTask != null) {
            sessionTransferData.addRealTransferTime(fileTask.getElapsedSeconds());
            sessionTransferData.addIdleTime(fileTask.getPausedSeconds());
            sessionTransferData.addRealUploadedSize(fileTask.getExpectedSize());
        }
        fileTask = null;
        stoppedByUser = false;
        overrideFlags = 0;

        resetMobileUploadCounter();
        serviceUnavailableHandler.cancelRetryAlarm(context);

        thumbnailCacheManagerProvider.getThumbnailCacheManager().clearSwaps();
        // The storage meter is refreshed only when a user id is known.
        if (!TextUtils.isEmpty(authenticationManager.getUserUid())) {
            storageMeterTaskFactory.createStorageMeterTask(null).execute();
        }
        // Cleared last, because checkAfterCancelAll iterates this list before it calls this
        // method.
        descriptionItems.clear();
    }

    /**
     * Ignored while logged out.
     */
    public final void putItem(DescriptionItem item) {
        if (!apiConfigManager.isLoggedOut()) {
            queuePutItem(item, false);
        }
    }

    private void queuePutItem(DescriptionItem item, boolean forceAdd) {
        if (!apiConfigManager.isLoggedOut()) {
            log.debug(TAG, "putItem()");
            performAction(new UploadQueue$ActionPutItem(this, item, forceAdd));
        }
    }

    /**
     * Reaches doPutItem with forceAdd true, which skips the network check and, as the first item,
     * starts with the persisted progress restored even when paused.
     */
    public final void putItemInProgress(DescriptionItem item) {
        if (!apiConfigManager.isLoggedOut()) {
            log.debug(TAG, "putItem()");
            performAction(new UploadQueue$ActionPutItemInProgress(this,item));
        }
    }

    /**
     * Duplicates are rejected, and a backup item is refused when the current network type's bit is
     * set in neither allowed mask. Example: network type 1 gives bit 0x2, which passes when either
     * mask includes 0x2. The first non-retry item put into an empty queue starts a new session and
     * resets all its counters.
     */
    private void doPutItem(DescriptionItem item, boolean retryFile, boolean forceAdd) {
        log.debug(TAG, "> doPutItem(retryFile=%b, queueSize=%d", retryFile, getPendingItemCount());

        if (pendingItems.contains(item)) {
            log.error(TAG, "< doPutItem(): File already in pending queue, won't be added !!!");
        } else if (item.isBackedUp() && !forceAdd
                && (((1 << connectivityState.getNetworkType()) & (allowedNetworks | callbackNetworks))
                == 0)) {
            log.error(TAG, "< doPutItem(): tNetwork not allowed for this backup item");
        } else {
            if (pendingItems.isEmpty() && !retryFile) {
                log.debug(TAG, "startNewQueue()");

                listenServices();
                descriptionItems.clear();
                totalQueuedCount = 0;
                completedCount = 0;
                totalUploadSize = 0;
                uploadedSize = 0;
                duplicateCheckEnabled = true;
                cancelAllPressed = false;
                currentTranscodedPath = null;
                existenceTask = null;
                retryCount = 0;
                backedUpCount = 0;
                usageCheckCount = 0;
                onlineStorageAll = 0;
                onlineStorageUsed = 0;
                usageCheckPending = false;
                pendingUsageBytes = 0;

                stoppedByUser = false;
                overrideFlags = 0;

                sessionTransferData.reset();

                resetMobileUploadCounter();
                serviceUnavailableHandler.cancelRetryAlarm(context);
            }

            item.setPending();
            if (!descriptionItems.contains(item)) {
                descriptionItems.add(item);
            }

            try {
                pendingItems.put(item);
                if (item.isBackedUp()) {
                    backedUpCount++;
                }
            } catch (InterruptedException e) {
                log.error(TAG, e.toString());
            }

            // A retried item was already counted as completed when it finished or was cancelled,
            // so that count is undone instead of adding it to the totals a second time.
            if (!retryFile) {
                totalQueuedCount++;
                totalUploadSize += item.getFileSize();
            } else {
                completedCount--;
                uploadedSize -= item.getFileSize();
            }

            // Only the item that makes the queue non-empty starts an upload; later items wait for
            // finishCurrentItem. forceAdd is passed on as isProgressSet, so an in-progress item
            // resumes from storage.
            if (getPendingItemCount() == 1) {
                startUpload(forceAdd);
            }

            log.debug(TAG, "< doPutItem(), queueSize=%d", getPendingItemCount());
        }
    }

    public final void cancelItem(DescriptionItem item) {
        log.debug(TAG, "cancelItem()");
        performAction(new UploadQueue$ActionCancelItem(this, item));
    }

    /**
     * Items not in this session's list are ignored. The running item stops its check and transfer
     * and is finished through finishCurrentItem, which counts it and moves on to the next file. A
     * waiting item is removed and counted as done, so uploadedSize can still reach totalUploadSize
     * and the percent can reach 100.
     */
    private void doCancelItem(DescriptionItem item) {
        log.debug(TAG, "> doCancelItem(), queueSize=%d", getPendingItemCount());

        if (!descriptionItems.isEmpty()) {
            if (descriptionItems.contains(item)) {
                if (item.isBackedUp()) {
                    backedUpCount--;
                }
                item.setFailed();

                if (isCurrentItem(item)) {
                    log.debug(TAG, "\titem is being uploaded, cancel upload of single file");
                    if (existenceTask != null) {
                        existenceTask.cancel(true);
                    }

                    // Fewer than 2 pending means the cancelled item is the last one, so the wake
                    // lock and the service are released here, unless the user had stopped the
                    // upload.
                    if (pendingItems.size() < 2 && !stoppedByUser) {
                        releaseWakeLock();
                        stopWrapperService(UploadQueue.class.getName());
                    }

                    uploadCallback.cancel();
                    // Clears the 0x2 and 0x8 pause bits before finishCurrentItem, so startUpload
                    // for the next file is not blocked by them.
                    pauseReasons &= ~0xa;
                    finishCurrentItem();
                } else {
                    uploadedSize += item.getFileSize(); // cancel increases uploaded size
                    pendingItems.remove(item);
                    completedCount++;
                }

                if (pendingItems.isEmpty()) {
                    if (transferCallback != null) {
                        transferCallback.onCancelAll(true);
                    }
                } else {
                    if (transferCallback != null) {
                        transferCallback.onItemsChanged();
                    }
                }
            }

            log.debug(TAG, "< doCancelItem(), queueSize=%d", getPendingItemCount());
        }
    }

    public final void cancelAllItems() {
        log.debug(TAG, "cancelAll()");
        performAction(new UploadQueue$ActionCancelAll(this));
    }

    /**
     * Stops any check and transfer, marks every pending item failed and empties the queue. The
     * counters are set to show the whole session as sent; for example, 5 queued leaves
     * completedCount at 4. pauseReasons is cleared so that the next startUpload, which requires no
     * pause reasons, is not blocked.
     */
    final void doCancelAll(boolean isCallbackCalled) {
        log.debug(TAG, "> doCancelAll(%b)", isCallbackCalled);

        if (existenceTask != null) {
            existenceTask.cancel(true);
        }
        cancelledByUser = true;
        if (!stoppedByUser) {
            releaseWakeLock();
            stopWrapperService(UploadQueue.class.getName());
        }

        uploadCallback.cancel();
        syncUtils.mClientAnalytics.cancelBackup();

        log.debug(TAG, "before remove queueSize=%d", getPendingItemCount());

        while (getPendingItemCount() > 0) {
            DescriptionItem item = pendingItems.poll();
            item.setFailed();
        }

        backedUpCount = 0;
        currentFileUploadedSize = 0;
        uploadedSize = totalUploadSize;
        completedCount = totalQueuedCount - 1;
        pauseReasons = 0;

        if (transferCallback != null) {
            transferCallback.onCancelAll(isCallbackCalled);
        }

        log.debug(TAG, "after remove queueSize=%d", getPendingItemCount());

        onUploadFinished(true);

        log.debug(TAG, "< doCancelAll()");
    }

    /**
     * Returns true only if this call moved the queue from running to paused. If the action was
     * only queued because stateLock was busy, pauseReasons may not have changed yet, and the
     * result is false. The wake lock is released either way.
     */
    @Override
    public final boolean pauseFor(int reason) {
        boolean wasRunning = pauseReasons == 0;
        log.debug(TAG, "pause()");
        performAction(new UploadQueue$ActionPauseResume(this, reason, 0));
        releaseWakeLock();
        return (wasRunning && pauseReasons != 0);
    }

    /**
     * Like pauseFor, but on a real transition to running with an active upload it takes the wake
     * lock again and restarts the service in non-foreground mode.
     */
    @Override
    public final boolean resumeFor(int reason) {
        boolean wasPaused = pauseReasons != 0;
        log.debug(TAG, "resume()");
        performAction(new UploadQueue$ActionPauseResume(this, 0, reason));
        boolean isResumeForced =  wasPaused && pauseReasons == 0;
        if (isResumeForced && isUploading()) {
            acquireWakeLock();
            startWrapperService(UploadQueue.class.getName(), false);
        }
        return isResumeForced;
    }

    public final void cancelAll() {
        cancelAllItems();
    }

    public final DescriptionItem getCurrentItem() {
        return pendingItems.peek();
    }

    /**
     * Compares with equals, so an equal but distinct object also counts as the current item.
     */
    private boolean isCurrentItem(DescriptionItem item) {
        DescriptionItem current = pendingItems.peek();
        return current != null && item.equals(current);
    }

    /**
     * True when the head item's path contains the external storage path; it does not probe the
     * device.
     */
    public final boolean isExternalStorageRemoved() {
        log.debug(TAG, "checkDescIfExternalStorageRemoved()");
        return (!pendingItems.isEmpty() && pendingItems.peek()
                .getTranscodedPath()
                .contains(storage.getExternalStoragePath(TAG, HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS)));
    }

    /**
     * Queues a cancel for every pending item under the external storage path. It iterates a copy
     * because those cancels remove items from pendingItems. isSDConnected is only logged.
     */
    public final void onExternalStorageChange(boolean isRemoved) {
        log.debug(TAG,
                "onExternalStorageChange(), isRemoved: %b, mCallbackTransfer==null?: %b",
                isRemoved, (transferCallback == null));
        externalStorageRemoved = isRemoved;

        if (isRemoved && !pendingItems.isEmpty()) {
            String extStoragePath = storage.getExternalStoragePath(TAG, HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS);
            boolean isSDConnected = dataStorage.isSdcardConnected(TAG, HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS);
            log.debug(TAG, "extStoragePath: %s, isSDConnected: %b", extStoragePath, isSDConnected);

            LinkedBlockingQueue<DescriptionItem> copy = new LinkedBlockingQueue<DescriptionItem>(
                    pendingItems);
            for (DescriptionItem item : copy) {
                log.debug(TAG, "for loop filename: %s", item.getTranscodedPath());
                if (null != extStoragePath
                        && item.getTranscodedPath().contains(extStoragePath)) {
                    performAction(new UploadQueue$ActionCancelItem(this, item));
                }
            }
        }
    }

    /**
     * Returns the live synchronized list, not a copy; a caller that iterates it must synchronize
     * on the list, as Collections.synchronizedList requires.
     */
    public final List<DescriptionItem> getDescriptionItems() {
        return descriptionItems;
    }

    public final void setCancelAllPressed(boolean isCancelAllHit) {
        cancelAllPressed = true;
    }

    /**
     * When a cancel-all was flagged, it marks uploaded the session item whose path matches the one
     * in flight, ignoring case, and ends the session as cancelled. The flag is cleared in every
     * case.
     */
    public final void checkAfterCancelAll() {
        log.verbose(TAG, "checkAfterCancelAllButtonAndFileTaskComplete()");
        if (cancelAllPressed) {
            log.verbose(TAG, "wasCancelAllButtonHit == true");
            for (DescriptionItem descriptionItem : descriptionItems) {
                if (descriptionItem.getTranscodedPath().equalsIgnoreCase(
                                    currentTranscodedPath)) {
                    log.verbose(TAG, "found element=%s", currentTranscodedPath);
                    descriptionItem.setUploaded();
                }
            }
            onUploadFinished(true);
        }
        cancelAllPressed = false;
    }

    /**
     * Returns false while idle, even if backup items are still queued.
     */
    public final boolean hasPendingBackupItems() {
        boolean ret = false;

        if (isUploading()) {
            for (DescriptionItem it : pendingItems) {
                if (it.isBackedUp()) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Cancels only backups when Wi-Fi is not being disabled and some pending items are not
     * backups. Example: 3 pending with 2 backups cancels the 2 backups; 2 pending that are both
     * backups cancels everything. Either way the initial sync is marked done.
     */
    public final void cancelBackupItems(boolean isWifiDisabled) {
        log.debug(TAG, "cancelBackupItems()");
        if (!isWifiDisabled && (backedUpCount != pendingItems.size())) {
            log.debug(TAG, "cancelBackup()");
            performAction(new UploadQueue$ActionCancelBackup(this));
        } else {
            cancelAllItems();
        }
        syncUtils.markInitialSyncDone();
    }

    @Override
    public final boolean shouldCheckNetworks() {
        return isUploading();
    }

    /**
     * Looks at the whole session list, including items that have already finished.
     */
    public final boolean hasNonBackedUpItems() {
        for (DescriptionItem descriptionItem : descriptionItems) {
            if (!descriptionItem.isBackedUp()) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasBackedUpItems() {
        for (DescriptionItem descriptionItem : descriptionItems) {
            if (descriptionItem.isBackedUp()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pauses for roaming unless Wi-Fi is connected or the roaming override bit 0x80 is set;
     * otherwise it lifts that pause.
     */
    @Override
    public final synchronized void onRoaming() {
        log.debug(TAG, "onRoamingStart[0x%h]", this);

        final int oldOverriddenFlag = overrideFlags;

        if (!wifiStatusProvider.isWifiConnected() && (overrideFlags & 0x80) == 0) {
            pauseFor(128);
        } else {
            resumeFor(128);
        }
    }

    /**
     * Dropping the override means a later roaming event pauses the queue again.
     */
    @Override
    public final synchronized void onNotRoaming() {
        log.debug(TAG, "onRoamingStop[0x%h]", this);

        overrideFlags &= ~0x80;
        resumeFor(128);
    }


    /**
     * Pauses for low battery unless override bit 0x100 is set, in which case it lifts that pause.
     */
    @Override
    public final synchronized void onBatteryLow() {
        log.debug(TAG, "onBatteryLow[0x%h]", this);
        boolean ok = !((overrideFlags & 0x100) != 0);

        if (ok) {
            pauseFor(256);
        } else {
            resumeFor(256);
        }
    }

    @Override
    public final synchronized void onBatteryOk() {
        log.debug(TAG, "onBatteryOk[0x%h]", this);
        overrideFlags &= ~0x100;
        resumeFor(256);
    }

    @Override
    public final void onCallStarted() {
    }

    public final void markUploadStopped(boolean isStopped) {
        stoppedByUser = true;
    }

    public final boolean isUploadStopped() {
        return stoppedByUser;
    }

    /**
     * Adds the override bits, then re-runs each affected handler so the override takes effect now.
     * Example: 0x200 makes handleMobileUploadLimit see isOverriden as true, so it calls
     * resumeFor(512). 0x400 also cancels the service retry alarm.
     */
    public final synchronized void verifyNetworkPermission(int overrideFlag) {
        overrideFlags |= overrideFlag;
        if ((overrideFlags & 0x80) != 0) {
            onRoaming();
        }
        if ((overrideFlags & 0x100) != 0) {
            onBatteryLow();
        }
        if ((overrideFlags & 0x200) != 0) {
            handleMobileUploadLimit(wifiStatusProvider.isWifiConnected());
        }
        if ((overrideFlags & 0x400) != 0) {
            serviceUnavailableHandler.cancelRetryAlarm(context);
            resumeFor(1024);
        }
        if ((overrideFlags & 0x800) != 0) {
            resumeFor(2048);
        }
    }

    private synchronized void resetMobileUploadCounter() {
        mobileUploadCounter = 0;
    }

    /**
     * Counts only bytes sent without Wi-Fi while enabled and uploading. Example: a configured
     * limit of 10240 KB is 10,485,760 bytes; once the chunk sizes add up to that, the limit
     * handler runs with Wi-Fi off and pauses the queue unless it is overridden.
     */
    public final synchronized void addMobileUploadBytes(int counter) {
        if (uploadQueueState.isEnabled() && isUploading()) {
            boolean isWifiConnected = wifiStatusProvider.isWifiConnected();
            if (!isWifiConnected) {
                mobileUploadCounter += counter;
                log.debug(TAG,
                        "MobileUpload: partSizeBytes=%d, mMobileUploadCounter=%d, mobile upload limit=%d",
                        counter, mobileUploadCounter, getMobileUploadLimit());

                if (mobileUploadCounter >= getMobileUploadLimit()) {
                    log.debug(TAG, "MobileUpload: Limit Reached!");
                    handleMobileUploadLimit(isWifiConnected);
                }
            }
        }
    }

    /**
     * Pauses only when the limit is not overridden, Wi-Fi is off and the counter has reached the
     * limit. Every other case resumes, so reconnecting to Wi-Fi lifts the 512 pause. Does nothing
     * while the queue state is disabled.
     */
    private synchronized void handleMobileUploadLimit(boolean isWifiConnected) {
        if (uploadQueueState.isEnabled()) {
            log.debug(TAG, "handleMobileUploadLimit[0x%h]", this);

            boolean isOverriden = ((overrideFlags & 0x200) != 0);
            boolean isMobileUploadLimitExceeded = (mobileUploadCounter >= getMobileUploadLimit());
            boolean shouldPause = !isOverriden && !isWifiConnected && isMobileUploadLimitExceeded;

            log.debug(TAG,
                    "MobileUpload: overridden=%b, exceedsLimit=%b, wifiConnected=%b, pause=%b",
                    isOverriden, isMobileUploadLimitExceeded, isWifiConnected, shouldPause);

            if (shouldPause) {
                log.debug(TAG, "MobileUpload: Pausing with MOBILE_UPLOAD_LIMIT");
                pauseFor(512);
            } else {
                log.debug(TAG, "MobileUpload: Resuming with MOBILE_UPLOAD_LIMIT");
                resumeFor(512);
            }
        }
    }

    private long getMobileUploadLimit() {
        // Converts the configured kilobytes to bytes; the 1024L operand makes the product a long.
        return apiConfigManager.getConfirmAfterMobileUploadSizeKb() * 1024L;
    }

    @Override
    protected final void applyNetworkState(boolean wifiConnected) {
        super.applyNetworkState(wifiConnected);
        // Re-checks the mobile limit after each network change, so a pause caused by the limit
        // ends when Wi-Fi connects.
        handleMobileUploadLimit(wifiConnected);
    }

    public final void setMobileOverridden(boolean value) {
        // Stores the flag under the name skipDuplicateCheck; onSyncSettingsChanged reads it when
        // the Wi-Fi setting changes.
        skipDuplicateCheck = value;
    }

    /**
     * Reacts only to "is.wifi.on" and stops at the first match; the return value tells whether
     * that message was present. Turning the setting off also lifts a pause held on bit 0x800.
     */
    @Override
    public final boolean onSyncSettingsChanged(List<String> messages) {
        boolean handled = false;
        if (messages != null && messages.size() > 0) {
            for (String msg : messages) {
                if ("is.wifi.on".equals(msg)) {
                    boolean enabled = syncConfigPrefHelper.isSettingEnabled(msg);
                    if (enabled && !skipDuplicateCheck) {
                        setAllowedNetworks(2, 0);
                    } else {
                        setAllowedNetworks(-1, 0);
                    }

                    if (!enabled && (pauseReasons & 0x800)
                            == 2048) {
                        resumeFor(2048);
                    }
                    handled = true;
                    break;
                }
            }
        }
        return handled;
    }

    public final boolean isWaitingForRestart() {
        return restartPending;
    }

    public final void setWaitingForRestart(boolean restartPending) {
        this.restartPending = restartPending;
    }

    /**
     * Uses Java serialization, so the whole object graph must be Serializable. A write failure is
     * printed and then reported as a new IOException after both streams are closed.
     */
    private static byte[] serializeObject(Serializable objectToSerialize) throws IOException {
        byte[] baos = null;
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(byteOut);
            out.writeObject(objectToSerialize);
            baos = byteOut.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(byteOut);
        }
        if (baos == null) {
            throw new IOException("Could not convert object to byte[]");
        }
        return baos;
    }

    /**
     * Removes the stored progress under key 1 and the cached item, so getFirstItemFromStorage
     * reads storage again.
     */
    private void clearPersistedItem() {
        queueProgressStorage.deleteProgress(1, -1, -1);
        currentItem = null;
    }

    /**
     * Allowed only while idle, since it reads the stored item through UploadQueue$4. The result is
     * cached in currentItem until clearPersistedItem runs.
     */
    public final DescriptionItem getFirstItemFromStorage() {
        if (isUploading()) {
            throw new IllegalStateException("The upload queue is already uploading");
        }

        if (currentItem == null) {
            UploadQueue$4 processor = new UploadQueue$4(this);
            queueProgressStorage.readProgress(1, -1, processor);

            currentItem = (DescriptionItem) processor.getResult();
        }

        return currentItem;
    }

    /**
     * Read and class-lookup failures are printed and turned into an IOException; a stored null is
     * treated as a failure too.
     */
    private static Object deserializeObject (byte[] bytes) throws IOException {
        ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes);
        Object deserialized = null;
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(byteIn);
            deserialized = in.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(byteIn);
        }
        if (deserialized == null) {
            throw new IOException("Could not convert byte[] to object");
        }
        return deserialized;
    }

    /**
     * Receives the answers of the remote space checks started in handleUsage.
     */
    UploadQueue$PermissionCallback permissionCallback = new UploadQueue$PermissionCallback(this, (byte) 0);

    // Accessors for the queue's inner classes (UploadQueue$2, $3, $4, ExistenceCallback,
    // PermissionCallback).

    static FileExistenceTask access$4200(UploadQueue queue, FileExistenceTask task) {
        return queue.existenceTask = task;
    }

    static UploadFileTask access$4400(UploadQueue queue, UploadFileTask task) {
        return queue.fileTask = task;
    }

    static void access$4500(UploadQueue queue, DescriptionItem item) {
        // Uses the item's content token as the uid to fall back on.
        queue.handleLocalIndexCache(item, item.getContentToken());
    }

    static Object access$4600(UploadQueue queue, byte[] bytes) throws IOException {
        return deserializeObject(bytes);
    }

    static void access$4700(UploadQueue queue, RemoteFileManagerImpl$UploadStatus status,
            TransportCallback$ChunkRef chunkRef) throws IOException {
        queue.persistUploadStatus(status, chunkRef);
    }

    static void access$4800(UploadQueue queue, FileNode node, DescriptionItem item) {
        queue.updateItemDetails(node, item);
    }

    static void access$4900(UploadQueue queue, DescriptionItem item, String itemUid) {
        queue.handleLocalIndexCache(item, itemUid);
    }

    static boolean access$5000(UploadQueue queue, boolean cancelAllPressed) {
        return queue.cancelAllPressed = cancelAllPressed;
    }

    static void access$5200(UploadQueue queue, long fileSize) {
        // Continues a file through the space check, never as a restored upload.
        queue.handleUsage(fileSize, false);
    }

    static boolean access$5300(UploadQueue queue, boolean restartPending) {
        return queue.restartPending = restartPending;
    }

    static long access$5400(UploadQueue queue, long uploadedSize) {
        // Progress updates write the current file's byte count through this method.
        return queue.currentFileUploadedSize = uploadedSize;
    }

    static void access$6000(UploadQueue queue) {
        // Starts the transfer directly, skipping the space check in handleUsage.
        queue.startProperUpload(false);
    }
}
