/*
 * Scans on-device media, documents, call logs and messages to decide whether a sync has pending
 * work, and to report totals per content type. Media types are read row by row from
 * LocalDescriptionFactory cursors, filtered by the exclusion rules and de-duplicated by file name.
 * Documents come from a LocalFileBrowser scan. The collected items are passed through
 * HashtableWrapper.compareWithHashtable, and hasItemsToSync also drops items already in the upload
 * queue. A volatile cancelled flag is polled between steps and by both cancel handlers, and
 * onSyncCancelled marks initial sync done only while syncInProgress is still true.
 */
package com.bridato.syncdrive.android.model.util.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.torsavio.android.sync.provider.Dataclasses$DataclassStatistics;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper;
import com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper.ContentType;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.LocalFileBrowser;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.LocalFileBrowserFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto.QueryDensity;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker.LocalContentsInfo;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.nab.Util.ContactsInterface;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.HashtableWrapper;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageException;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManager;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * One instance keeps scan state across calls: syncList, the counters and the flags below are
 * instance fields, while lock is static and shared by every instance.
 */
public class SyncServiceChecker {
	private final ExcludePathsHelper excludePathsHelper;
    private final HashtableWrapper hashtableWrapper;
    private final LocalDescriptionHelper localDescriptionHelper;
    private final Log log;
    private final Provider<SyncUtils> syncUtilsProvider;
    private final LocalFileBrowserFactory localFileBrowserFactory;
    private final LocalDescriptionFactory localDescriptionFactory;
    private final MessageManager messageManager;
    private final UploadQueue uploadQueue;
    private final SyncConfigurationPrefHelper syncConfigPrefHelper;
    private Context context;
    /**
     * Static, so it serializes the hashtable comparison in fillContentsInfo across all instances,
     * not just this one.
     */
    private static Object lock = new Object();
    /**
     * Working list built in hasItemsToSync; that method sets it back to null before returning, so
     * it holds data only during one call.
     */
    private List<DescriptionItem> syncList;
    /**
     * Only the initial value is true; getLocalContentsInfo and hasContent set it false and nothing
     * here sets it back, so after either has run, a cancellation in this instance only logs.
     */
    private volatile boolean syncInProgress = true;
    /**
     * Written only by the contacts branch of getLocalContentsInfo, from the last cursor row read.
     */
    private int itemCount = 0;
    private int itemTotal = 0;
    /**
     * This class only clears it; it is package-visible for the two cancel handlers and volatile so
     * a value set on another thread is seen by the polling loops here.
     */
    volatile boolean cancelled;

    @Inject
    public SyncServiceChecker(Context context, ExcludePathsHelper excludePathsHelper,
            HashtableWrapper hashtableWrapper,
            LocalDescriptionHelper localDescriptionHelper, Log log,
            Provider<SyncUtils> syncUtilsProvider,
            LocalFileBrowserFactory localFileBrowserFactory,
            LocalDescriptionFactory localDescriptionFactory,
            MessageManager messageManager,
            UploadQueue uploadQueue,
            SyncConfigurationPrefHelper syncConfigPrefHelper){
        this.context = context;
        this.excludePathsHelper = excludePathsHelper;
        this.hashtableWrapper = hashtableWrapper;
        this.localDescriptionHelper = localDescriptionHelper;
        this.log = log;
        this.syncUtilsProvider = syncUtilsProvider;
        this.localFileBrowserFactory = localFileBrowserFactory;
        this.localDescriptionFactory = localDescriptionFactory;
        this.messageManager = messageManager;
        this.uploadQueue = uploadQueue;
        this.syncConfigPrefHelper = syncConfigPrefHelper;
    }

    /**
     * Returns true when any enabled sync type has pending work. Media and documents are checked
     * first, and call logs and messages are consulted only when those yield nothing. With no sync
     * type enabled it returns false without scanning. A ModelException during the media scan is
     * printed and the result is treated as true.
     */
    public final boolean hasItemsToSync() throws MessageException {
        boolean itemsToSync = false;
        
        final boolean anySyncEnabled = syncConfigPrefHelper.isAnySyncEnabled();
        if (anySyncEnabled) {
            itemsToSync = true;
            try {
                if (cancelled == false) {
                    log.debug("SyncServiceChecker", "prepareLocalItems start");
                    // One query object is reused; setTypeOfItem below switches it to the current
                    // media type before each scan.
                    ListQueryDto listQueryDto = new ListQueryDto();
                    listQueryDto.setQueryDensity(QueryDensity.SLIM_QUERY);
                    List<DescriptionItem> localItemsToSync = null;
                    // Rules are loaded once here so every isExcluded call in the scans below uses
                    // the same rule set.
                    excludePathsHelper.loadRules();
                    // Types are visited in the order mediaSyncTypes lists them, and only those
                    // enabled in preferences are scanned.
                    for (String syncItem : SyncConfigurationPrefHelper.mediaSyncTypes) {
                        if (syncConfigPrefHelper.isSettingEnabled(syncItem)) {
                            log.debug("SyncServiceChecker", "prepareLocalItems - entering for %s", syncItem);
                            // Created lazily, so the list stays null when no media type is enabled
                            // and the check below then reports no items.
                            if (localItemsToSync == null) {
                                localItemsToSync = new ArrayList<DescriptionItem>();
                            }
                            if ("photos.sync".equals(syncItem)) {
                                listQueryDto.setTypeOfItem("PICTURE");
                            } else if ("videos.sync".equals(syncItem)) {
                                listQueryDto.setTypeOfItem("MOVIE");
                            } else if ("music.sync".equals(syncItem)) {
                                listQueryDto.setTypeOfItem("SONG");
                            } else if ("document.sync".equals(syncItem)) {
                                listQueryDto.setTypeOfItem("DOCUMENT");
                            }
                            // Photos, videos and music use the cursor scan with the matching
                            // exclusion category; the DOCUMENTS fallback in the ternary covers any
                            // other non-document key.
                            if (!"document.sync".equals(syncItem)) {
                                final ContentType contentType = "photos.sync".equals(syncItem) ?
                                        ContentType.PICTURES : "videos.sync".equals(syncItem) ? ContentType.VIDEOS :
                                            "music.sync".equals(syncItem) ? ContentType.MUSIC :
                                                ContentType.DOCUMENTS;
                                this.collectLocalItems(localItemsToSync, listQueryDto, contentType);
                            } else {
                                // getLocalDocs returns null when the scan was cancelled, in which
                                // case only items already collected remain.
                                final List<DescriptionItem> localDocs = this.getLocalDocs();
                                if (localDocs != null) {
                                    localItemsToSync.addAll(localDocs);
                                }
                                // An empty list becomes null so the check below treats it like the
                                // case where no type was enabled.
                                if (localItemsToSync.size() == 0) {
                                    localItemsToSync = null;
                                }
                                // the document scan ends the collection
                                break;
                            }
                        }
                    }
                    // No local candidates means no media work; the call-log and message checks
                    // further down may still turn the result true.
                    if (localItemsToSync == null || localItemsToSync.size() == 0) {
                        itemsToSync = false;
                    } else {
                        // Checked again because the scans above can stop early on cancellation and
                        // leave a partial list.
                        if (cancelled) {
                            onSyncCancelled();
                            itemsToSync = false;
                        } else {
                            if (syncList == null) {
                                syncList = new ArrayList<DescriptionItem>();
                            } else {
                                syncList.clear();
                            }
                            // The comparison result becomes the working list, replacing the one
                            // allocated or cleared just above; fillContentsInfo uses the same call
                            // to derive its unsynced counts.
                            syncList = hashtableWrapper.compareWithHashtable(localItemsToSync);
                            // Items whose file name matches one already in the upload queue are
                            // dropped, so only work not yet queued counts.
                            removeQueuedItems();
                            if (syncList != null && syncList.size() > 0) {
                                itemsToSync = true;
                            } else {
                                itemsToSync = false;
                            }
                        }
                    }
                } else {
                    onSyncCancelled();
                    itemsToSync = false;
                }
            } catch (ModelException e) {
                e.printStackTrace();
                itemsToSync = true;
            }
            // Cleared on every path so no list is kept between calls.
            syncList = null;

            if (!itemsToSync)
            {
                // For each enabled type, a missing or false synced flag in sync.prefs counts as
                // pending work, as does isBackedUp returning true. For example, with messages
                // enabled and sms.synced false, the result is true without messageManager being
                // asked.
                SharedPreferences prefs = context.getSharedPreferences("sync.prefs", Context.MODE_PRIVATE);
                if (syncConfigPrefHelper.isSettingEnabled("calllogs.sync")) {
                    if ((!prefs.getBoolean("calls.synced", false)) || messageManager.isBackedUp(MessageType.CALL)) {
                       itemsToSync = true; 
                    }
                }
                if (syncConfigPrefHelper.isSettingEnabled("messages.sync")) {
                    if ((!prefs.getBoolean("sms.synced", false)) || messageManager.isBackedUp(MessageType.SMS)) {
                        itemsToSync = true;
                    } else if ((!prefs.getBoolean("mms.synced", false)) || messageManager.isBackedUp(MessageType.MMS)) {
                       itemsToSync = true;
                    }
                }
            }

        }
        return itemsToSync;
    }

    /**
     * Clears cancellation and builds a LocalContentsInfo for one type. Contacts, call logs and
     * messages only get an unsynced count. Other types are filled by fillContentsInfo, and null is
     * returned when that check is cancelled or throws ModelException.
     */
    public final LocalContentsInfo getLocalContentsInfo(final String typeOfItem, final boolean checkSyncing) {
        // Marks this as a standalone check, so a cancellation during it does not mark initial sync
        // done.
        syncInProgress = false;
        resetCancelState(false);

        LocalContentsInfo localContentsInfo = null;
        if ("CONTACTS".equals(typeOfItem)) {
            localContentsInfo = new LocalContentsInfo(typeOfItem);
            // Reads the dataclass statistics provider: column 1 becomes the unsynced count and
            // column 0 the total, and with several rows the last row's values are kept.
            final Cursor cursor = context.getContentResolver().query(Dataclasses$DataclassStatistics.CONTENT_URI, ContactsInterface.DATACLASS_PROJECTION, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    if (cursor != null && cursor.getCount() > 0) {
                        itemCount = cursor.getInt(1);
                        itemTotal = cursor.getInt(0);
                    }
                }
                localContentsInfo.setUnsyncedCount(itemCount);

            } catch (Exception e) {
                // The failure is printed and the info object is still returned, possibly without
                // an unsynced count.
                e.printStackTrace();
            } finally {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        } else if ("CALL_LOGS".equals(typeOfItem)) {
            localContentsInfo = new LocalContentsInfo(typeOfItem);
            try {
                localContentsInfo.setUnsyncedCount(messageManager.getCount(MessageType.CALL));
            } catch (MessageException e) {
                e.printStackTrace();
            }
        } else if ("MESSAGES".equals(typeOfItem)) {
            localContentsInfo = new LocalContentsInfo(typeOfItem);
            try {
                // Messages combine both kinds; for example, 12 SMS and 3 MMS give an unsynced
                // count of 15.
                localContentsInfo.setUnsyncedCount(messageManager.getCount(MessageType.SMS) + messageManager.getCount(MessageType.MMS));
            } catch (MessageException e) {
                e.printStackTrace();
            }
        } else {
            try {
                final LocalContentsInfo localContentsInfo2 = new LocalContentsInfo(typeOfItem);
                // False from fillContentsInfo means the check was cancelled, so the partly filled
                // object is discarded and null is returned.
                final boolean completed = this.fillContentsInfo(localContentsInfo2, typeOfItem);
                if (completed) {
                    localContentsInfo = localContentsInfo2;
                } else {
                    log.warning("SyncServiceChecker", "checking get canceled!");
                }
            } catch (ModelException e) {
                e.printStackTrace();
            }
        }

        return localContentsInfo;
    }

    /**
     * Answers whether the device has anything of the given type, without building full lists.
     * Media types stop at the first usable cursor row, documents ask the file browser, contacts
     * always count as present, and call logs and messages depend on isRestored. Unrecognized types
     * give false.
     */
    public final boolean hasContent(final String typeOfItem, final boolean showMigrationScreen) {
        syncInProgress = false;
        resetCancelState(false);
        boolean hasContent = false;
        ContentType contentType = null;
        boolean listQuery = false;
        // PICTURE, SONG and MOVIE use the cursor scan with their exclusion category; DOCUMENT is
        // routed to the file browser instead.
        if ("PICTURE".equals(typeOfItem)) {
            listQuery = true;
            contentType = ContentType.PICTURES;
        } else if ("SONG".equals(typeOfItem)) {
            listQuery = true;
            contentType = ContentType.MUSIC;
        } else if ("MOVIE".equals(typeOfItem)) {
            listQuery = true;
            contentType = ContentType.VIDEOS;
        } else if ("DOCUMENT".equals(typeOfItem)) {
            listQuery = false;
            contentType = ContentType.DOCUMENTS;
        }
        if (listQuery) {
            final ListQueryDto listQueryDto = new ListQueryDto();
            listQueryDto.setTypeOfItem(typeOfItem);
            listQueryDto.setQueryDensity(QueryDensity.SLIM_QUERY);
            hasContent = this.hasDescriptionItems(listQueryDto, contentType);
        } else {
            if ("DOCUMENT".equals(typeOfItem)) {
                // The handler lets the file browser see this checker's cancelled flag during
                // hasFiles.
                final LocalFileBrowser fileBrowser = localFileBrowserFactory.create(new DocumentCheckCancelHandler(this),
                        true);
                hasContent = fileBrowser.hasFiles();

            } else if ("CONTACTS".equals(typeOfItem)) {
                hasContent = true;
            } else if ("CALL_LOGS".equals(typeOfItem)) {
                try {
                    // A MessageException is printed and leaves the answer false.
                    hasContent = messageManager.isRestored(MessageType.CALL);
                } catch (MessageException e) {
                    e.printStackTrace();
                }
            } else if ("MESSAGES".equals(typeOfItem)) {
                try {
                    // Either MMS or SMS being restored is enough.
                    if(messageManager.isRestored(MessageType.MMS) || messageManager.isRestored(MessageType.SMS)){
                        hasContent = true;
                    }
                } catch (MessageException e) {
                    e.printStackTrace();
                }
            } else {
                log.debug("SyncServiceChecker", "hasContentsOf, not supported: %s", typeOfItem);
            }
        }
        log.debug("SyncServiceChecker", "typeOfItem: %s, hasContent: %b", typeOfItem, hasContent);
        return hasContent;
    }

    /**
     * Walks the media cursor, appending each item that has a local path and is not excluded, and
     * returns the summed byte size of the files it finds. A file with positive length gets that
     * length written into its content type, which calculateSize reads later. An item whose file
     * name matches an earlier one is not appended again. A cursor that cannot be opened, or that
     * is empty, gives 0 and leaves the list unchanged. Example: two distinct files of 100 and 250
     * bytes return 350 and add two items.
     */
    private long collectLocalItems(final List<DescriptionItem> localItems, final ListQueryDto listQueryDto, ContentType contentType) {
        Cursor c = null;
        try {
            c = localDescriptionFactory.getListCursor(context, listQueryDto);
        } catch (ModelException ex) {
            this.log.debug("SyncServiceChecker", "e: %s", ex.getMessage());
        }
        long totalSizeOfItems = 0L;
        try {
            // The first moveToNext puts the cursor on row 0, and the loop runs until it moves past
            // the last row.
            if (c != null && c.getCount() > 0) {
                c.moveToNext();

                // Skip duplicate items
                final Set<String> foundItems = new HashSet<String>();
                while (!c.isAfterLast()) {
                    // Polled once per row; the size counted so far is returned, and the list keeps
                    // the items already added.
                    if (cancelled) {
                        onSyncCancelled();
                        localDescriptionHelper.closeCursor(c);
                        return totalSizeOfItems;
                    }
                    final DescriptionItem di = localDescriptionFactory.createDescriptionItemFromCursor(c, listQueryDto, context, false);
                    if (di != null)
                    {
                        if (!(TextUtils.isEmpty(di.getLocalFilePath()))) {
                            if (!excludePathsHelper.isExcluded(di.getLocalFilePath(), contentType)) {
                                // A missing or empty file leaves size at -1 or 0, so it gets no
                                // size and adds nothing to the total, but it is still appended.
                                long size = -1L;
                                final String path = di.getLocalFilePath();
                                File file = new File(path);
                                if (file.exists()) {
                                    size = file.length();
                                }

                                if (size > 0) {
                                    di.getContentType().setSize(size);
                                    totalSizeOfItems += size;
                                }
                                // check for duplicates
                                if (!foundItems.contains(di.getFileName())) {
                                    localItems.add(di);
                                    foundItems.add(di.getFileName());
                                }
                            }
                        }
                    }
                    c.moveToNext();
                }
            }
        } finally {
            // Runs on every exit, including the cancellation return.
            localDescriptionHelper.closeCursor(c);
        }
        return totalSizeOfItems;
    }
    /**
     * Returns true as soon as one row maps to a non-excluded item with a local path, so it scans
     * only up to the first match. Cancellation and a ModelException from opening the cursor both
     * give false.
     */
    private boolean hasDescriptionItems(final ListQueryDto listQueryDto, ContentType contentType) {
        Cursor c = null;
        try {
            c = localDescriptionFactory.getListCursor(context, listQueryDto);
            boolean hasContent = false;
            if (c != null && c.getCount() > 0) {
                c.moveToNext();

                while (!c.isAfterLast() && !hasContent) {
                    if (cancelled) {
                        onSyncCancelled();
                        localDescriptionHelper.closeCursor(c);
                        return false;
                    }
                    final DescriptionItem di = localDescriptionFactory.createDescriptionItemFromCursor(c, listQueryDto, context, false);
                    if (di != null)
                    {
                        if (!(TextUtils.isEmpty(di.getLocalFilePath()))) {
                            if (!excludePathsHelper.isExcluded(di.getLocalFilePath(), contentType)) {
                                hasContent = true;
                                log.debug("SyncServiceChecker", "item: %s", di.getLocalFilePath());
                            }
                        }
                    }
                    c.moveToNext();
                }
            }
            if (hasContent) {
                log.debug("SyncServiceChecker", "hasDescriptionItemsFromCursor, type: %s", listQueryDto.getTypeOfItem());
            }
            return hasContent;
        } catch (ModelException ex) {
            this.log.debug("SyncServiceChecker", "e: %s", ex.getMessage());
            return false;
        } finally {
            localDescriptionHelper.closeCursor(c);
        }
    }

    /**
     * Runs a full document scan through a LocalFileBrowser whose cancel handler reads this
     * checker's flag. Returns null if cancelled, and callers treat that as a cancelled check;
     * otherwise returns the browser's description items.
     */
    private List<DescriptionItem> getLocalDocs() throws ModelException {
        log.debug("SyncServiceChecker", "getLocalDocs start");
        final LocalFileBrowser fileBrowser = localFileBrowserFactory.create(new LocalDocsCancelHandler(this),
            true);
        fileBrowser.getFiles();
        // The flag is checked only after the scan returns, so the results of a cancelled scan are
        // never read.
        if (cancelled) {
            onSyncCancelled();
            log.verbose("SyncServiceChecker", "fileBrowser.search() was cancelledByUser");
            return null;
        }
        final List<DescriptionItem> docItems = fileBrowser.getDescriptionItems();

        log.verbose("SyncServiceChecker", "all document files count=%d",
                docItems.size());
        return docItems;
    }

    /**
     * Clears both this checker's flag and the hashtable wrapper's cancel flag, so an earlier
     * cancellation does not stop a new check.
     */
    private void resetCancelState(final boolean showMigrationScreen) {
        cancelled = false;
        hashtableWrapper.setCancelledByUser(false);
    }

    /**
     * Marks initial sync done only while syncInProgress is still true; otherwise it just logs.
     */
    private void onSyncCancelled() {
        if (syncInProgress) {
            log.debug("SyncServiceChecker", "Sync was cancelled!");
            final SyncUtils syncUtils = syncUtilsProvider.get();
            syncUtils.markInitialSyncDone();

        } else {
            log.debug("SyncServiceChecker", "operation is not part of sync, ignore");
        }
    }

    /**
     * While the upload queue is uploading, removes from syncList every item whose file name equals
     * a queued item's; null entries and null names are skipped. A removal shifts later items left,
     * so i steps back and the inner loop breaks to re-examine slot i. Example: syncList [a, b, c]
     * with queue [b] removes b at i=1, steps back to 0, and the next pass checks c at index 1.
     */
    private void removeQueuedItems() {
        if (uploadQueue.isUploading()) {
            final List<DescriptionItem> queueList = uploadQueue.getDescriptionItems();
            for (int i = 0; i < syncList.size(); ++i) {
                for (int k = 0; k < queueList.size(); ++k) {
                    final DescriptionItem qItem = queueList.get(k);
                    if (qItem != null) {
                        final String qItemName = qItem.getFileName();
                        if (qItemName != null) {
                            final DescriptionItem syncItem = syncList.get(i);
                            if (syncItem != null) {
                            	if (qItemName.equals(syncItem.getFileName())) {
                            		log.verbose("SyncServiceChecker", "remove syncList item: %s, queueList.size: %d", syncList.get(i).getFileName(), queueList.size());
                            		syncList.remove(i);
                            		--i;
                            		break;
                            	}
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * @param localContentsInfo the dto to fill out
     * @param typeOfItem        the type of the item to check
     * @return true if was not canceled, false if it was canceled.
     * @throws ModelException
     */
    private boolean fillContentsInfo(LocalContentsInfo localContentsInfo, final String typeOfItem) throws ModelException {
        // Checked before any work so a cancelled check returns at once.
        if (cancelled) {
            onSyncCancelled();
            return false;
        }
        // Any type other than PICTURE, SONG or MOVIE uses the DOCUMENTS exclusion category.
        ContentType contentType;
        if ("PICTURE".equals(typeOfItem)) {
            contentType = ContentType.PICTURES;
        } else if ("SONG".equals(typeOfItem)) {
            contentType = ContentType.MUSIC;
        } else if ("MOVIE".equals(typeOfItem)) {
            contentType = ContentType.VIDEOS;
        } else {
            contentType = ContentType.DOCUMENTS;
        }
        List<DescriptionItem> localItems = new ArrayList<DescriptionItem>();
        final ListQueryDto listQueryDto = new ListQueryDto();
        listQueryDto.setTypeOfItem(typeOfItem);
        listQueryDto.setQueryDensity(QueryDensity.SLIM_QUERY);
        // Totals cover every local candidate; the unsynced fields further down cover only what the
        // hashtable comparison returns.
        if (!"DOCUMENT".equals(typeOfItem)) {
            final long localContentSize = this.collectLocalItems(localItems, listQueryDto, contentType);
            localContentsInfo.setTotalSize(localContentSize);
            localContentsInfo.setTotalCount(localItems.size());
        } else {
            // A null list means the document scan was cancelled, which is reported to the caller
            // as false.
            localItems = this.getLocalDocs();
            if (localItems == null) {
                return false;
            }
            if (localItems != null) {
                // Document sizes are summed from the items' content types, since no cursor pass
                // computed a total for them.
                final long localContentSize = calculateSize(localItems);
                localContentsInfo.setTotalSize(localContentSize);
                localContentsInfo.setTotalCount(localItems.size());
            }
        }

        // With no local items the unsynced fields stay unset, and the check still counts as
        // completed.
        if (localItems != null && localItems.size() != 0) {
            // Checked again after the scan so a cancel that arrived during it skips the
            // comparison.
            if (cancelled) {
                onSyncCancelled();
                return false;
            }
            List<DescriptionItem> itemsNotFound = null;
            synchronized (SyncServiceChecker.lock) {
                itemsNotFound = hashtableWrapper.compareWithHashtable(localItems);
            }
            if (itemsNotFound != null) {
                // Count and size cover only the returned items; for example, 40 local photos of
                // which 3 come back give an unsynced count of 3 and those three files' summed
                // size.
                long notFoundContentSize = calculateSize(itemsNotFound);
                localContentsInfo.setUnsyncedCount(itemsNotFound.size());
                localContentsInfo.setUnsyncedSize(notFoundContentSize);
            } else {
                log.debug("SyncServiceChecker", "item is null!");
            }
            log.debug("SyncServiceChecker", "localContentsInfo: %s", localContentsInfo);
        }
        return true;
    }

    /**
     * Sums each item's content-type size, and an empty list gives 0. The sizes are whatever
     * collectLocalItems or the file browser stored on each item.
     */
    private long calculateSize(final List<DescriptionItem> items) {
        long contentSize = 0L;
        for (final DescriptionItem item : items) {
            contentSize += item.getContentType().getSize();
        }
        return contentSize;
    }
}
