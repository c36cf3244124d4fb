/*
 * Keeps per-type counts of local pictures, videos and audio that still wait for upload, and
 * watches the device so that those counts follow later inserts, deletes and uploads. The
 * constructor starts a dedicated looper thread and posts START_WATCHING_FOLDERS to it. On that
 * thread the media store is scanned, the pending db and the static folder list are refilled,
 * exclusion rules are applied (RUN_EXCLUDE_PATHS), and file and content observers are registered
 * before initialScanDone is set. Later, the observer callbacks, upload results and delayed
 * zero-size inserts adjust the atomic counters under that flag, then pass count and item events to
 * weakly held OnLocalMediaListener instances through notifyAllListeners. A rescan is
 * STOP_WATCHING_FOLDERS chained to START through msg.arg1, and destroy chains STOP to
 * KILL_LOOPER_THREAD.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager.ApiConfigManagerChangeListener;
import com.bridato.syncdrive.android.model.configuration.ConfigChangedType;
import com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.ContentType;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto.QueryDensity;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.transport.UploadQueue$OnMediaUploadListener;
import com.bridato.syncdrive.android.model.util.FilePathHashtableHandler;
import com.bridato.syncdrive.android.model.util.HashtableWrapper;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.TypeRecognizationUtils;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper.SyncConfigurationListener;
import com.bridato.syncdrive.android.model.util.sync.ZeroClickUploadService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Singleton that implements five listener interfaces and acts as the callback target for all of
 * them. Most of its working state is static so that the static nested handler and the observers
 * can reach it. That state is written when the instance is constructed.
 */
@Singleton
public class LocalMediaScanner implements ApiConfigManagerChangeListener,
        MediaFileObserver.OnMediaChangedListener,
        MediaTableObserver.OnMediaInsertListener, UploadQueue$OnMediaUploadListener,
        SyncConfigurationListener {
    /**
     * Assigned near the end of the constructor, before message 1 is sent. The handler passes it to
     * the observers and uses it as the monitor for initialScanDone, so waitForInitialScan and
     * startWatchingFolders require it to be non-null.
     */
    static LocalMediaScanner instance;

    final Context context;

    /**
     * Package-private so that MediaStoreScanner can make sure the configuration is loaded before
     * it queries.
     */
    final ApiConfigManager apiConfigManager;
    private final SyncConfigurationPrefHelper syncConfigPrefHelper;
    /**
     * The pending db: each scan clears it and refills it by type id (1 picture, 2 movie, 3 audio).
     * Inserts add to it, and deletes and exclusion filtering remove from it.
     */
    final FilePathHashtableHandler filePathHashtableHandler;
    final LocalDescriptionHelper localDescriptionHelper;
    final Log log;
    private final Storage storage;

    /**
     * Runs the full media-store scan and holds the per-type counters that getPendingCounts and the
     * count events report. The counters are atomic because the looper thread writes them while
     * observer and upload callbacks change them and other threads read them.
     */
    static class MediaStoreScanner {
        final LocalMediaScanner scanner;
        /**
         * Becomes true once the exclusion rules are loaded, either in the START case or in
         * onConfigChanged. While it is true, START goes straight to watching. scheduleRescan
         * resets it so that the rules are loaded again.
         */
        boolean excludePrepared;
        /**
         * For each type: Total counts the items kept by the scan, Pending counts those returned by
         * compareWithHashtable plus later inserts, and PendingBytes sums the file sizes of the
         * pending items.
         */
        AtomicInteger pictureTotal;
        AtomicInteger picturePending;
        AtomicLong picturePendingBytes;
        AtomicInteger movieTotal;
        AtomicInteger moviePending;
        AtomicLong moviePendingBytes;
        AtomicInteger audioTotal;
        AtomicInteger audioPending;
        AtomicLong audioPendingBytes;
        final ExcludePathsHelper excludePathsHelper;
        final HashtableWrapper hashtableWrapper;

        // target image, movie, audio item lists
        List<DescriptionItem> pictureItems;
        /**
         * These lists live only from scanMediaStore until RUN_EXCLUDE_PATHS, which checks each
         * entry against the loaded rules and then clears the list.
         */
        List<DescriptionItem> movieItems;
        List<DescriptionItem> audioItems;

        public MediaStoreScanner(LocalMediaScanner localMediaScanner,
                ExcludePathsHelper excludePathsHelper1,
                HashtableWrapper hashtableWrapper1) {
            scanner = localMediaScanner;
            excludePrepared = false;
            pictureTotal = new AtomicInteger(0);
            picturePending = new AtomicInteger(0);
            picturePendingBytes = new AtomicLong(0);
            movieTotal = new AtomicInteger(0);
            moviePending = new AtomicInteger(0);
            moviePendingBytes = new AtomicLong(0);
            audioTotal = new AtomicInteger(0);
            audioPending = new AtomicInteger(0);
            audioPendingBytes = new AtomicLong(0);

            excludePathsHelper = excludePathsHelper1;
            hashtableWrapper = hashtableWrapper1;
        }

        /**
         * Scans the three types in order: picture, movie, then audio. For each type it sets the
         * total to the number of items queryMediaItems kept and keeps the pending list from
         * compareWithHashtable. It then recomputes the pending count and the byte sum and adds the
         * pending list to the pending db under the type id. When compareWithHashtable returns
         * null, only the total and the zeroed byte sum change for that type.
         */
        public final void scanMediaStore() {
            // Makes sure the API configuration is loaded before any query. Its return value is not
            // checked here.
            scanner.apiConfigManager.loadConfigIfNeeded();
            // fill image list
            List<DescriptionItem> descriptionItems = new ArrayList<DescriptionItem>();
            // One slim query object serves all three types; only the type-of-item string changes
            // between the queries.
            ListQueryDto queryDto = new ListQueryDto();
            queryDto.setQueryDensity(QueryDensity.SLIM_QUERY);
            queryDto.setTypeOfItem("PICTURE");
            queryMediaItems(descriptionItems, queryDto, ExcludePathsHelper.ContentType.PICTURES);
            // Example: 120 picture rows, 15 on excluded paths and 5 with a file name already seen
            // give a total of 100.
            pictureTotal.set(descriptionItems.size());
            pictureItems = hashtableWrapper.compareWithHashtable(descriptionItems);
            // Reset before summing, so a rescan does not add the new sizes on top of those from
            // the previous scan.
            picturePendingBytes.set(0);
            if (pictureItems != null) {
                picturePending.set(pictureItems.size());
                for (DescriptionItem item : pictureItems) {
                    picturePendingBytes.addAndGet(item.getFileSize());
                }
                // add image item list to db
                scanner.filePathHashtableHandler.addAllItemsHash(pictureItems, 1);
            }
            // The working list is emptied and reused for the next type. pictureItems keeps the
            // result returned by compareWithHashtable.
            descriptionItems.clear();
            queryDto.setTypeOfItem("MOVIE");
            queryMediaItems(descriptionItems, queryDto, ExcludePathsHelper.ContentType.VIDEOS);
            movieTotal.set(descriptionItems.size());
            movieItems = hashtableWrapper.compareWithHashtable(descriptionItems);
            moviePendingBytes.set(0);
            if (movieItems != null) {
                moviePending.set(movieItems.size());
                for (DescriptionItem item : movieItems) {
                    moviePendingBytes.addAndGet(item.getFileSize());
                }
                // Movies go into the pending db under type id 2. onMediaDeleted and
                // onMediaUploaded read the same id back through getItemHashCount(2).
                scanner.filePathHashtableHandler.addAllItemsHash(movieItems, 2);
            }
            descriptionItems.clear();
            queryDto.setTypeOfItem("SONG");
            queryMediaItems(descriptionItems, queryDto, ExcludePathsHelper.ContentType.MUSIC);
            audioTotal.set(descriptionItems.size());
            audioItems = hashtableWrapper.compareWithHashtable(descriptionItems);
            audioPendingBytes.set(0);
            if (audioItems != null) {
                audioPending.set(audioItems.size());
                for (DescriptionItem item : audioItems) {
                    audioPendingBytes.addAndGet(item.getFileSize());
                }
                // Audio uses type id 3, which matches insertItemHash(item, 3) and
                // getItemHashCount(3) elsewhere in this class.
                scanner.filePathHashtableHandler.addAllItemsHash(audioItems, 3);
            }
            descriptionItems.clear();
            scanner.log.debug(
                     "LocalMediaScanner",
                    "[p, t]: image{%d, %d}, movie {%d, %d}, audio {%d, %d}", picturePending.get(),
                    pictureTotal.get(), moviePending.get(), movieTotal.get(),
                    audioPending.get(), audioTotal.get());
        }

        /**
         * Appends items from the factory cursor to the caller's list. It skips null items, empty
         * paths, excluded paths and repeated file names, and writes each existing file's real size
         * into its content type. It returns the sum of the positive sizes of all non-excluded
         * items, and that sum is taken before the duplicate-name check.
         */
        private long queryMediaItems(List<DescriptionItem> descriptionItems,
                ListQueryDto queryDto, ExcludePathsHelper.ContentType contentType) {
            long totalBytes = 0;
            Cursor cursor = null;
            // If the factory throws ModelException, the cursor stays null. The loop is then
            // skipped, the list is left as it was, and the method returns 0.
            try {
                cursor = scanner.localDescriptionFactory.getListCursor(scanner.context, queryDto);
            } catch (ModelException e) {
                scanner.log.debug( "LocalMediaScanner", "e: %s", e.getMessage());
            }
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    scanner.log.debug( "LocalMediaScanner", "typeOfItem: %s, count: %d",
                            queryDto.getTypeOfItem(), cursor.getCount());
                    // file names already added, to skip duplicates
                    Set<String> fileNames = new HashSet<String>();
                    // moveToNext returns false once past the last row, so the isAfterLast test is
                    // a second guard on the same condition.
                    while (cursor.moveToNext() && !cursor.isAfterLast()) {
                        DescriptionItem descriptionItem = scanner.localDescriptionFactory
                                .createDescriptionItemFromCursor(cursor,
                                        queryDto, scanner.context, false);
                        if (descriptionItem != null
                                && !TextUtils.isEmpty(descriptionItem.getLocalFilePath())) {
                            if (!excludePathsHelper
                                    .isExcluded(descriptionItem.getLocalFilePath(), contentType)) {
                                // Passing true also records the file's parent folder in
                                // observedFolders, which startWatchingFolders later watches. The
                                // call returns -1 when the file does not exist on disk.
                                long fileSize = getFileSizeAndRegisterFolder(scanner,
                                        descriptionItem.getLocalFilePath(), true);
                                // The cursor's size is replaced only when the file exists and is
                                // not empty. Otherwise the item keeps whatever size the factory
                                // gave it.
                                if (fileSize > 0) {
                                    descriptionItem.getContentType().setSize(fileSize);
                                    totalBytes += fileSize;
                                }
                                // Duplicates are matched by file name, not by full path. With
                                // /a/IMG_1.jpg and /b/IMG_1.jpg, only the first is kept, although
                                // both folders were registered above.
                                if (!fileNames.contains(descriptionItem.getFileName())) {
                                    descriptionItems.add(descriptionItem);
                                    fileNames.add(descriptionItem.getFileName());
                                }
                            }
                        }
                    } // end while
                } // end if
            } finally {
                // Closed in finally so that an exception from the factory or the exclusion check
                // cannot leave the cursor open.
                LocalDescriptionHelper.closeCursor(cursor);
            }
            return totalBytes;
        }
    }

    /**
     * Pairs an item with its media type while onMediaInserted waits for the file to get a real
     * size. Its equals lets contains and remove on zeroSizeItems match entries made from the same
     * item.
     */
    static class ZeroSizeDescriptionItem {
        final LocalMediaScanner scanner;
        LatestMediaLoader.MediaType mediaType;
        DescriptionItem descriptionItem;

        public ZeroSizeDescriptionItem(LocalMediaScanner scanner, LatestMediaLoader.MediaType mediaType,
                DescriptionItem descriptionItem) {
            this.scanner = scanner;
            this.descriptionItem = descriptionItem;
            this.mediaType = mediaType;
        }

        @Override
        public boolean equals(Object o) {
            // Two entries match when they have the same media type and their description items are
            // equal. A null or foreign object fails the instanceof test.
            if (o instanceof ZeroSizeDescriptionItem && ((ZeroSizeDescriptionItem) o).mediaType == mediaType
                    && ((ZeroSizeDescriptionItem) o).descriptionItem
                    .equals(descriptionItem)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Watches mount, unmount and media-scanner-finished broadcasts. The first scanner-finished
     * event after construction, or after each mount or unmount, asks for a rescan. Later ones are
     * ignored until the next mount or unmount.
     */
    static class MicroSDCardBroadcastReceiver extends BroadcastReceiver {
        private final LocalMediaScanner scanner;
        private final Log log;
        /**
         * Starts false, so the first scanner-finished broadcast after registration also asks for a
         * rescan.
         */
        private boolean scanned = false;

        MicroSDCardBroadcastReceiver(LocalMediaScanner localMediaScanner,
                Log log) {
            this.scanner = localMediaScanner;
            this.log = log;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            log.debug( "LocalMediaScanner",
                    "onReceived, action: %s, path: %s, read-only: %b", action, intent.getDataString(),
                    intent.getBooleanExtra("read-only", false));
            if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                scanned = false;
                // The sd card has been removed from the device.
            } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                scanned = false;
                // The sd card has been inserted.
            } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
                // A disk scan has been completed
                if (!this.scanned) {
                    log.debug( "LocalMediaScanner", "to trigger scann");
                    // scanned is set to true even when scheduleRescan returns early because
                    // initialScanDone is false. That broadcast therefore does not cause a rescan
                    // later.
                    scanner.scheduleRescan();
                    scanned = true;
                } else {
                    log.debug( "LocalMediaScanner", "already scanned, ignore");
                }
            } else {
                log.warning( "LocalMediaScanner", "not registered action");
            }
        }
    }

    /**
     * notifyAllListeners calls these methods directly on its caller's thread while it holds the
     * listener lock. Callers include the looper thread, the observer callbacks and upload
     * callbacks.
     */
    public interface OnLocalMediaListener {
        void onCountsChanged(LatestMediaLoader.MediaType mediaType, int pendingCount, int totalCount);

        void onItemChanged(LatestMediaLoader.MediaType mediaType, DescriptionItem descriptionItem,
                MediaModifiedState state);

        void onListInserted(LatestMediaLoader.MediaType mediaType, List<DescriptionItem> items);
    }

    /**
     * insertMediaItem reports MEDIA_ALREADY_UPLOADED when hashtableWrapper already contains the
     * item. onMediaDeleted reports MEDIA_DELELTED.
     */
    public enum MediaModifiedState {
        MEDIA_INSERTED,
        MEDIA_DELELTED,
        MEDIA_ALREADY_UPLOADED
    }

    /**
     * Guarded by synchronizing on the list itself. Items wait here after onMediaInserted until
     * zeroRunnable reads their size, unless onMediaInsertedAtPosition removes them first.
     */
    static final List<ZeroSizeDescriptionItem> zeroSizeItems = new ArrayList<ZeroSizeDescriptionItem>();
    final LocalDescriptionFactory localDescriptionFactory;
    /**
     * Registered in the constructor and unregistered in destroy.
     */
    private static MicroSDCardBroadcastReceiver microSdReceiver;
    /**
     * Read and written only while zeroClickLock is held. It records whether startService was
     * issued and stopService has not yet followed.
     */
    private static boolean zeroClickStarted = false;
    private static Object zeroClickLock = new Object();

    /**
     * Assigned before looperThread.start(), so every message the looper handles sees it.
     */
    static MediaStoreScanner mediaStoreScanner;

    private final PreferenceManager preferenceManager;
    private final Provider<UploadQueue> uploadQueueProvider;
    private final LocalDocumentsHandler localDocumentsHandler;

    /**
     * Owns the looper that runs every handler message. run() creates the handler on this thread,
     * publishes the looper under the thread's monitor and notifies, and the constructor waits for
     * that before it sends message 1.
     */
    static class LooperThread extends Thread {
        Looper looper;

        /**
         * Set inside run() before the looper is published. Once the constructor's wait ends, this
         * field is therefore already assigned.
         */
        static LooperHandler handler;
        private final Context context;
        private final ApiConfigManager apiConfigManager;
        private final LocalMediaScanner scanner;
        private final FilePathHashtableHandler filePathHashtableHandler;
        private final LocalDescriptionFactory localDescriptionFactory;
        private final ExcludePathsHelper excludePathsHelper;
        private final LocalDescriptionHelper localDescriptionHelper;
        private final Log log;
        private final Storage storage;
        private final PreferenceManager preferenceManager;
        private final Provider<UploadQueue> uploadQueueProvider;
        private final LocalDocumentsHandler localDocumentsHandler;

        /**
         * Messages for local changes
         */
        static class LooperHandler extends Handler {

            private final Context context;
            private final ApiConfigManager apiConfigManager;
            private final LocalMediaScanner scanner;
            private final FilePathHashtableHandler filePathHashtableHandler;
            private final LocalDescriptionFactory localDescriptionFactory;
            private final ExcludePathsHelper excludePathsHelper;
            private final LocalDescriptionHelper localDescriptionHelper;
            private final Log log;
            private final Storage storage;
            private final PreferenceManager preferenceManager;
            private final Provider<UploadQueue> uploadQueueProvider;
            private final LocalDocumentsHandler localDocumentsHandler;

            public LooperHandler(Context context1, ApiConfigManager apiConfigManager,
                    LocalMediaScanner scanner1,
                    FilePathHashtableHandler filePathHashtableHandler1,
                    LocalDescriptionFactory localDescriptionFactory1,
                    ExcludePathsHelper excludePathsHelper1,
                    LocalDescriptionHelper localDescriptionHelper1,
                    Log log1, Storage storage1,
                    PreferenceManager preferenceManager1,
                    Provider<UploadQueue> uploadQueueProvider1,
                    LocalDocumentsHandler localDocumentsHandler1) {
                // The no-argument Handler constructor binds to the current thread's looper. It is
                // called from run() after Looper.prepare, so messages are handled on the LMS
                // thread.
                super();
                this.context = context1;
                this.apiConfigManager = apiConfigManager;
                this.scanner = scanner1;
                this.filePathHashtableHandler = filePathHashtableHandler1;
                this.localDescriptionFactory = localDescriptionFactory1;
                this.excludePathsHelper = excludePathsHelper1;
                this.localDescriptionHelper = localDescriptionHelper1;
                this.log = log1;
                this.storage = storage1;
                this.preferenceManager = preferenceManager1;
                this.uploadQueueProvider = uploadQueueProvider1;
                this.localDocumentsHandler = localDocumentsHandler1;
            }

            @Override
            public void handleMessage(Message msg) {
                // Handles one message at a time on the looper thread, so the cases never overlap.
                // For cases 1 and 2, a positive msg.arg1 names the message to send next. Example:
                // scheduleRescan sends 2 with arg1 1 (stop, then start), and destroy sends 2 with
                // arg1 3 (stop, then quit).
                ContentResolver contentResolver;
                log.debug( "LocalMediaScanner",
                        "msg.what: %d, msg.arg1: %d", msg.what, msg.arg1);
                switch (msg.what) {
                case 1: // START_WATCHING_FOLDERS
                    // Start time, so the log lines can report how long the scan and the setup of
                    // watching took.
                    long curTime = System.currentTimeMillis();
                    log.debug( "LocalMediaScanner", "START_WATCHING_FOLDERS. called");
                    // The pending db and the folder list are emptied first because scanMediaStore
                    // refills both: items through addAllItemsHash and folders through
                    // getFileSizeAndRegisterFolder.
                    filePathHashtableHandler.clearDb();
                    observedFolders.clear();

                    // The zero-click service is checked before the scan. This depends only on the
                    // config and sync settings, not on the scan results.
                    scanner.startZeroClickServiceIfNeeded();

                    // The scan runs synchronously on this thread, so nothing queued behind this
                    // message runs until it finishes.
                    mediaStoreScanner.scanMediaStore();
                    // With the rules already loaded, watching starts at once. Otherwise
                    // RUN_EXCLUDE_PATHS first re-checks the scanned lists against the rules and
                    // then starts watching.
                    if (mediaStoreScanner.excludePrepared) {
                        startWatchingFolders(curTime);
                    } else {
                        log.debug( "LocalMediaScanner",
                                "mMediaStoreScanner.mExcludePathPrepared is false, still wait, took: %dms", (System.currentTimeMillis() - curTime));
                        // A logged-out user gets neither path: watching does not start, and
                        // initialScanDone stays false until onConfigChanged queues message 4.
                        if (preferenceManager.isUserLoggedIn()) {
                            log.debug( "LocalMediaScanner", "user is logged in");
                            // false means no reload was needed, so the rules are loaded now. true
                            // means a reload is under way, and then only onConfigChanged, on a
                            // CLIENT or CARRIER_AND_CLIENT change, loads the rules and queues
                            // message 4.
                            if (!apiConfigManager.loadConfigIfNeeded()) {
                                log.debug( "LocalMediaScanner",
                                        "no need to reload, continue to RUN_EXCLUDE_PATHS");
                                mediaStoreScanner.excludePathsHelper.loadRules();
                                mediaStoreScanner.excludePrepared = true;
                                // Queued behind the current message, so RUN_EXCLUDE_PATHS runs
                                // after this case returns and ahead of the arg1 follow-up sent
                                // just below.
                                handler.sendEmptyMessage(4);
                            } else {
                                log.debug( "LocalMediaScanner",
                                        "waiting for reload");
                            }
                        } else {
                            log.debug( "LocalMediaScanner",
                                    "user is not logged in, ignore");
                        }
                    }
                    // A follow-up message given in arg1 is sent only after the scan and whichever
                    // branch above has run.
                    if (msg.arg1 > 0) {
                        handler.sendEmptyMessage(msg.arg1);
                    }
                    break;
                // Undoes the watching: pending zero-size items are dropped, the file observer
                // stops, and the three content observers are unregistered. The observer fields
                // keep their objects, and startWatchingFolders unregisters them again before it
                // replaces them.
                case 2: // STOP_WATCHING_FOLDERS
                    log.debug( "LocalMediaScanner", "STOP_WATCHING_FOLDERS. called");
                    zeroSizeItems.clear();

                    // Stops the service only if it was started and the current settings no longer
                    // allow it.
                    scanner.stopZeroClickServiceIfNeeded();

                    if (fileObserver != null) {
                        fileObserver.stopWatchingAll();
                    }
                    contentResolver = context.getContentResolver();
                    if (imageObserver != null) {
                        contentResolver.unregisterContentObserver(imageObserver);
                    }
                    if (audioObserver != null) {
                        contentResolver.unregisterContentObserver(audioObserver);
                    }
                    if (videoObserver != null) {
                        contentResolver.unregisterContentObserver(videoObserver);
                    }

                    // arg1 1 (from scheduleRescan) chains a fresh START, and arg1 3 (from destroy)
                    // chains the looper quit. stopScanning passes 0 and chains nothing.
                    if (msg.arg1 > 0) {
                        handler.sendEmptyMessage(msg.arg1);
                    }
                    break;
                // For each type in turn (picture, audio, movie), collects the scanned items that
                // the loaded rules now exclude and removes them from the pending db. It lowers
                // pending and total by the count that removeItemsHash reports, then clears the
                // list. After that it refreshes local documents and starts watching.
                case 4: { // RUN_EXCLUDE_PATHS
                    log.debug( "LocalMediaScanner", "RUN_EXCLUDE_PATHS.called");
                    // Counts come from what removeItemsHash reports, not from the size of the list
                    // handed to it.
                    int totalDeletedCount;
                    if (mediaStoreScanner != null) {
                        List<DescriptionItem> toExcludedImages;
                        if (mediaStoreScanner.pictureItems != null
                                && mediaStoreScanner.pictureItems.size() > 0) {
                            toExcludedImages = new ArrayList<DescriptionItem>();
                            for (DescriptionItem item : mediaStoreScanner.pictureItems) {
                                if (mediaStoreScanner.excludePathsHelper
                                        .isExcluded(item.getLocalFilePath(),
                                                ExcludePathsHelper.ContentType.PICTURES)
                                        ) {
                                    toExcludedImages.add(item);
                                }
                            }
                            if (toExcludedImages.size() > 0) {
                                totalDeletedCount = filePathHashtableHandler
                                        .removeItemsHash(toExcludedImages);
                                log.debug( "LocalMediaScanner",
                                        "toExcludedImages.size: %d, totalDeletedCount: %d",
                                        toExcludedImages.size(), totalDeletedCount);
                                // Example: pending 10, total 50, 3 removed gives pending 7 and
                                // total 47. With 12 removed, pending drops to 0 and total goes
                                // from 50 to 38. If total were 5, it would become 0. When pending
                                // equals the removed count, the else branch applies and pending
                                // becomes 0.
                                if (mediaStoreScanner.picturePending.get() > totalDeletedCount) {
                                    mediaStoreScanner.picturePending.addAndGet(-totalDeletedCount);
                                    mediaStoreScanner.pictureTotal.addAndGet(-totalDeletedCount);
                                } else {
                                    mediaStoreScanner.picturePending.set(0);
                                    // addAndGet has already applied the decrement, and set then
                                    // writes that same value back.
                                    mediaStoreScanner.pictureTotal.set(
                                            mediaStoreScanner.pictureTotal.get()
                                                    > totalDeletedCount ? mediaStoreScanner.pictureTotal
                                                    .addAndGet(-totalDeletedCount) : 0);
                                }
                            }
                            // Clearing the list means a second RUN_EXCLUDE_PATHS for the same scan
                            // finds it empty and subtracts nothing.
                            mediaStoreScanner.pictureItems.clear();
                        }
                        if (mediaStoreScanner.audioItems != null
                                && mediaStoreScanner.audioItems.size() > 0) {
                            // The same filtering for audio, checked against the MUSIC rules and
                            // type id 3 counters. The list variable is reused for this type.
                            toExcludedImages = new ArrayList<DescriptionItem>();
                            for (DescriptionItem item : mediaStoreScanner.audioItems) {
                                if (mediaStoreScanner.excludePathsHelper
                                        .isExcluded(item.getLocalFilePath(),
                                                ExcludePathsHelper.ContentType.MUSIC)
                                        ) {
                                    toExcludedImages.add(item);
                                }
                            }
                            if (toExcludedImages.size() > 0) {
                                totalDeletedCount = filePathHashtableHandler
                                        .removeItemsHash(toExcludedImages);
                                log.debug( "LocalMediaScanner",
                                        "toExcludedAudios.size: %d, totalDeletedCount: %d",
                                        toExcludedImages.size(), totalDeletedCount);
                                if (mediaStoreScanner.audioPending.get() > totalDeletedCount) {
                                    mediaStoreScanner.audioPending.addAndGet(-totalDeletedCount);
                                    mediaStoreScanner.audioTotal.addAndGet(-totalDeletedCount);
                                } else {
                                    mediaStoreScanner.audioPending.set(0);
                                    mediaStoreScanner.audioTotal.set(mediaStoreScanner.audioTotal
                                            .get()
                                            > totalDeletedCount ? mediaStoreScanner.audioTotal
                                            .addAndGet(-totalDeletedCount) : 0);
                                }
                            }
                            mediaStoreScanner.audioItems.clear();
                        }
                        if (mediaStoreScanner.movieItems != null
                                && mediaStoreScanner.movieItems.size() > 0) {
                            // The same filtering for videos, checked against the VIDEOS rules and
                            // the movie counters.
                            toExcludedImages = new ArrayList<DescriptionItem>();
                            for (DescriptionItem item : mediaStoreScanner.movieItems) {
                                if (mediaStoreScanner.excludePathsHelper
                                        .isExcluded(item.getLocalFilePath(),
                                                ExcludePathsHelper.ContentType.VIDEOS)
                                        ) {
                                    toExcludedImages.add(item);
                                }
                            }
                            if (toExcludedImages.size() > 0) {
                                totalDeletedCount = filePathHashtableHandler
                                        .removeItemsHash(toExcludedImages);
                                log.debug( "LocalMediaScanner",
                                        "toExcludedMovies.size: %d, totalDeletedCount: %d",
                                        toExcludedImages.size(), totalDeletedCount);
                                if (mediaStoreScanner.moviePending.get() > totalDeletedCount) {
                                    mediaStoreScanner.moviePending.addAndGet(-totalDeletedCount);
                                    mediaStoreScanner.movieTotal.addAndGet(-totalDeletedCount);
                                } else {
                                    mediaStoreScanner.moviePending.set(0);
                                    mediaStoreScanner.movieTotal.set(mediaStoreScanner.movieTotal
                                            .get()
                                            > totalDeletedCount ? mediaStoreScanner.movieTotal
                                            .addAndGet(-totalDeletedCount) : 0);
                                }
                            }
                            mediaStoreScanner.movieItems.clear();
                        }
                        // Local documents are refreshed and marked observed before the media
                        // watchers start.
                        localDocumentsHandler.refresh();
                        localDocumentsHandler.setObserved(true);
                        // Gets a fresh start time, so the log measures only the setup of watching
                        // in this path.
                        startWatchingFolders(System.currentTimeMillis());
                    }
                }
                    break;
                // Quitting ends Looper.loop in run(), and the thread finishes. After that,
                // messages sent to the handler are not delivered.
                case 3: // KILL_LOOPER_THREAD
                    if (looperThread.looper != null) {
                        looperThread.looper.quit();
                    }
                    break;

                // Other codes go to the base Handler, which does nothing with them.
                default:
                    super.handleMessage(msg);
                    break;
                }
            }

            /**
             * Replaces the file observer with one over observedFolders and checks whether the
             * upload queue's storage holds an item. It then re-creates the three content observers
             * and registers each on the external URI, the internal URI and any other URI from
             * storage. Finally it marks the initial scan done, wakes waiters, and sends counts for
             * video, picture and audio.
             */
            private void startWatchingFolders(long curTime) {
                // When no folders were registered, any earlier file observer is left as it is.
                if (observedFolders != null && observedFolders.size() > 0) {
                    log.debug( "LocalMediaScanner", "mObservedFolders.size: %d, took %dms",
                            observedFolders.size(), (System.currentTimeMillis() - curTime));
                    if (fileObserver != null) {
                        fileObserver.stopWatchingAll();
                    }
                    // 1536 is FileObserver.DELETE (512) plus DELETE_SELF (1024), the two events
                    // that onMediaDeleted handles. instance receives the callbacks.
                    fileObserver = new MediaFileObserver(log, observedFolders, 1536, instance
                    );
                    fileObserver.startWatchingAll();
                } else {
                    log.debug( "LocalMediaScanner", "mObservedFolders is empty!");
                }

                boolean abortedFileInProgress = false;
                try {
                    // A stored first item in the upload queue sets abortedFileInProgress, which is
                    // passed to all three table observers. An IllegalStateException is printed and
                    // treated as no item.
                    Object item = uploadQueueProvider.get().getFirstItemFromStorage();
                    if (item != null) {
                        log.debug( "LocalMediaScanner",
                                "abortedFileInProgress=true, skipping upload queue population");
                        abortedFileInProgress = true;
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                // Old observers are unregistered before new ones are made, so repeated START
                // messages do not leave several observers registered for the same tables.
                ContentResolver resolver = context.getContentResolver();
                if (imageObserver != null) {
                    resolver.unregisterContentObserver(imageObserver);
                }
                if (audioObserver != null) {
                    resolver.unregisterContentObserver(audioObserver);
                }
                if (videoObserver != null) {
                    resolver.unregisterContentObserver(videoObserver);
                }
                imageObserver = new MediaTableObserver(context, handler,
                        LatestMediaLoader.MediaType.PICTURE, localDescriptionFactory,
                        excludePathsHelper, localDescriptionHelper, log,
                        instance, abortedFileInProgress
                );
                audioObserver = new MediaTableObserver(context, handler,
                        LatestMediaLoader.MediaType.AUDIO, localDescriptionFactory,
                        excludePathsHelper, localDescriptionHelper, log,
                        instance, abortedFileInProgress
                );
                videoObserver = new MediaTableObserver(context, handler,
                        LatestMediaLoader.MediaType.VIDEO, localDescriptionFactory,
                        excludePathsHelper, localDescriptionHelper, log,
                        instance, abortedFileInProgress
                );

                // All registrations use notifyForDescendants true, so changes to individual rows
                // under each URI also reach the observer.
                ContentResolver contentResolver = context.getContentResolver();
                // get images
                contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        true,
                        imageObserver);
                contentResolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                        true,
                        imageObserver);
                Class<?> imageStorageCls = MediaStore.Images.Media.class;
                // storage may supply a further images URI. It is registered only when it is
                // non-null and differs from both standard URIs, so the observer is never
                // registered twice for the same URI.
                Uri imagePhoneStorageUri = storage.getUri(imageStorageCls);
                if (imagePhoneStorageUri != null &&
                        !MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                                .equals(imagePhoneStorageUri) && !MediaStore.Images.Media.INTERNAL_CONTENT_URI
                        .equals(imagePhoneStorageUri)) {
                    contentResolver.registerContentObserver(imagePhoneStorageUri, true,
                            imageObserver);
                } else {
                    log.debug( "LocalMediaScanner",
                            "not registered, imagePhoneStorageUri: %s", imagePhoneStorageUri);
                }

                // get audios
                contentResolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        true,
                        audioObserver);
                contentResolver.registerContentObserver(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                        true,
                        audioObserver);
                Class<?> audioStorageCls = MediaStore.Audio.Media.class;
                // The same extra-URI rule for audio.
                Uri audioPhoneStorageUri = storage.getUri(audioStorageCls);
                if (audioPhoneStorageUri != null &&
                        !MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                                .equals(audioPhoneStorageUri) && !MediaStore.Audio.Media.INTERNAL_CONTENT_URI
                        .equals(audioPhoneStorageUri)) {
                    contentResolver.registerContentObserver(audioPhoneStorageUri, true,
                            audioObserver);
                } else {
                    log.debug( "LocalMediaScanner",
                            "not registered, audioPhoneStorageUri: %s", audioPhoneStorageUri);
                }

                // get movies
                contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        true,
                        videoObserver);
                contentResolver.registerContentObserver(MediaStore.Video.Media.INTERNAL_CONTENT_URI,
                        true,
                        videoObserver);
                Class<?> videoStorageCls = MediaStore.Video.Media.class;
                // The same extra-URI rule for video.
                Uri videoPhoneStorageUri = storage.getUri(videoStorageCls);
                if (videoPhoneStorageUri != null &&
                        !MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                .equals(videoPhoneStorageUri) && !MediaStore.Video.Media.INTERNAL_CONTENT_URI
                        .equals(videoPhoneStorageUri)) {
                    contentResolver.registerContentObserver(videoPhoneStorageUri, true,
                            videoObserver);
                } else {
                    log.debug( "LocalMediaScanner",
                            "not registered, videoPhoneStorageUri: %s", videoPhoneStorageUri);
                }
                // This is the same monitor that waitForInitialScan waits on and that
                // scheduleRescan (a synchronized method) locks. Setting the flag here cannot
                // interleave with a rescan clearing it.
                synchronized (instance) {
                    initialScanDone = true;
                    instance.notifyAll();
                }
                log.debug( "LocalMediaScanner",
                        "START_WATCHING_FOLDERS, took %dms", (System.currentTimeMillis() - curTime));

                // fire change event for video
                ArrayList<Object[]> countsObjects = new ArrayList<Object[]>();
                countsObjects.add(new Integer[]{mediaStoreScanner.moviePending.get(),
                        mediaStoreScanner.movieTotal.get()});
                instance.notifyAllListeners(
                        LatestMediaLoader.MediaType.VIDEO,
                        countsObjects, 1);
                countsObjects.clear();
                countsObjects.add(new Integer[]{mediaStoreScanner.picturePending.get(),
                        mediaStoreScanner.pictureTotal.get()});
                // fire change event for photo
                instance.notifyAllListeners(
                        LatestMediaLoader.MediaType.PICTURE,
                        countsObjects, 1);
                countsObjects.clear();
                countsObjects.add(new Integer[]{mediaStoreScanner.audioPending.get(),
                        mediaStoreScanner.audioTotal.get()});
                // fire change event for audio
                instance.notifyAllListeners(
                        LatestMediaLoader.MediaType.AUDIO,
                        countsObjects, 1);
            }
        }

        /**
         * Only stores the collaborators. The looper and the handler are created later in run(), on
         * the new thread.
         */
        public LooperThread(Context context1, ApiConfigManager apiConfigManager,
                LocalMediaScanner scanner1,
                FilePathHashtableHandler filePathHashtableHandler1,
                LocalDescriptionFactory localDescriptionFactory1,
                ExcludePathsHelper excludePathsHelper1,
                LocalDescriptionHelper localDescriptionHelper1,
                Log log1, Storage storage1, PreferenceManager preferenceManager,
                Provider<UploadQueue> uploadQueueProvider,
                LocalDocumentsHandler localDocumentsHandler) {
            super();
            this.context = context1;
            this.apiConfigManager = apiConfigManager;
            this.scanner = scanner1;
            this.filePathHashtableHandler = filePathHashtableHandler1;
            this.localDescriptionFactory = localDescriptionFactory1;
            this.excludePathsHelper = excludePathsHelper1;
            this.localDescriptionHelper = localDescriptionHelper1;
            this.log = log1;
            this.storage = storage1;
            this.preferenceManager = preferenceManager;
            this.uploadQueueProvider=uploadQueueProvider;
            this.localDocumentsHandler = localDocumentsHandler;
        }

        /**
         * The handler is assigned before the looper is published under this thread's monitor, so
         * the constructor's wait on the looper also guarantees the handler exists. Looper.loop
         * then blocks until KILL_LOOPER_THREAD quits it.
         */
        @SuppressLint("HandlerLeak")
        @Override
        public void run() {
            Looper.prepare();
            handler = new LooperHandler(this.context, apiConfigManager, scanner,
                    filePathHashtableHandler, localDescriptionFactory, excludePathsHelper,
                    localDescriptionHelper, log, storage, preferenceManager, uploadQueueProvider, localDocumentsHandler
            );
            // Uses the thread object as the monitor, the same one the LocalMediaScanner
            // constructor waits on.
            synchronized (this) {
                looper = Looper.myLooper();
                notifyAll();
            }
            Looper.loop();
        }

    }

    /**
     * Created in startWatchingFolders, or lazily by insertMediaItem when the first new folder
     * appears before any observer exists.
     */
    static MediaFileObserver fileObserver;
    public static LooperThread looperThread;
    /**
     * Parent directories of scanned and inserted files, added only if not already present. START
     * clears it and refills it from the scan, and a folder DELETE_SELF removes entries by prefix.
     */
    static List<String> observedFolders = new ArrayList<String>();
    static MediaTableObserver imageObserver;
    static MediaTableObserver audioObserver;
    static MediaTableObserver videoObserver;
    /**
     * false until startWatchingFolders finishes. While it is false, insert, delete and upload
     * callbacks are ignored. scheduleRescan sets it back to false until the next START completes.
     */
    static volatile boolean initialScanDone = false;

    /**
     * Order matters. Listeners are registered and the scanner is created before the thread starts.
     * instance is set before message 1 so that the handler can use it. The constructor then blocks
     * until the looper exists and sends START with arg1 0.
     */
    @Inject
    public LocalMediaScanner(Context context1, ApiConfigManager apiConfigManager,
            SyncConfigurationPrefHelper syncConfigPrefHelper, FilePathHashtableHandler filePathHashtableHandler1,
            ExcludePathsHelper excludePathsHelper1,
            HashtableWrapper hashtableWrapper,
            Storage storage1,
            LocalDescriptionFactory localDescriptionFactory1,
            LocalDescriptionHelper localDescriptionHelper1,
            Log log,
            TypeRecognizationUtils typeRecognizationUtils1,
            PreferenceManager preferenceManager1,
            Provider<UploadQueue> uploadQueueProvider1,
            LocalDocumentsHandler localdocumentsHandler) {
        this.context = context1;
        this.apiConfigManager = apiConfigManager;
        this.syncConfigPrefHelper = syncConfigPrefHelper;
        this.filePathHashtableHandler = filePathHashtableHandler1;
        this.localDescriptionHelper = localDescriptionHelper1;
        this.log = log;
        this.storage = storage1;
        this.typeRecognizationUtils = typeRecognizationUtils1;
        this.localDescriptionFactory = localDescriptionFactory1;
        this.preferenceManager = preferenceManager1;
        this.uploadQueueProvider = uploadQueueProvider1;
        this.localDocumentsHandler = localdocumentsHandler;

        // Registering here lets config and sync changes reach this object as soon as it exists.
        this.syncConfigPrefHelper.addListener(this);
        this.apiConfigManager.addChangeListener(this);
        // send message to looper thread to initialize local data
        mediaStoreScanner = new MediaStoreScanner(this, excludePathsHelper1, hashtableWrapper);
        looperThread = new LooperThread(this.context, this.apiConfigManager, this,
                this.filePathHashtableHandler, localDescriptionFactory1, excludePathsHelper1,
                this.localDescriptionHelper, this.log, this.storage, this.preferenceManager,
                this.uploadQueueProvider, this.localDocumentsHandler
        );
        // Priority 2 is below Thread.NORM_PRIORITY (5), so the scan thread runs at lower priority
        // than normal threads.
        looperThread.setPriority(2);
        looperThread.setName("LMS");
        looperThread.start();

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount and scanner broadcasts carry file URIs. An intent filter without a data
        // scheme does not match intents that have data.
        intentFilter.addDataScheme("file");
        microSdReceiver = new MicroSDCardBroadcastReceiver(this, this.log);
        this.context.registerReceiver(microSdReceiver, intentFilter);
        instance = this;
        // block until looper is ready
        synchronized (looperThread) {
            while (looperThread.looper == null) {
                try {
                    looperThread.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
        // The first START needs no follow-up message, so arg1 stays 0.
        LooperThread.handler.sendEmptyMessage(1);
    }

    /**
     * Weak references, so a registered listener is not kept alive by the scanner alone. Cleared
     * entries are skipped when notifying and stay in the list until destroy clears it.
     */
    private List<WeakReference<OnLocalMediaListener>> listeners = new ArrayList<>();

    /**
     * Compares listeners by identity. Adding the same object twice leaves one entry.
     */
    public final void addOnLocalMediaListener(OnLocalMediaListener listener) {
        WeakReference<OnLocalMediaListener> weakReferenceListener;
        synchronized (listeners) {
            // check double add
            boolean found = false;
            for (WeakReference<OnLocalMediaListener> item : listeners) {
                if (listener == item.get()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                weakReferenceListener = new WeakReference<>(listener);
                listeners.add(weakReferenceListener);
            } else {
                log.debug( "LocalMediaScanner",
                        "listener: %s, already exists, return", listener);
                return;
            }
        }
    }

    /**
     * Removes the first entry that refers to the same object. Entries whose referent was already
     * collected are not touched.
     */
    public final void removeOnLocalMediaListener(OnLocalMediaListener listener) {
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                WeakReference<OnLocalMediaListener> item = listeners.get(i);
                if (listener == item.get()) {
                    listeners.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Returns {pending, total} for the type, or {-1, -1} for any other type. The values are read
     * without a lock, so they are a snapshot.
     */
    public final int[] getPendingCounts(LatestMediaLoader.MediaType mediaType) {
        int[] result = {-1, -1};
        if (mediaType == LatestMediaLoader.MediaType.PICTURE) {
            result[0] = mediaStoreScanner.picturePending.get();
            result[1] = mediaStoreScanner.pictureTotal.get();
        } else if (mediaType == LatestMediaLoader.MediaType.AUDIO) {
            result[0] = mediaStoreScanner.audioPending.get();
            result[1] = mediaStoreScanner.audioTotal.get();
        } else if (mediaType == LatestMediaLoader.MediaType.VIDEO) {
            result[0] = mediaStoreScanner.moviePending.get();
            result[1] = mediaStoreScanner.movieTotal.get();
        } else {
            log.debug( "LocalMediaScanner",
                    "not supported mediaType: %s", mediaType);
        }
        return result;
    }

    /**
     * event bits: 1 = counts changed, 2 = item changed, 4 = list inserted
     */
    private void notifyAllListeners(LatestMediaLoader.MediaType mediaType,
            ArrayList<Object[]> eventObjects,
            int event) {
        log.debug( "LocalMediaScanner",
                "notifyAllListeners.called, mOnLocalMediaListeners.size: %d", listeners.size());
        // Listener callbacks run while this lock is held, on the thread that produced the event.
        synchronized (listeners) {
            for (WeakReference<OnLocalMediaListener> item : listeners) {
                OnLocalMediaListener listener = item.get();
                if (listener != null) {
                    if ((event & 1) == 1) {
                        // notify media counts changed
                        if (eventObjects.size() > 0 && eventObjects.get(0).length == 2) {
                            listener.onCountsChanged(mediaType,
                                    (Integer) eventObjects.get(0)[0],
                                    (Integer) eventObjects.get(0)[1]);
                        }
                    }
                    if ((event & 2) == 2) {
                        // notify individual item changed
                        if (eventObjects.size() > 1 && eventObjects.get(1).length == 5) {
                            DescriptionItem changedItem = (DescriptionItem) eventObjects.get(1)[0];
                            // pending byte totals are carried in the event but not passed on
                            long picturePendingBytes = (Long) eventObjects.get(1)[1];
                            long moviePendingBytes = (Long) eventObjects.get(1)[2];
                            long audioPendingBytes = (Long) eventObjects.get(1)[3];
                            listener.onItemChanged(mediaType,
                                    changedItem,
                                    (MediaModifiedState) eventObjects.get(1)[4]);
                        }
                    }
                    if ((event & 4) == 4) {
                        // notify a list data available
                        if (eventObjects.size() > 2 && eventObjects.get(2).length == 1) {
                            Object item1 = eventObjects.get(2)[0];
                            if (item1 instanceof List) {
                                listener.onListInserted(mediaType, (List<DescriptionItem>) item1);
                            }
                        }
                    }
                } else {
                    log.debug( "LocalMediaScanner", "listener is null");
                }
            }
        }
    }

    /**
     * Starts the service at most once, until stopZeroClickServiceIfNeeded clears the flag. Both
     * the check and the start happen under zeroClickLock.
     */
    final void startZeroClickServiceIfNeeded() {
        log.debug( "LocalMediaScanner",
                "startZeroClickServiceIfNeeded.called, mZeroClickServiceStarted: %b", zeroClickStarted);
        // start service if needed
        boolean shouldRun;
        synchronized (zeroClickLock) {
            if (!zeroClickStarted) {
                shouldRun = shouldRunZeroClickService();
                if (shouldRun) {
                    Intent service = new Intent(context, ZeroClickUploadService.class);
                    context.startService(service);
                    log.debug( "LocalMediaScanner",
                            "start ZeroClickService.called");
                    zeroClickStarted = true;
                }
            }
        }
    }

    /**
     * Stops the service only when it was started and shouldRunZeroClickService now returns false.
     */
    final void stopZeroClickServiceIfNeeded() {
        synchronized (zeroClickLock) {
            if (zeroClickStarted) {
                boolean shouldRun = shouldRunZeroClickService();
                if (!shouldRun) {
                    Intent service = new Intent(context, ZeroClickUploadService.class);
                    context.stopService(service);
                    zeroClickStarted = false;
                }
            }
        }
    }

    /**
     * All three must hold: the API config enables instant photo upload, and both the photos sync
     * and the instant photo upload settings are on.
     */
    private boolean shouldRunZeroClickService() {
        boolean shouldRun = apiConfigManager.isInstantPhotoUploadEnabled()
                && syncConfigPrefHelper.isSettingEnabled("photos.sync")
                && syncConfigPrefHelper.isSettingEnabled("instant.photo.upload");
        return shouldRun;
    }

    /**
     * Ignored until the initial scan is done. Any matching zero-size entry is removed first, so
     * zeroRunnable does not insert the same item a second time.
     */
    @Override
    public final void onMediaInsertedAtPosition(final LatestMediaLoader.MediaType mediaType,
            DescriptionItem item,
            int totalCount) {
        log.debug( "LocalMediaScanner", "onMediaInsert.called, path: %s", item.getLocalFilePath());
        if (!initialScanDone) {
            log.debug( "LocalMediaScanner",
                    "onMediaInsert, still scanning, ignore!");
            return;
        }

        synchronized (zeroSizeItems) {
            // remove matches through ZeroSizeDescriptionItem.equals, so a newly built wrapper
            // finds the stored entry.
            boolean removed = zeroSizeItems.remove(new ZeroSizeDescriptionItem(this, mediaType, item));
            log.debug( "LocalMediaScanner", "remove zero item: %b, remaining: %d", removed, zeroSizeItems.size());
        }
        insertMediaItem(mediaType, item, totalCount);
    }

    /**
     * Runs under the static pendingLock. Total is always incremented for a supported type. Pending
     * and pending bytes grow only when the item was not already backed up and insertItemHash does
     * not return -1.
     */
    final void insertMediaItem(LatestMediaLoader.MediaType mediaType, DescriptionItem item, int totalCount) {
        synchronized (pendingLock) {
            // When hashtableWrapper is null, nothing is counted and no listener is told.
            if (mediaStoreScanner.hashtableWrapper != null) {
                // An item that is already contained still raises the total, but not the pending
                // count, and its event state becomes MEDIA_ALREADY_UPLOADED.
                boolean contained = mediaStoreScanner.hashtableWrapper.containsItem(item);
                if (contained) {
                    log.debug( "LocalMediaScanner",
                            "file: %s already backed up, oops", item.getLocalFilePath());
                }

                // Types other than the three media types are checked against the DOCUMENTS rules.
                // If not excluded, their folder is still registered before they reach the
                // unsupported-type log below.
                ExcludePathsHelper.ContentType contentType;
                if (mediaType == LatestMediaLoader.MediaType.PICTURE) {
                    contentType = ExcludePathsHelper.ContentType.PICTURES;
                } else if (mediaType == LatestMediaLoader.MediaType.AUDIO) {
                    contentType = ExcludePathsHelper.ContentType.MUSIC;
                } else if (mediaType == LatestMediaLoader.MediaType.VIDEO) {
                    contentType = ExcludePathsHelper.ContentType.VIDEOS;
                } else {
                    contentType = ExcludePathsHelper.ContentType.DOCUMENTS;
                }
                item.setDeleted(false);
                String filePath = item.getLocalFilePath();
                if (!mediaStoreScanner.excludePathsHelper
                        .isExcluded(filePath, contentType)) {
                    // The new item's folder is watched at once. It is added to the existing
                    // observer or, when there is none, starts a new observer over the whole list.
                    int index = filePath.lastIndexOf('/');
                    if (index != -1) {
                        String folder = filePath.substring(0, index);
                        if (!observedFolders.contains(folder)) {
                            observedFolders.add(folder);
                            if (fileObserver == null) {
                                fileObserver = new MediaFileObserver(log, observedFolders,
                                        1536, instance
                                );
                                fileObserver.startWatchingAll();
                            } else {
                                fileObserver.addObservedPath(folder, 1536);
                            }
                        }
                    }

                    if (mediaType == LatestMediaLoader.MediaType.PICTURE) {
                        mediaStoreScanner.pictureTotal.incrementAndGet();
                        // insertItemHash returning -1 leaves pending and bytes unchanged while the
                        // total has already gone up.
                        if (!contained && filePathHashtableHandler.insertItemHash(item, 1) != -1) {
                            mediaStoreScanner.picturePending.incrementAndGet();
                            mediaStoreScanner.picturePendingBytes.addAndGet(item.getFileSize());
                        }
                        // totalCount comes from the caller. If pending now exceeds it, a rescan is
                        // scheduled instead of an event. Example: totalCount 40 and pending 41
                        // lead to a rescan. zeroRunnable passes -1, which skips this check.
                        if (totalCount > 0 && mediaStoreScanner.picturePending.get() > totalCount) {
                            log.warning( "LocalMediaScanner",
                                    "data is out of sync, needs to trigger a rescan, mediaType: %s, totalCount: %d, pendingImageCount: %d",
                                    mediaType, totalCount, mediaStoreScanner.picturePending.get());
                            scheduleRescan();
                        } else {
                            log.debug( "LocalMediaScanner",
                                    "onMediaInsert.MediaType.PICTURE");
                            ArrayList<Object[]> eventObjects = new ArrayList<>();
                            eventObjects.add(new Integer[]{mediaStoreScanner.picturePending.get(),
                                    mediaStoreScanner.pictureTotal.get()});
                            // Slot 1 of the event: the item, the picture, movie and audio pending
                            // byte sums, then the state.
                            eventObjects.add(new Object[]{
                                    item,
                                    mediaStoreScanner.picturePendingBytes.get(),
                                    mediaStoreScanner.moviePendingBytes.get(),
                                    mediaStoreScanner.audioPendingBytes.get(),
                                    contained ? MediaModifiedState.MEDIA_ALREADY_UPLOADED :
                                            MediaModifiedState.MEDIA_INSERTED});
                            instance.notifyAllListeners(mediaType, eventObjects,
                                    1 | 2);
                        }
                    } else if (mediaType == LatestMediaLoader.MediaType.AUDIO) {
                        // Audio follows the same steps with the audio counters and type id 3.
                        mediaStoreScanner.audioTotal.incrementAndGet();
                        if (!contained && filePathHashtableHandler.insertItemHash(item, 3) != -1) {
                            mediaStoreScanner.audioPending.incrementAndGet();
                            mediaStoreScanner.audioPendingBytes.addAndGet(item.getFileSize());
                        }
                        if (totalCount > 0 && mediaStoreScanner.audioPending.get() > totalCount) {
                            log.warning( "LocalMediaScanner",
                                    "data is out of sync, needs to trigger a rescan, mediaType: %s, totalCount: %d, pendingAudioCount: %d",
                                    mediaType, totalCount, mediaStoreScanner.audioPending.get());
                            scheduleRescan();
                        } else {
                            ArrayList<Object[]> eventObjects = new ArrayList<>();
                            eventObjects.add(new Integer[]{mediaStoreScanner.audioPending.get(),
                                    mediaStoreScanner.audioTotal.get()});
                            eventObjects.add(new Object[]{
                                    item,
                                    mediaStoreScanner.picturePendingBytes.get(),
                                    mediaStoreScanner.moviePendingBytes.get(),
                                    mediaStoreScanner.audioPendingBytes.get(),
                                    contained ? MediaModifiedState.MEDIA_ALREADY_UPLOADED :
                                            MediaModifiedState.MEDIA_INSERTED});
                            instance.notifyAllListeners(mediaType, eventObjects,
                                    1 | 2);
                        }
                    } else if (mediaType == LatestMediaLoader.MediaType.VIDEO) {
                        // Video follows the same steps with the movie counters and type id 2.
                        mediaStoreScanner.movieTotal.incrementAndGet();
                        if (!contained && filePathHashtableHandler.insertItemHash(item, 2) != -1) {
                            mediaStoreScanner.moviePending.incrementAndGet();
                            mediaStoreScanner.moviePendingBytes.addAndGet(item.getFileSize());
                        }
                        if (totalCount > 0 && mediaStoreScanner.moviePending.get() > totalCount) {
                            log.warning( "LocalMediaScanner",
                                    "data is out of sync, needs to trigger a rescan, mediaType: %s, totalCount: %d, pendingMovieCount: %d",
                                    mediaType, totalCount, mediaStoreScanner.moviePending.get());
                            scheduleRescan();
                        } else {
                            ArrayList<Object[]> eventObjects = new ArrayList<>();
                            eventObjects.add(new Integer[]{mediaStoreScanner.moviePending.get(),
                                    mediaStoreScanner.movieTotal.get()});
                            eventObjects.add(new Object[]{
                                    item,
                                    mediaStoreScanner.picturePendingBytes.get(),
                                    mediaStoreScanner.moviePendingBytes.get(),
                                    mediaStoreScanner.audioPendingBytes.get(),
                                    contained ? MediaModifiedState.MEDIA_ALREADY_UPLOADED :
                                    MediaModifiedState.MEDIA_INSERTED});
                            instance.notifyAllListeners(mediaType, eventObjects,
                                    1 | 2);
                        }
                    } else {
                        log.debug( "LocalMediaScanner",
                                "not supported mediaType: %s", mediaType);
                    }
                } else {
                    log.debug( "LocalMediaScanner",
                            "item set to excluded folder: %s", item.getLocalFilePath());
                }
            }
        }
    }

    /**
     * Static, so insertMediaItem calls from the file observer, table observers and zeroRunnable
     * are serialized across threads.
     */
    private static Object pendingLock = new Object();

    /**
     * Unregisters the change listeners and drops pending zero-size items. It queues STOP with arg1
     * 3, so the looper stops watching and then quits, and it unregisters the broadcast receiver.
     * The static fields keep their values.
     */
    public final void destroy() {
        syncConfigPrefHelper.removeListener(this);
        apiConfigManager.removeChangeListener(this);
        zeroSizeItems.clear();
        Message msg = new Message();
        msg.what = 2;
        // arg1 3 chains KILL_LOOPER_THREAD after STOP_WATCHING_FOLDERS has run.
        msg.arg1 = 3;
        LooperThread.handler.sendMessage(msg);
        context.unregisterReceiver(microSdReceiver);

        // clear all listeners
        listeners.clear();
    }

    /**
     * Returns the file's length when it exists (0 for an empty file) and -1 when it does not. With
     * registerFolder set, it also adds the parent folder to observedFolders. Example:
     * /sdcard/DCIM/a.jpg registers /sdcard/DCIM. A path without '/' registers nothing.
     */
    static long getFileSizeAndRegisterFolder(LocalMediaScanner scanner,
            String filePath,
            boolean registerFolder) {
        long fileSize = -1;
        File file = new File(filePath);
        if (file.exists()) {
            fileSize = file.length();
            if (registerFolder) {
                int index = filePath.lastIndexOf('/');
                if (index != -1) {
                    String folder = filePath.substring(0, index);
                    if (!observedFolders.contains(folder)) {
                        observedFolders.add(folder);
                    }
                }
            }
        }
        return fileSize;
    }

    /**
     * Blocks until startWatchingFolders sets initialScanDone. It must not run on the LMS thread,
     * which sets the flag, and it needs instance to be non-null. An interrupt is printed and the
     * wait continues.
     */
    public static void waitForInitialScan() {
        synchronized (instance) {
            while (!initialScanDone) {
                try {
                    instance.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles file-observer events. DELETE updates the counts and tells listeners, and DELETE_SELF
     * on a folder path drops the matching watched folders. Both bits can be set in one event, and
     * each is handled on its own.
     */
    @Override
    public final void onMediaDeleted(int event,
            String filePath) {
        if (!initialScanDone) {
            log.debug( "LocalMediaScanner",
                    "onMediaDeleted, still scanning, ignore!");
            return;
        }
        log.debug( "LocalMediaScanner",
                "onMediaDeleted.called, event: %d, filePath: %s", event, filePath);
        boolean matches = false;

        if ((event & FileObserver.DELETE) == FileObserver.DELETE) {
            // The type is taken from the file extension, because only the path of the deleted file
            // is known.
            LatestMediaLoader.MediaType mediaType = typeRecognizationUtils
                .toMediaType(Path.retrieveExtension(filePath));
            DescriptionItem descriptionItem = new DescriptionItem();
            descriptionItem.setLocalFilePath(filePath);
            descriptionItem.setDeleted(true);
            // isPresent is true when the path was in the pending db. Only then are pending and
            // bytes lowered, while the total drops for any deleted file of a supported type.
            boolean isPresent = filePathHashtableHandler.removeItemHash(descriptionItem);
            if (isPresent) {
                log.debug( "LocalMediaScanner", "onMediaDeleted, file: %s is in pending db",
                        descriptionItem.getLocalFilePath());
            }

            // fire counts changed and item changed
            if (mediaType == LatestMediaLoader.MediaType.PICTURE) {
                mediaStoreScanner.pictureTotal.decrementAndGet();
                if (isPresent) {
                    // If pending is already 0 while the item was in the pending db, the count is
                    // reloaded from the pending db's stored count for type id 1 instead of going
                    // negative.
                    if (mediaStoreScanner.picturePending.get() > 0) {
                        mediaStoreScanner.picturePending.decrementAndGet();
                    } else {
                        log.warning( "LocalMediaScanner",
                                "pendingCount error, mediaType: %s", mediaType);
                        mediaStoreScanner.picturePending
                                .set(filePathHashtableHandler.getItemHashCount(1));
                    }
                    mediaStoreScanner.picturePendingBytes.addAndGet(-descriptionItem.getFileSize());
                }
                ArrayList<Object[]> eventObjects = new ArrayList<>();
                eventObjects.add(new Integer[]{mediaStoreScanner.picturePending.get(),
                        mediaStoreScanner.pictureTotal.get()});
                eventObjects.add(new Object[]{
                        descriptionItem,
                        mediaStoreScanner.picturePendingBytes.get(),
                        mediaStoreScanner.moviePendingBytes.get(),
                        mediaStoreScanner.audioPendingBytes.get(),
                        MediaModifiedState.MEDIA_DELELTED});
                instance.notifyAllListeners(mediaType, eventObjects,
                        1 | 2);
                matches = true;
            } else if (mediaType == LatestMediaLoader.MediaType.AUDIO) {
                // Audio follows the same steps with the audio counters and type id 3.
                mediaStoreScanner.audioTotal.decrementAndGet();
                if (isPresent) {
                    if (mediaStoreScanner.audioPending.get() > 0) {
                        mediaStoreScanner.audioPending.decrementAndGet();
                    } else {
                        log.warning( "LocalMediaScanner",
                                "pendingCount error, mediaType: %s", mediaType);
                        mediaStoreScanner.audioPending
                                .set(filePathHashtableHandler.getItemHashCount(3));
                    }
                    mediaStoreScanner.audioPendingBytes.addAndGet(-descriptionItem.getFileSize());
                }
                ArrayList<Object[]> eventObjects = new ArrayList<>();
                eventObjects.add(new Integer[]{mediaStoreScanner.audioPending.get(),
                        mediaStoreScanner.audioTotal.get()});
                eventObjects.add(new Object[]{
                        descriptionItem,
                        mediaStoreScanner.picturePendingBytes.get(),
                        mediaStoreScanner.moviePendingBytes.get(),
                        mediaStoreScanner.audioPendingBytes.get(),
                        MediaModifiedState.MEDIA_DELELTED});
                instance.notifyAllListeners(mediaType, eventObjects,
                        1 | 2);
                matches = true;
            } else if (mediaType == LatestMediaLoader.MediaType.VIDEO) {
                // Video follows the same steps with the movie counters and type id 2.
                mediaStoreScanner.movieTotal.decrementAndGet();
                if (isPresent) {
                    if (mediaStoreScanner.moviePending.get() > 0) {
                        mediaStoreScanner.moviePending.decrementAndGet();
                    } else {
                        log.warning( "LocalMediaScanner",
                                "pendingCount error, mediaType: %s", mediaType);
                        mediaStoreScanner.moviePending
                                .set(filePathHashtableHandler.getItemHashCount(2));
                    }
                    mediaStoreScanner.moviePendingBytes.addAndGet(-descriptionItem.getFileSize());
                }
                ArrayList<Object[]> eventObjects = new ArrayList<>();
                eventObjects.add(new Integer[]{mediaStoreScanner.moviePending.get(),
                        mediaStoreScanner.movieTotal.get()});
                eventObjects.add(new Object[]{
                        descriptionItem,
                        mediaStoreScanner.picturePendingBytes.get(),
                        mediaStoreScanner.moviePendingBytes.get(),
                        mediaStoreScanner.audioPendingBytes.get(),
                        MediaModifiedState.MEDIA_DELELTED});
                instance.notifyAllListeners(mediaType, eventObjects,
                        1 | 2);
                matches = true;
            } else {
                log.debug( "LocalMediaScanner",
                        "not supported mediaType: %s", mediaType);
                // Unsupported types still count as handled, so the unsupported-event log below is
                // not written for them.
                matches = true;
            }
        }

        // A path ending in '/' removes every watched folder that starts with the path minus that
        // slash. Example: /sdcard/DCIM/ removes /sdcard/DCIM and /sdcard/DCIM/Camera.
        if ((event & FileObserver.DELETE_SELF) == FileObserver.DELETE_SELF) {
            // folder deleted
            if (filePath.endsWith("/")) {
                String prefix = filePath.substring(0, filePath.length() - 1);
                for (int i = 0; i < observedFolders.size(); i++) {
                    String folder = observedFolders.get(i);
                    if (folder.startsWith(prefix)) {
                        // Stepping i back keeps the loop on the element that moved into the
                        // removed slot.
                        observedFolders.remove(i--);
                        log.debug( "LocalMediaScanner", "onMediaDeleted, remove, folder: %s",
                                folder);
                    }
                }
                matches = true;
            } else {
                log.debug( "LocalMediaScanner",
                        "onMediaDeleted, not a folder, ignore!, path: %s", filePath);
                matches = true;
            }
        }

        if (!matches) {
            log.debug( "LocalMediaScanner",
                    "onMediaDeleted.called, not supported event: %d", event);
        }
    }

    /**
     * On success, pending and pending bytes for the item's type drop by one item. On failure, they
     * stay the same. Either way, a counts event is sent. The total never changes here.
     */
    @Override
    public final void onMediaUploaded(DescriptionItem item, boolean success) {
        if (!initialScanDone) {
            log.debug( "LocalMediaScanner",
                    "onMediaUploaded, still scanning, ignore!");
            return;
        }

        LatestMediaLoader.MediaType mediaType = TypeRecognizationUtils.getMediaTypeForItem(item);
        if (mediaType == LatestMediaLoader.MediaType.PICTURE) {
            if (success) {
                if (mediaStoreScanner.picturePending.get() > 0) {
                    mediaStoreScanner.picturePending.decrementAndGet();
                } else {
                    log.warning( "LocalMediaScanner",
                            "pendingCount error, mediaType: %s", mediaType);
                    mediaStoreScanner.picturePending
                            .set(filePathHashtableHandler.getItemHashCount(1));
                }
                mediaStoreScanner.picturePendingBytes.addAndGet(-item.getFileSize());
            }
            ArrayList<Object[]> eventObjects = new ArrayList<>();
            eventObjects.add(new Integer[]{mediaStoreScanner.picturePending.get(),
                    mediaStoreScanner.pictureTotal.get()});
            instance.notifyAllListeners(mediaType, eventObjects, 1);
        } else if (mediaType == LatestMediaLoader.MediaType.AUDIO) {
            if (success) {
                if (mediaStoreScanner.audioPending.get() > 0) {
                    mediaStoreScanner.audioPending.decrementAndGet();
                } else {
                    log.warning( "LocalMediaScanner",
                            "pendingCount error, mediaType: %s", mediaType);
                    mediaStoreScanner.audioPending.set(filePathHashtableHandler.getItemHashCount(3));
                }
                mediaStoreScanner.audioPendingBytes.addAndGet(-item.getFileSize());
            }
            ArrayList<Object[]> eventObjects = new ArrayList<>();
            eventObjects.add(new Integer[]{mediaStoreScanner.audioPending.get(),
                    mediaStoreScanner.audioTotal.get()});
            instance.notifyAllListeners(mediaType, eventObjects, 1);
        } else if (mediaType == LatestMediaLoader.MediaType.VIDEO) {
            if (success) {
                if (mediaStoreScanner.moviePending.get() > 0) {
                    mediaStoreScanner.moviePending.decrementAndGet();
                } else {
                    log.warning( "LocalMediaScanner",
                            "pendingCount error, mediaType: %s", mediaType);
                    mediaStoreScanner.moviePending.set(filePathHashtableHandler.getItemHashCount(2));
                }
                mediaStoreScanner.moviePendingBytes.addAndGet(-item.getFileSize());
            }
            ArrayList<Object[]> eventObjects = new ArrayList<>();
            eventObjects.add(new Integer[]{mediaStoreScanner.moviePending.get(),
                    mediaStoreScanner.movieTotal.get()});
            instance.notifyAllListeners(mediaType, eventObjects, 1);
        } else {
            log.debug( "LocalMediaScanner",
                    "onMediaUploaded, not supported mediaType: %s", mediaType);
        }
    }

    /**
     * Queues STOP_WATCHING_FOLDERS (2) with no follow-up: folders and media tables are no longer
     * watched until the next scan, while the looper thread keeps running.
     */
    public final void stopScanning() {
        // Before the looper thread has created its handler, this does nothing.
        if (LooperThread.handler != null) {
            Message msg = new Message();
            msg.what = 2;
            msg.arg1 = 0;
            LooperThread.handler.sendMessage(msg);
        }
    }

    /**
     * Synchronized on this, the same monitor startWatchingFolders uses. While a rescan is pending,
     * initialScanDone is false, so further calls return early and do not queue another one. After
     * a 200 ms delay, STOP runs and then START.
     */
    public synchronized final void scheduleRescan() {
        if (!initialScanDone) {
            log.warning( "LocalMediaScanner",
                    "mInitialLocalScanningFinished is false, ignore!");
            return;
        }
        if (LooperThread.handler != null) {
            Message msg = new Message();
            msg.what = 2;
            // Clearing this makes the next START load the rules again and go through
            // RUN_EXCLUDE_PATHS.
            mediaStoreScanner.excludePrepared = false;
            msg.arg1 = 1;
            initialScanDone = false;
            LooperThread.handler.sendMessageDelayed(msg, 200);
        }
    }

    @Override
    public final boolean onSyncSettingsChanged(List<String> changedSettingsKeys) {
        synchronized (zeroClickLock) {
            if (zeroClickStarted) {
                stopZeroClickServiceIfNeeded();
            } else {
                startZeroClickServiceIfNeeded();
            }
        }
        return false;
    }

    @Override
    public final void onMediaInserted(LatestMediaLoader.MediaType mediaType, DescriptionItem item) {
        log.debug( "LocalMediaScanner", "onMediaPreInsert.called");
        if (!initialScanDone) {
            log.debug( "LocalMediaScanner",
                    "onMediaUploaded, still scanning, ignore!");
            return;
        }
        ZeroSizeDescriptionItem zeroSizeItem = new ZeroSizeDescriptionItem(this, mediaType,
                item);
        synchronized (zeroSizeItems) {
            if (!zeroSizeItems.contains(zeroSizeItem)) {
                zeroSizeItems.add(zeroSizeItem);
            }
        }
        // reset timer
        LooperThread.handler.removeCallbacks(zeroRunnable);
        LooperThread.handler.postDelayed(zeroRunnable, 4 * 1000);
    }

    /**
     * Runs on the looper thread. It re-reads each waiting file's size without registering its
     * folder. Items now larger than 0 go through insertMediaItem with -1, and the others are
     * dropped. It holds the zeroSizeItems lock and then takes pendingLock.
     * onMediaInsertedAtPosition releases the list lock before it takes pendingLock.
     */
    private Runnable zeroRunnable = new Runnable() {
        public void run() {
            synchronized (zeroSizeItems) {
                // something left
                if (zeroSizeItems.size() > 0) {
                    log.debug( "LocalMediaScanner",
                            "mZeroRunnable. zero items.size: %d", zeroSizeItems.size());
                    for (final ZeroSizeDescriptionItem zeroSizeItem : zeroSizeItems) {
                        // Replaces the item's content type with one holding the size on disk,
                        // which is -1 when the file is gone.
                        zeroSizeItem.descriptionItem.setContentType(
                                new ContentType("?",
                                getFileSizeAndRegisterFolder(LocalMediaScanner.this, zeroSizeItem.descriptionItem
                                                .getLocalFilePath(),
                                         false)));

                        if (zeroSizeItem.descriptionItem.getFileSize() > 0) {
                            insertMediaItem(zeroSizeItem.mediaType, zeroSizeItem.descriptionItem,
                                    -1);
                        } else {
                            log.debug( "LocalMediaScanner",
                                    "file: %s still with zero size, discard silently",
                                    zeroSizeItem.descriptionItem.getLocalFilePath());
                        }
                    }
                    // Each waiting item is handled once, whether it was inserted or dropped, so
                    // the list is emptied afterwards.
                    zeroSizeItems.clear();
                } else {
                    log.debug( "LocalMediaScanner", "mZeroRunnable.nothing left");
                }
            }
        }
    };

    /**
     * Puts the list at slot 2, behind two null placeholders, because notifyAllListeners reads the
     * list from index 2 when bit 4 is set. Only bit 4 is sent.
     */
    @Override
    public final void onMediaListInserted(LatestMediaLoader.MediaType mediaType,
            List<DescriptionItem> inserted) {
        ArrayList<Object[]> eventObjects = new ArrayList<>();
        eventObjects.add(null);
        eventObjects.add(null);
        eventObjects.add(new Object[]{inserted});
        instance.notifyAllListeners(mediaType, eventObjects, 4);
    }

    /**
     * Maps a deleted file's extension to a media type in onMediaDeleted.
     */
    private final TypeRecognizationUtils typeRecognizationUtils;

    /**
     * Acts only while the rules are not loaded and the change is CLIENT or CARRIER_AND_CLIENT. It
     * then loads the rules, marks them prepared and queues RUN_EXCLUDE_PATHS on the looper. This
     * is how a START that was waiting for a reload goes on to watching.
     */
    @Override
    public void onConfigChanged(ConfigChangedType configChangedType) {
        log.debug( "LocalMediaScanner",
                "onConfigChanged.called, configChangedType: %s", configChangedType);
        if (mediaStoreScanner != null && !mediaStoreScanner.excludePrepared && (configChangedType == ConfigChangedType.CLIENT
                || configChangedType == ConfigChangedType.CARRIER_AND_CLIENT
                )) {
            mediaStoreScanner.excludePathsHelper.loadRules();
            mediaStoreScanner.excludePrepared = true;
            LooperThread.handler.sendEmptyMessage(4);
        }
    }
}
