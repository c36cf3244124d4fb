/*
 * Turns user download requests for single items, item lists, folders, groups, shares and queries
 * into download file actions, grouped into numbered batches. Each public entry point first passes
 * canStartDownload, which keeps restores and normal downloads from overlapping. Single plain items
 * are queued on the caller's thread. Every other request runs on a new worker thread in
 * startDownloadTask, which expands it into file items and hands them to enqueueItems to be
 * deduplicated and queued one by one. Toasts and progress notifications are posted through a
 * main-looper handler so the worker thread can raise them, and each startProgressNotification must
 * be paired with a cancelProgressNotification carrying the returned timestamp.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.PathListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareResourcesQueryDto;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.util.CancelAllDownloadTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.model.workers.FileController;
import com.bridato.syncdrive.android.model.workers.FileControllerImpl;
import com.bridato.syncdrive.android.model.workers.PlaylistQueryController;
import com.bridato.syncdrive.android.model.workers.ShareResourcesQueryController;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DownloadFileActionFactory;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Apart from the last FileAction created, it keeps no per-request state; every collaborator is
 * injected, so requests from several worker threads coordinate only through the static lock and
 * the holder's list monitor.
 */
public class DownloadHelper implements Constants {
    /**
     * Source of the items already queued, used to skip duplicates, and of the restore-in-progress
     * flag read by canStartDownload.
     */
    private final DownloadDescriptionItemHolder downloadItemHolder;

    /**
     * Supplies batch ids, per-batch cancellation checks and whether any download is active.
     */
    final DownloadQueue downloadQueue;

    final Log log;

    final NotificationManager notificationManager;

    final NotificationCreator notificationCreator;

    /**
     * Bound to the main looper so toasts and notification calls made from worker threads run on
     * the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    private final Provider<BundleHelper> bundleHelperProvider;

    private final DownloadFileActionFactory fileActionFactory;

    final PlaylistQueryController playlistQueryController;

    final ShareResourcesQueryController shareResourcesQueryController;

    final FileController fileController;

    /**
     * Replaced on every queueItem call, so getFileAction returns the action of the most recently
     * queued item, not one for the whole batch.
     */
    private FileAction fileAction = null;

    final ToastFactory toastFactory;

    /**
     * Static, so enqueueItems bodies from every instance and thread run one at a time and the
     * items of one batch are queued without interleaving with another batch.
     */
    static Object lock = new Object();

    private final WarningFactory warningFactory;

    private final Context context;

    private final Provider<CancelAllDownloadTask> cancelAllDownloadTaskProvider;

    private final ApiConfigManager apiConfigManager;

    final CsDtoBuilder csDtoBuilder;

    final RemoteDescriptionFactory remoteDescriptionFactory;

    /**
     * Only stores the injected collaborators; no work is started here.
     */
    @Inject
    public DownloadHelper(ToastFactory toastFactory, DownloadDescriptionItemHolder downloadItemHolder,
            Provider<BundleHelper> bundleHelperProvider, DownloadFileActionFactory fileActionFactory,
            PlaylistQueryController playlistQueryController,
            ShareResourcesQueryController shareResourcesQueryController, FileController fileController,
            NotificationManager notificationManager, NotificationCreator notificationCreator,
            DownloadQueue downloadQueue, Log log,
            Provider<CancelAllDownloadTask> cancelAllDownloadTaskProvider,
            WarningFactory warningFactory, Context context, ApiConfigManager apiConfigManager,
            RemoteDescriptionFactory remoteDescriptionFactory, CsDtoBuilder csDtoBuilder) {
        this.toastFactory = toastFactory;
        this.downloadItemHolder = downloadItemHolder;
        this.bundleHelperProvider = bundleHelperProvider;
        this.fileActionFactory = fileActionFactory;
        this.playlistQueryController = playlistQueryController;
        this.shareResourcesQueryController = shareResourcesQueryController;
        this.fileController = fileController;
        this.notificationManager = notificationManager;
        this.notificationCreator = notificationCreator;
        this.downloadQueue = downloadQueue;
        this.log = log;
        this.cancelAllDownloadTaskProvider = cancelAllDownloadTaskProvider;
        this.warningFactory = warningFactory;
        this.context = context;
        this.apiConfigManager = apiConfigManager;
        this.remoteDescriptionFactory = remoteDescriptionFactory;
        this.csDtoBuilder = csDtoBuilder;
    }

    /**
     * Folders become a query expanded on a worker thread, group items go to startDownloadTask, and
     * any other item is queued on the calling thread as a batch of one.
     */
    public final void downloadItem(DescriptionItem descItem, boolean isDlNew, boolean wifiOnly) {
        // Passing false marks this as a normal download, so it is refused with a warning while a
        // restore is running.
        if (canStartDownload(false)) {
            // if it is folder, query files in the specific folder recursively
            if (descItem instanceof FolderDescriptionItem) {
                // A non-empty share uid means the folder is shared with the user, so its files are
                // listed by share uid and location; otherwise the folder's path is listed.
                if (!TextUtils.isEmpty(descItem.getShareUid())) {
                    ShareResourcesQueryDto queryDto = new ShareResourcesQueryDto();
                    queryDto.setTypeOfItem("FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME");
                    queryDto.setShareUid(descItem.getShareUid());
                    queryDto.setShareLocation(((FolderDescriptionItem) descItem).getShareLocation());
                    queryDto.setSubFolderLink(((FolderDescriptionItem) descItem).getSubFolderLink());
                    queryDto.setServer(descItem.getServer());

                    // download query
                    downloadQuery(queryDto, false, false);
                } else {

                    // the chosen folder's own path, as opening the folder lists it
                    String path = ((FolderDescriptionItem) descItem).getParentPath();
                    // Appends the title to the parent path with exactly one separator: parent
                    // "/Docs" or "/Docs/" with title "Work" both give "/Docs/Work/".
                    ListQueryDto queryDto = new PathListQueryDto((path.endsWith(File.separator) ? path
                            : path + File.separator) + descItem.getTitle() + File.separator);
                    queryDto.setRepoName(descItem.getRepoName());
                    // Asks for all item types, sorted by name ascending, starting at item 1, the
                    // same settings used for the other listing queries here.
                    queryDto.setTypeOfItem("ALL");
                    SortInfoDto sortInfo = new SortInfoDto();
                    sortInfo.setField("name");
                    sortInfo.setSortType("asc");

                    queryDto.setMode(1);
                    queryDto.setSorting(sortInfo);
                    queryDto.setStartItem(1);

                    // download query
                    downloadQuery(queryDto, false, false);
                }
            } else {        // otherwise, normal download
                // A mutable list is needed because getOverallDownloadSize removes skipped entries
                // from it in place.
                List<DescriptionItem> items = new ArrayList<DescriptionItem>();
                items.add(descItem);

                if (descItem instanceof GroupDescriptionItem) {
                    // Group items must be expanded into their member files, which happens on the
                    // worker thread.
                    startDownloadTask(items, null, null, false, false);
                } else {
                    // After this call items either still holds descItem or is empty because the
                    // item has no download url or is already queued.
                    long overallSize = getOverallDownloadSize(items);
                    final int batchCount = items.size();

                    // A count of 0 means the item was dropped as a duplicate or as lacking a url,
                    // and the user is told it is already queued.
                    if (batchCount > 0) {
                        long batchId = downloadQueue.nextBatchId();
                        // Starts a new batch whose only item is also its first item.
                        queueItem(batchId, descItem, true, overallSize, batchCount, false, false);
                    } else {
                        showMessage(R.string.download_item_already_queued_toast, false);
                    }
                }
            }
        }
    }

    /**
     * Walks the list backwards so that items.remove(i) does not shift entries not yet visited, and
     * sums the content sizes of the kept items. It changes the caller's list: for sizes 10, 20 and
     * 30 where the second item is already queued, it returns 40 and leaves two items.
     */
    private long getOverallDownloadSize(List<DescriptionItem> items) {
        long overallSize = 0;
        // Read once; isAlreadyQueued holds this list's monitor while scanning it.
        List<DescriptionItem> downloadedItems = downloadItemHolder.getItems();
        for (int i = items.size() - 1; i >= 0; --i) {
            DescriptionItem item = items.get(i);
            if (TextUtils.isEmpty(item.getDownloadUrl(apiConfigManager))
                    || isAlreadyQueued(downloadedItems, item)) {
                log.debug("DownloadHelper", "getOverallDownloadSize: skipping item already on the list: %s",
                        item.getDownloadUrl(apiConfigManager));
                // Removing here also guarantees that every item reaching isAlreadyQueued later has
                // a non-empty download url.
                items.remove(i);
            } else {
                overallSize += item.getContentType().getSize();
            }
        }
        return overallSize;
    }

    /**
     * Posts the toast to the main thread so it can be called from the worker thread started in
     * startDownloadTask; long toasts are used for failures and short ones for progress hints.
     */
    private void showMessage(int messageId, boolean isShort) {
        handler.post(new Runnable() {

            public void run() {
                toastFactory.makeToastFromResId(messageId, (isShort) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Scans newest to oldest, compares download urls after normalizeUrl, and returns on the first
     * match. The item's url must be non-empty, as getOverallDownloadSize ensures, because a null
     * url would throw on equals.
     */
    private boolean isAlreadyQueued(List<DescriptionItem> list, DescriptionItem item) {
        synchronized (list) {
            for (int j = list.size() - 1; j >= 0; --j) {
                DescriptionItem queuedItem = list.get(j);

                String newUrl = normalizeUrl(item.getDownloadUrl(apiConfigManager));
                String oldUrl = normalizeUrl(queuedItem.getDownloadUrl(apiConfigManager));

                if (newUrl.equals(oldUrl)) {
                    return true;
                }
            }

            return false;
        }
    }

    private static String normalizeUrl(String url) {
        return (!TextUtils.isEmpty(url)) ? url.replace("%3A443", "").replace(":443", "") : url;
    }

    /**
     * Builds the download bundle for one item and runs a new FileAction for the batch; the
     * returned result decides whether enqueueItems goes on with the next item.
     */
    final boolean queueItem(final long batchId, DescriptionItem item, boolean isFirst, long overallSize,
            int batchCount, boolean setViewShared, boolean wifiOnly) {
        // The Provider yields a BundleHelper for this call, and its bundle is the base that the
        // batch keys below are added to.
        Bundle data = bundleHelperProvider.get().createDownloadBundle(item);

        List<DescriptionItem> items = new ArrayList<DescriptionItem>();
        items.add(item);

        DescriptionContainer<DescriptionItem> descriptionContainer = new DescriptionContainer<DescriptionItem>();
        descriptionContainer.setResultList(items);
        // The item travels wrapped in a one-element DescriptionContainer under this key.
        data.putSerializable("description_container", descriptionContainer);
        // is_first marks the first item of a batch, while overall_size and batch_item_count
        // describe the whole batch rather than this item.
        data.putBoolean("is_first", isFirst);
        data.putLong("overall_size", overallSize);
        data.putInt("batch_item_count", batchCount);
        // enqueueItems passes its restore flag as setViewShared, so restore requests are queued
        // with checkSpace false and normal downloads with checkSpace true.
        data.putBoolean("checkSpace", !setViewShared);
        data.putBoolean("wifiOnly", wifiOnly);

        fileAction = fileActionFactory.create(batchId);

        return fileAction.execute(data, null);
    }

    /**
     * add the DescriptionItems into download queue
     *
     * @see DescriptionItem
     */
    public final void downloadItems(final List<DescriptionItem> items, boolean isRestore, boolean wifiOnly) {
        // The isRestore flag reaches both the start gate and the bundles, so restores pass
        // canStartDownload only while another restore runs or no download is active.
        startDownloadTask(items, null, null, isRestore, wifiOnly);
    }

    /**
     * start downloadTask to download multiple files
     */
    private void startDownloadTask(final List<DescriptionItem> items, final QueryDto query,
            final ShareDescriptionItem shareItem, final boolean isRestore, final boolean wifiOnly) {
        if (canStartDownload(isRestore)) {
            final Thread t = new Thread(new Runnable() {
                public void run() {
                    if (query != null) {
                        // true makes queryItems show the preparing toast and its own progress
                        // notification.
                        List<DescriptionItem> descItems = queryItems(query, true);

                        if (descItems != null) {
                            List<DescriptionItem> items = new ArrayList<DescriptionItem>();

                            for (DescriptionItem descItem : descItems) {
                                // Folder entries are dropped; only the file entries returned by
                                // the query are queued.
                                if (!(descItem instanceof FolderDescriptionItem)) {
                                    // share folder share UID
                                    if (query instanceof ShareResourcesQueryDto) {
                                        // Files from a shared-folder query are stamped with that
                                        // query's share uid.
                                        descItem.setShareUid(((ShareResourcesQueryDto) query).getShareUid());
                                    }
                                    items.add(descItem);
                                }
                            }

                            enqueueItems(items, isRestore, wifiOnly);
                        }

                    } else if (shareItem != null) {
                        // A null result means nothing was found and the toast was already shown,
                        // so nothing is enqueued.
                        List<DescriptionItem> shareResourceItems = collectShareResources(shareItem);

                        if (shareResourceItems != null) {
                            enqueueItems(shareResourceItems, isRestore, wifiOnly);
                        }
                    }
                    else if (items != null) {
                        // Groups are expanded and their files appended after the plain items, so
                        // everything in the request is queued as a single batch.
                        List<GroupDescriptionItem> groupItems = new ArrayList<GroupDescriptionItem>();
                        List<DescriptionItem> normalItems = new ArrayList<DescriptionItem>();
                        for (DescriptionItem item : items) {
                            if (item instanceof GroupDescriptionItem) {
                                groupItems.add((GroupDescriptionItem) item);
                            } else {
                                normalItems.add(item);
                            }
                        }

                        if (groupItems.size() > 0) {
                            List<DescriptionItem> collectedItems = collectGroupItems(groupItems);

                            normalItems.addAll(collectedItems);
                        }

                        enqueueItems(normalItems, isRestore, wifiOnly);
                    }
                }
            });

            t.start();
        }
    }

    /**
     * Lists each group's files, using a ListQueryDto for the user's own groups and a
     * ShareResourcesQueryDto for shared ones. A ModelException stops the remaining groups but
     * keeps what was collected, and the progress notification is cancelled in both cases.
     */
    private List<DescriptionItem> collectGroupItems(List<GroupDescriptionItem> groupItems) {
        List<DescriptionItem> collectedItems = new ArrayList<DescriptionItem>();

        showMessage(R.string.download_preparing_toast, true);

        final long startTimestamp = startProgressNotification();

        try {
            PlaylistQueryController queryController = playlistQueryController;
            for (GroupDescriptionItem item : groupItems) {
                // An empty share uid marks the user's own group.
                if (TextUtils.isEmpty(item.getShareUid())) {
                    ListQueryDto query = new ListQueryDto();
                    SortInfoDto sortInfo = new SortInfoDto();
                    sortInfo.setField("name");
                    sortInfo.setSortType("asc");
                    query.setMode(1);
                    query.setSorting(sortInfo);
                    query.setStartItem(1);
                    query.setCollectionName(item.getCollectionName());
                    query.setCollectionName(item.getGroupUID());
                    query.setAlbumName(item.getCollectionName());
                    if (item instanceof SongGroupsDescriptionItem) {
                        query.setTypeOfItem("SONG_WITH_SPECIFIC_PLAYLIST");
                    } else if (item instanceof VideoCollectionsDescriptionItem) {
                        query.setTypeOfItem("MOVIES_WITH_SPECIFIC_COLLECTION");
                    } else if (item instanceof PictureAlbumsDescriptionItem) {
                        query.setTypeOfItem("PICTURES_WITH_SPECIFIC_ALBUM");
                    }

                    // Groups of any other subtype leave the type empty and are skipped without
                    // querying.
                    if (!TextUtils.isEmpty(query.getTypeOfItem())) {
                        List<DescriptionItem> entries = queryController.fetchAllPages(query);

                        if (entries != null && !entries.isEmpty()) {
                            collectedItems.addAll(entries);
                        }
                    }
                } else {
                    ShareResourcesQueryDto query = new ShareResourcesQueryDto();
                    if (item instanceof PictureAlbumsDescriptionItem) {
                        query.setTypeOfItem("PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME");
                    } else if (item instanceof VideoCollectionsDescriptionItem) {
                        query.setTypeOfItem("VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME");
                    } else if (item instanceof SongGroupsDescriptionItem) {
                        query.setTypeOfItem("SONG_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME");
                    } else {
                        log.warning("DownloadHelper", "not supported descItem: %s", item);
                        continue;
                    }
                    query.setShareUid(item.getShareUid());
                    query.setShareLocation(item.getShareLocation());
                    query.setServer(item.getServer());

                    // queryShareResources handles its own failures and returns null, which adds
                    // nothing for this group.
                    List<DescriptionItem> sharedItems = queryShareResources(query);
                    if (sharedItems != null) {
                        collectedItems.addAll(sharedItems);
                    }
                }
            }
        } catch (ModelException e) {
            e.printStackTrace();
            showMessage(R.string.download_items_load_failed_toast, false);
        }

        cancelProgressNotification(startTimestamp);
        return collectedItems;
    }

    /**
     * Applies name-ascending sorting, mode 1 and start item 1 to the caller's query, then fetches
     * every page. Returns an empty list when nothing matches and null after a failure toast.
     */
    private List<DescriptionItem> queryShareResources(ShareResourcesQueryDto query) {
        List<DescriptionItem> entries = null;

        try {
            entries = new ArrayList<DescriptionItem>();

            SortInfoDto sortInfoDto = new SortInfoDto();
            sortInfoDto.setField("name");
            sortInfoDto.setSortType("asc");

            query.setMode(1);
            query.setSorting(sortInfoDto);
            query.setStartItem(1);

            List<DescriptionItem> shareEntries = playlistQueryController.fetchAllPages(query);
            if (shareEntries != null && !shareEntries.isEmpty()) {
                entries.addAll(shareEntries);
            }
        } catch (ModelException e) {
            e.printStackTrace();
            showMessage(R.string.download_items_load_failed_toast, false);
            entries = null;
        }

        return entries;
    }

    /**
     * Walks the share's resource summary groups and turns each resource into file items: folders
     * are listed, playlists are queried, other resources are converted one by one. A share without
     * groups returns an empty list and shows nothing; otherwise an empty result shows a toast and
     * becomes null.
     */
    private List<DescriptionItem> collectShareResources(ShareDescriptionItem shareItem) {
        List<DescriptionItem> result = new ArrayList<DescriptionItem>();
        if (shareItem.getResourceSummaryGroupCount() > 0) {
            List<ShareResourceDescriptionItem> shareResources;
            showMessage(R.string.download_preparing_toast, true);

            final long startTimestamp = startProgressNotification();

            for (ResourceSummaryGroup group : shareItem.getResourceSummaryGroups()) {
                shareResources = null;
                try {
                    // Contact and groups summary groups yield null and add nothing; a failed load
                    // shows a toast and the loop moves to the next group.
                    shareResources = CsDtoBuilder.isContactGroup(group) || CsDtoBuilder.isGroupsGroup(group) ? null
                            : shareResourcesQueryController.loadAllShareResources(shareItem.getContentToken(),
                            group.getType(), group.getSubType(), 40, false);
                } catch (ModelException e) {
                    showMessage(R.string.shared_item_open_failed_toast, true);
                }

                if (shareResources != null) {
                    int exceptionCount = 0;
                    for (ShareResourceDescriptionItem item : shareResources) {
                        // receive share items...
                        if (CsDtoBuilder.isContactGroup(item) || CsDtoBuilder.isGroupsGroup(item)
                                || "playlist".equalsIgnoreCase(item.getType())
                                || CsDtoBuilder.isFolderGroup(item)) {
                            if (CsDtoBuilder.isFolderGroup(item)) {
                                ShareResourcesQueryDto folderQuery = new ShareResourcesQueryDto();

                                folderQuery
                                        .setTypeOfItem("FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME");
                                folderQuery.setShareUid(shareItem.getContentToken());
                                folderQuery.setShareLocation(item.getLocation());
                                // Folder and playlist queries ask getShareResourceHref with false
                                // and true respectively for the server value.
                                folderQuery.setServer(remoteDescriptionFactory.getShareResourceHref(item, false));

                                // false because the progress notification started above already
                                // covers this listing.
                                List<DescriptionItem> descItems = queryItems(folderQuery, false);
                                if (descItems != null) {
                                    if (descItems.size() > 0) {
                                        for (DescriptionItem descItem : descItems) {
                                            if (!(descItem instanceof FolderDescriptionItem)) {
                                                // share folder share UID
                                                descItem.setShareUid(folderQuery.getShareUid());
                                                result.add(descItem);
                                            }
                                        }
                                    }
                                }
                            } else if ("playlist".equalsIgnoreCase(item.getType())) {
                                ShareResourcesQueryDto query = new ShareResourcesQueryDto();
                                if ("image".equalsIgnoreCase(item.getSubType())) {
                                    query.setTypeOfItem("PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME");
                                } else if ("video".equalsIgnoreCase(item.getSubType())) {
                                    query.setTypeOfItem("VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME");
                                } else if ("audio".equalsIgnoreCase(item.getSubType())) {
                                    query.setTypeOfItem("SONG_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME");
                                } else {
                                    log.warning("DownloadHelper", "not supported type: %s, subType: %s",
                                            item.getType(), item.getSubType());
                                    continue;
                                }

                                query.setShareUid(shareItem.getContentToken());
                                query.setShareLocation(item.getLocation());
                                query.setServer(remoteDescriptionFactory.getShareResourceHref(item, true));

                                List<DescriptionItem> sharedItems = queryShareResources(query);
                                if (sharedItems != null) {
                                    result.addAll(sharedItems);
                                }
                            } else {
                                log.warning("DownloadHelper", "not supported type: %s", item.getType());
                                continue;
                            }
                            // Skips the one-to-one conversion below for every resource already
                            // handled in this branch.
                            continue;
                        }

                        try {
                            // Every other resource is converted directly into a single
                            // downloadable item.
                            DescriptionItem descItem = remoteDescriptionFactory.createShareItem(shareItem, item,
                                    csDtoBuilder);
                            result.add(descItem);
                        } catch (ModelException e) {
                            final long size = item.getSize();
                            // empty files are skipped without counting them as failures
                            if (size > 0) {
                                e.printStackTrace();
                                exceptionCount++;
                            } else {
                                log.debug("DownloadHelper", "empty file: %s is ignored siliently!",
                                        item.getName());
                            }
                        }
                    }

                    if (exceptionCount > 0) {
                        log.warning("DownloadHelper", "%d items failed to add into download queue",
                                exceptionCount);
                    }
                }
            }

            // Cancelled once, after all groups, using the timestamp from the matching start call.
            cancelProgressNotification(startTimestamp);

            // An empty result is reported to the user and turned into null so startDownloadTask
            // enqueues nothing.
            if (result.size() == 0) {
                showMessage(R.string.download_nothing_found_toast, true);
                result = null;
            }
        }
        return result;
    }

    /**
     * get DescriptionItems from fileController, and then return them
     *
     * @see FileControllerImpl
     */
    private List<DescriptionItem> queryItems(QueryDto query, boolean progressNotification) {
        List<DescriptionItem> result = null;
        long startTimestamp = -1;

        if (progressNotification) {
            showMessage(R.string.download_preparing_toast, true);

            startTimestamp = startProgressNotification();
        }

        // Only the concrete FileControllerImpl provides getAllItems, so the field is cast to reach
        // it.
        if (fileController instanceof FileControllerImpl) {
            FileControllerImpl fileController = (FileControllerImpl) this.fileController;
            try {
                result = fileController.getAllItems(query);
            } catch (ModelException e) {
                e.printStackTrace();
                showMessage(R.string.download_items_load_failed_toast, false);
                result = null;
            }
        }

        if (progressNotification) {
            cancelProgressNotification(startTimestamp);
        }
        return result;
    }

    /**
     * Queues a whole request as one batch under the static lock. Queuing stops at the first item
     * whose action fails or once the batch is cancelled, leaving later items unqueued. Null or
     * empty input shows a nothing-found toast; input that dedup empties shows an already-queued
     * toast, in restore or download wording chosen by isDlNew.
     */
    private void enqueueItems(List<DescriptionItem> items, boolean isDlNew, boolean wifiOnly) {
        synchronized (lock) {
            if (items != null && items.size() > 0) {
                // Taken before getOverallDownloadSize shrinks the list, so the singular or plural
                // wording reflects the requested count: three requested items that are all queued
                // already give the plural toast.
                final boolean isSingeDisplay = items.size() < 2;
                long overallSize = getOverallDownloadSize(items);
                int batchCount = items.size();
                // The id is drawn before the count check, so a request that turns out to be all
                // duplicates still uses up a batch id.
                long batchId = downloadQueue.nextBatchId();
                boolean isFirst;

                if (batchCount > 0) {
                    isFirst = true;
                    for (DescriptionItem item : items) {
                        // Checked before every item so a cancel made while a batch is being queued
                        // stops the remaining items.
                        if (downloadQueue.isNotCancelled(batchId)) {
                            if (queueItem(batchId, item, isFirst, overallSize, batchCount, isDlNew, wifiOnly)) {
                                // Only the first successfully queued item is sent with is_first
                                // true; a failure on the first item ends the loop before any is
                                // queued.
                                isFirst = false;
                            } else {
                                break;
                            }
                        } else {
                            log.debug("DownloadHelper", "Batch %d cancelled", batchId);
                            break;
                        }
                    }
                } else {
                    showMessage(isDlNew ? isSingeDisplay ? R.string.restore_item_already_queued_toast
                                            : R.string.restore_items_already_queued_toast
                            : isSingeDisplay ? R.string.download_item_already_queued_toast
                                              : R.string.download_items_already_queued_toast, false);
                }
            } else {
                showMessage(isDlNew ? R.string.restore_nothing_found_toast
                                    : R.string.download_nothing_found_toast, false);
            }
        }
    }

    /**
     * removes the progress notification posted by startProgressNotification
     */
    private void cancelProgressNotification(final long startTimestamp) {
        // Uses the same tag and id as startProgressNotification; both go through the main-looper
        // handler, whose queue runs posts in order, so this cancel always runs after its matching
        // notify.
        handler.post(new Runnable() {
            public void run() {
                notificationManager.cancel(String.valueOf(startTimestamp),
                        53657);
            }
        });
    }

    /**
     * posts an ongoing progress notification tagged with the returned timestamp
     */
    private long startProgressNotification() {
        // The millisecond timestamp is the notification tag, giving each concurrent preparation
        // its own notification; two started in the same millisecond would share one.
        final long startTimestamp = System.currentTimeMillis();
        // The notification is built on the calling thread and only posted from the main thread.
        final Notification notification = notificationCreator.createNotification(53657);
        handler.post(new Runnable() {
            public void run() {
                NotificationUtils.notifyTaggedWithVisibility(notificationManager,
                        String.valueOf(startTimestamp), 53657, notification);
            }
        });
        return startTimestamp;
    }

    /**
     * Returns the action created by the latest queueItem call, or whatever setFileAction stored
     * last; null until either has run.
     */
    public final FileAction getFileAction() {
        return fileAction;
    }

    public final void setFileAction(FileAction fileAction) {
        this.fileAction = fileAction;
    }

    /**
     * The isRestore flag governs both the start gate and whether queued items skip the space
     * check.
     */
    public final void downloadQuery(QueryDto query, boolean isRestore, boolean wifiOnly) {
        startDownloadTask(null, query, null, isRestore, wifiOnly);
    }

    public final void downloadAllItems(List<DescriptionItem> items, boolean setViewShared, boolean wifiOnly) {
        // Always runs as a normal, non-restore download with wifiOnly false.
        startDownloadTask(items, null, null, false, false);
    }

    /**
     * start downloadTask to download shares
     */
    public final void downloadShare(ShareDescriptionItem shareItem, boolean isRestore) {
        // Always runs as a normal, non-restore download, so it is refused while a restore is in
        // progress.
        startDownloadTask(null, null, shareItem, false, false);
    }

    /**
     * Runs on the caller's thread and returns the resources only for contact or groups summary
     * groups; any other group type, or a ModelException while loading, gives null.
     */
    public final List<ShareResourceDescriptionItem> getContactOrGroupResources(String contentToken,
            ResourceSummaryGroup resourceSummaryGroup) {
        log.debug("DownloadHelper",
                "<<<<<<<<<<getContactOrGroupResources shareUid : %s :: Type  : %s", contentToken,
                resourceSummaryGroup.getType());
        try {
            if (CsDtoBuilder.isContactGroup(resourceSummaryGroup) || CsDtoBuilder.isGroupsGroup(resourceSummaryGroup)) {
                return shareResourcesQueryController.loadAllShareResources(contentToken,
                        resourceSummaryGroup.getType(), resourceSummaryGroup.getSubType(), 40, false);
            }
        } catch (ModelException e) {
        }
        return null;
    }

    /**
     * Does nothing unless the queue is active; the Provider supplies the task that is executed.
     */
    public final void cancelAllDownloads() {
        if (downloadQueue.isActive()) {
            cancelAllDownloadTaskProvider.get().execute();
        }
    }

    /**
     * While a restore runs, only restore requests may start; otherwise a restore is refused while
     * any download is active and a normal download is always allowed. Each refusal opens a warning
     * screen keyed by the reason.
     */
    private boolean canStartDownload(boolean isRestore) {
        boolean canStart = true;

        // while a restore is running, only restore requests may start
        if (downloadItemHolder.isRestoring()) {
            if (!isRestore) {
                showRestoreWarning("cant_download_restore_in_progress");
                canStart = false;
            }
        } else if (isRestore && downloadQueue.isActive()) {
            // we cannot restore yet, wait until current download is done
            showRestoreWarning("cant_restore_download_in_progress");
            canStart = false;
        }

        return canStart;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the injected context start an activity even when it is not an
     * Activity; NO_HISTORY keeps the warning out of the back stack once it is left.
     */
    private void showRestoreWarning(String warningKey) {
        Intent activity = warningFactory.getWarningIntent(context, warningKey);
        activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(activity);
    }
}
