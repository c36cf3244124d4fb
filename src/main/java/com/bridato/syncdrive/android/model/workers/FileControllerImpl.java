/*
 * Singleton facade over the query controllers and the remote and local managers. listItems routes
 * a list query to a controller chosen by its type string. Deletes go to the folder manager or the
 * file manager, and each one clears the list cache first. Batch deletes are packed into requests
 * whose combined path length stays within 20000. The page-walking helpers call fetchPage, which
 * fixes the page size at 20, asks the collector for items and cuts out one page. Space checks
 * delegate to the local or remote file manager.
 */
package com.bridato.syncdrive.android.model.workers;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.DeleteQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.sng.community.req.FileQueryDetail;
import com.bridato.syncdrive.android.model.datalayer.api.sng.media.MediaManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.EndPoint$CacheMode;
import com.bridato.syncdrive.android.model.datalayer.store.LocalFileManager;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.bridato.syncdrive.android.model.mappers.QueryMapper;
import com.bridato.syncdrive.android.model.mappers.collectors.FileCollector;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Lists, details, sends and deletes files and folders by delegating to the
 * query controllers and the remote managers.
 */

@Singleton
public class FileControllerImpl implements FileController {

    private final QueryMapper queryMapper;
    protected final ApiConfigManager apiConfigManager;
    protected final RemoteFileManager remoteFileManager;
    protected final LocalFileManager localFileManager;
    private final Converter converter;
    private final Provider<RemoteFolderManager> remoteFolderManagerProvider;

    private final FileCollector fileCollector;
    private final RepositoryQueryController repositoryQueryController;
    private final FilesQueryController filesQueryController;
    private final SummaryQueryController summaryQueryController;
    private final MediaManager mediaManager;
    private final PlaylistQueryController playlistQueryController;
    private final Log log;
    private final ListCacheManager listCacheManager;
    private EndPoint$CacheMode cacheMode = EndPoint$CacheMode.DEFAULT;

    @Inject
    public FileControllerImpl(Log log, SummaryQueryController summaryQueryController,
                              FilesQueryController filesQueryController, PlaylistQueryController playlistQueryController,
                              RepositoryQueryController repositoryQueryController, FileCollector fileCollector,
                              MediaManager mediaManager, @Named("sync") RemoteFileManager remoteFileManager,
                              ApiConfigManager apiConfigManager, LocalFileManager localFileManager, QueryMapper queryMapper,
                              ListCacheManager listCacheManager, Converter converter, @Named("sync") Provider<RemoteFolderManager> remoteFolderManagerProvider) {
        this.log = log;
        this.mediaManager = mediaManager;
        this.remoteFileManager = remoteFileManager;
        this.summaryQueryController = summaryQueryController;
        this.filesQueryController = filesQueryController;
        this.playlistQueryController = playlistQueryController;
        this.repositoryQueryController = repositoryQueryController;
        this.fileCollector = fileCollector;
        this.apiConfigManager = apiConfigManager;
        this.localFileManager = localFileManager;
        this.queryMapper = queryMapper;
        this.listCacheManager = listCacheManager;
        this.converter = converter;
        this.remoteFolderManagerProvider = remoteFolderManagerProvider;
    }

    @Override
    public final void releaseResources() {
        // Only the collector is released; the other dependencies are left as they are.
        if (fileCollector != null) {
            fileCollector.releaseResources();
        }
    }

    // PUBLIC GET APIS
    @Override
    public final DescriptionContainer<DescriptionItem> listItems(ListQueryDto dto,
                                                           ListGuiCallback<DescriptionContainer<DescriptionItem>> resultCallback) {
        DescriptionContainer<DescriptionItem> itemList;
        // Type strings are compared exactly and case-sensitively. Calling equals on the literal
        // means a null type simply matches nothing and falls through to the final branch.
        if ("ALBUMS".equals(dto.getTypeOfItem()) || "ARTISTS".equals(dto.getTypeOfItem())
                || "MONTH_TIMELINE_IMAGES".equals(dto.getTypeOfItem()) || "MONTH_TIMELINE_VIDEOS".equals(dto.getTypeOfItem())
                || "GENRES".equals(dto.getTypeOfItem())) {
            itemList = summaryQueryController.getSummaryDescriptionItems(dto, resultCallback);
        } else if ("PLAYLISTS".equals(dto.getTypeOfItem())
                || "COLLECTIONS".equals(dto.getTypeOfItem()) || "PICTURE_ALBUMS".equals(dto.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_PLAYLIST".equals(dto.getTypeOfItem())
                || "MOVIES_WITH_SPECIFIC_COLLECTION".equals(dto.getTypeOfItem())
                || "PICTURES_WITH_SPECIFIC_ALBUM".equals(dto.getTypeOfItem())
                || "PICTURE_ITEM_FROM_PLAYLIST".equals(dto.getTypeOfItem())
                || "PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME".equals(dto.getTypeOfItem())
                || "PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME".equals(dto.getTypeOfItem())
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(dto.getTypeOfItem())
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(dto.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(dto.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(dto.getTypeOfItem())
                || "PICTURE_WITH_SPECIFIC_ALBUM_SELECTED".equals(dto.getTypeOfItem())
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(dto.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(dto.getTypeOfItem())) {
            itemList = playlistQueryController.fetchDescriptions(dto, resultCallback);

        } else if ("PICTURE_ITEM".equals(dto.getTypeOfItem())) {
            // PICTURE_ITEM is the only type that passes true to the files controller.
            itemList = filesQueryController.getFileDescriptionItems(dto, resultCallback, true);
        } else if ("REPOSITORY".equals(dto.getTypeOfItem())) {
            itemList = repositoryQueryController.getRepositoryDescriptions(dto, resultCallback);
        } else {
            // Every type not named above, including null, is listed by the files controller with
            // false.
            itemList = filesQueryController.getFileDescriptionItems(dto, resultCallback, false);
        }
        return itemList;

    }

    @Override
    public final DetailDescriptionItem getFileDetail(ItemQueryDto itemQueryDto) throws ModelException {
        // The item query is mapped to detail parameters; the collector receives both the mapped
        // parameters and the original query.
        FileDetailQueryParameters query = queryMapper.toFileDetailQueryParameters(itemQueryDto);
        return fileCollector.getDetailedItem(query, itemQueryDto);
    }

    @Override
    public final FileQueryDetail sendMediaFile(FileQueryDetail queryDetail) throws ModelException {
        log.debug("controler.workers.FileControllerImpl", "sendMediaFile()");
        // One leading slash is stripped after conversion, so "/a/b.jpg" becomes "a/b.jpg", while
        // "//x" only becomes "/x".
        String fileName = converter.convertFileName(queryDetail.getPath().getFileName());
        String newFileName;
        if (fileName.startsWith("/")) {
            newFileName = fileName.substring(1);
        } else {
            newFileName = fileName;
        }
        // The path now holds just the converted file name. The same queryDetail object is then
        // sent and returned.
        queryDetail.getPath().setPath(newFileName);
        mediaManager.send(queryDetail);
        return queryDetail;
    }

    @Override
    public final Path deleteFile(ItemQueryDto deleteRequest) throws ModelException {
        log.debug("controler.workers.FileControllerImpl", "deleteFile()");

        // The repository to delete from is parsed from the item's own path.
        ItemRepositoryQuery query = new ItemRepositoryQuery();
        query.parsePath(deleteRequest.getPath());

        DeleteQueryParameters dqp = new DeleteQueryParameters();
        List<Path> listOfPath = new ArrayList<Path>();
        listOfPath.add(deleteRequest.getPath());
        dqp.setListOfBranches(listOfPath);

        // The cache is cleared before the remote call, so it is cleared even when the delete
        // throws.
        listCacheManager.clearOnPause();

        String type = deleteRequest.getTypeOfItem();
        // Only a case-insensitive match on "BROWSE FOLDER" uses the folder manager; the provider
        // is asked for it on each call.
        if (type != null && type.equalsIgnoreCase("BROWSE FOLDER")) {
            remoteFolderManagerProvider.get().deleteFolder(query, dqp);
        } else {
            remoteFileManager.deleteFiles(query, dqp);
        }

        // The request's path is returned as given, not a value reported by the remote manager.
        return deleteRequest.getPath();
    }

    /**
     * Collects ids of the songs of a list query and deletes all of its items
     *
     * @param query
     * @param songIds
     * @throws ModelException
     */
    public final boolean collectSongIds(QueryDto query, ArrayList<Integer> songIds) throws ModelException {
        // A query that is not a list query returns false without fetching or deleting anything.
        if (!(query instanceof ListQueryDto)) {
            return false;
        }
        List<DescriptionContainer<DescriptionItem>> pages = new ArrayList<DescriptionContainer<DescriptionItem>>();
        // All pages are fetched before any delete, stopping at the first null or empty page.
        // fetchPage rewrites the query's paging fields on each call.
        for (int i = 1; ; i++) {
            DescriptionContainer<DescriptionItem> page = fetchPage((ListQueryDto) query, 20, i);
            if (page == null || page.getResultList().isEmpty()) {
                break;
            }
            pages.add(page);
        }
        boolean finished = false;
        for (DescriptionContainer<DescriptionItem> pageItem : pages) {
            List<DescriptionItem> list = pageItem.getResultList();
            List<ItemQueryDto> items = new ArrayList<ItemQueryDto>();
            for (DescriptionItem item : list) {
                if (item instanceof SongDescriptionItem) {
                    // The hash code of the item is what gets recorded, not a field read from it.
                    songIds.add(item.hashCode());
                }
                ItemQueryDto dto = new ItemQueryDto();
                // Each delete request carries only a path with no type, so deleteFiles never
                // treats these items as folders.
                dto.setPath(new Path(item.getIdPathFile()));
                items.add(dto);
            }
            // An empty or null result for any page stops the loop and makes the method return
            // false.
            List<Path> deletedPaths = deleteFiles(items);
            if (deletedPaths == null || deletedPaths.size() == 0) {
                finished = true;
                break;
            }
        }
        // Returns true when every page's delete returned paths, and also when no page was found.
        if (!finished) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Collects all items of a list query, page by page
     *
     * @param query
     * @throws ModelException
     */
    public final ArrayList<DescriptionItem> getAllItems(QueryDto query) throws ModelException {
        ArrayList<DescriptionItem> resultList = new ArrayList<DescriptionItem>();
        // A query that is not a list query gives an empty list.
        if (!(query instanceof ListQueryDto)) {
            return resultList;
        }
        int i = 1;
        while (true) {
            DescriptionContainer<DescriptionItem> page = fetchPage((ListQueryDto) query, 20, i);
            if (page == null || page.getResultList().isEmpty()) {
                break;
            }

            resultList.addAll(page.getResultList());
            // A page with fewer than 20 items is taken as the last one, which avoids one extra
            // request.
            if (page.getResultList().size() < 20) {
                break;
            }
            i++;
        }
        return resultList;
    }

    /**
     * Same arithmetic as the controller's page-start helper: the zero-based offset of the page
     * holding a 1-based item. For size 20, item 21 gives 20 * 1 = 20, and item 20 gives 20 * 0 =
     * 0.
     */
    private final static int getPageOffset(int startItem, int pageSizeReq) {
        int pageSize = pageSizeReq;
        int modelUnit = startItem % pageSize;
        if (modelUnit != 0) {
            return pageSize * (startItem / pageSize);
        } else {
            return pageSize * (startItem / pageSize - 1);
        }
    }

    /**
     * Fetches a page of items from current folder
     *
     * @param query
     * @param pageSize
     * @param pageNum
     * @return
     * @throws ModelException
     */
    private DescriptionContainer<DescriptionItem> fetchPage(ListQueryDto query, int pageSize, int pageNum)
            throws ModelException {
        // Page size is fixed at 20: page 3 sets start 41 and end 61, and page 1 sets start 1 and
        // end 21.
        query.setPageSize(20);
        query.setStartItem(((pageNum - 1) * 20) + 1);
        query.setEndItem(pageNum * 20 + 1);

        DescriptionContainer<DescriptionItem> dc = new DescriptionContainer<DescriptionItem>();
        // The synchronized list matches the locking done by setItemsLoadedFromCache if items are
        // flagged later.
        List<DescriptionItem> resultList = Collections.synchronizedList(new ArrayList<DescriptionItem>());
        dc.setResultList(resultList);

        FolderDetailQueryParameters fdqp = queryMapper.toFolderDetailQueryParameters(query);
        // The result is a single container, so it is marked as both the first and the final one.
        dc.setFinalContainer(true);
        dc.setFirstContainer(true);
        DescriptionContainer<DescriptionItem> collected = fileCollector.collectItems(fdqp, query, true);
        // The total comes from the collector, and is reset to 0 below when the page turns out
        // empty.
        dc.setTotalCount(collected.getTotalCount());

        resultList.addAll(collected.getResultList());

        // Do some pagination
        int startIndex = query.getStartItem() - FileControllerImpl.getPageOffset(query.getStartItem(), 20) - 1;
        int endIndex = query.getEndItem() - FileControllerImpl.getPageOffset(query.getStartItem(), 20);
        if (endIndex >= resultList.size()) {
            endIndex = resultList.size();
        }
        // With no collected items, both indexes are 0, so this returns a container with total
        // count 0 and an empty list.
        if (endIndex <= startIndex) {
            dc.setTotalCount(0);
            return dc;
        }
        // subList is a view over the synchronized list, not a copy.
        dc.setResultList(resultList.subList(startIndex, endIndex));

        return dc;
    }

    /**
     * The list must not be empty, since get(0) would throw. One ItemRepositoryQuery is reparsed
     * for each request and compared with the first one's repository name.
     */
    private static boolean allSameRepoWithoutFolders(List<ItemQueryDto> deleteRequests) throws ModelException {
        ItemRepositoryQuery prevQuery = new ItemRepositoryQuery();
        ItemRepositoryQuery curQuery = new ItemRepositoryQuery();
        prevQuery.parsePath(deleteRequests.get(0).getPath());
        for (ItemQueryDto request : deleteRequests) {
            curQuery.parsePath(request.getPath());
            if (!curQuery.getRepoName().equals(prevQuery.getRepoName())) {
                return false;
            }
            // Any item typed "BROWSE FOLDER", in any case, forces the one-by-one path, so folders
            // reach the folder manager.
            if (request.getTypeOfItem() != null && request.getTypeOfItem().equalsIgnoreCase("BROWSE FOLDER")) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final List<Path> deleteFiles(List<ItemQueryDto> deleteRequests) throws ModelException {
        log.debug("controler.workers.FileControllerImpl", "deleteFiles(%d)", deleteRequests.size());
        List<Path> deletedPaths = new ArrayList<Path>();

        if (allSameRepoWithoutFolders(deleteRequests)) {
            log.debug("controler.workers.FileControllerImpl", "good, same repo & no folder");

            // Every batch reuses the query parsed from the first path, which holds because all
            // requests share that repository.
            ItemRepositoryQuery query = new ItemRepositoryQuery();
            query.parsePath(deleteRequests.get(0).getPath());

            DeleteQueryParameters dqp = new DeleteQueryParameters();
            List<Path> listOfPath = new ArrayList<Path>();
            // Running total of path lengths for the current batch. With lengths 8000, 8000 and
            // 8000, the first two are sent together because a third would reach 24000, and the
            // last is sent alone. A single path longer than 20000 is still sent by itself.
            int urlLength = 0;
            for (int i = 0; i < deleteRequests.size(); i++) {
                listOfPath.add(deleteRequests.get(i).getPath());
                // Every path is added to the result before its batch is sent.
                deletedPaths.add(deleteRequests.get(i).getPath());

                // The cache is cleared once per item, before that item's batch goes out.
                listCacheManager.clearOnPause();
                urlLength += deleteRequests.get(i).getPath().getLength();
                // If it is last item already, just send the request (no need to calculate)
                if (i < deleteRequests.size() - 1
                        && urlLength + deleteRequests.get(i + 1).getPath().getLength() <= 20000) {
                    // the next path still fits into this request
                } else {
                    // Reached on the last item or when the next path would push the batch past
                    // 20000.
                    log.debug("controler.workers.FileControllerImpl",
                            "deleteFiles(), i: %d, request URL length: %d, branches.size(): %d, where HTTP_MAX_URL_LENGTH: %d",
                            i, urlLength, listOfPath.size(), 20000);
                    dqp.setListOfBranches(listOfPath);
                    remoteFileManager.deleteFiles(query, dqp);
                    // Fresh objects are made so the list just sent is not changed by later items.
                    dqp = new DeleteQueryParameters();
                    listOfPath = new ArrayList<Path>();
                    urlLength = 0;
                }
            }
        } else {
            // Mixed repos or folders, just delete them one by one
            log.debug("controler.workers.FileControllerImpl", "oops, mixed type or repo, delete seperately");
            // Each item goes through deleteFile, so folders use the folder manager.
            for (ItemQueryDto request : deleteRequests) {
                // Each item goes through deleteFile, so it also clears the cache and gets its own
                // remote call.
                deletedPaths.add(deleteFile(request));
            }
        }

        return deletedPaths;
    }

    @Override
    public final Boolean checkLocalFileSize(long localCacheMinimunSize) {
        // Returns the local manager's answer for the given minimum, or null if the check throws;
        // the failure is only logged.
        try {
            return (localFileManager.isBelowMinimumSpace(localCacheMinimunSize));
        } catch (Exception ex) {
            log.error("controler.workers.FileControllerImpl", "checkLocalFileSize exception: %s", ex.getMessage());
        }
        return null;
    }

    @Override
    public final Boolean checkRemoteAvailability(FileDetailQueryParameters query, boolean was508) throws ModelException {
        List<Path> listOfBranches = query.getListOfBranches();
        Boolean ret = null;
        if (listOfBranches != null && listOfBranches.size() != 0) {
            // Only the first branch is checked. File.length on its local path gives 0 if no file
            // exists there.
            Path path = listOfBranches.get(0);
            File file = new File(path.getPath());
            ret = remoteFileManager.updateFileFlag(file.length(), was508);
        } else {
            log.error("controler.workers.FileControllerImpl", "checkRemoteAvailability(): false, empty list of branches");
        }
        // Null when the branch list is null or empty.
        return ret;
    }

    @Override
    public final Boolean checkRemoteAvailableSize(long availableSize, boolean was508) throws ModelException {
        // Delegates directly, passing the caller's size and was508 flag unchanged.
        return remoteFileManager.updateFileFlag(availableSize, was508);
    }
}
