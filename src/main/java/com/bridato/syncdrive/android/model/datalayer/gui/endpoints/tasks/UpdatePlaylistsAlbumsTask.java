/*
 * Creates or updates a playlist or album in the background and reports the final array of item
 * repository paths to a GUI callback. executeUpdate takes one of three paths. With a list query it
 * pages through all matching items, adds the explicitly given paths, and creates or updates the
 * playlist with the combined set. With no query and no paths it only calls updatePlaylist;
 * otherwise it creates or updates using the given paths alone.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.mappers.QueryMapper;
import com.bridato.syncdrive.android.model.mappers.collectors.FileCollector;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.SelectionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpdatePlaylistsAlbumsTask extends AsyncTask<Void, Void, String[]> {
    private final QueryMapper queryMapper;
    private final String selectionType;
    private final SelectionHandler selectionHandler;
    private final PlaylistManager playlistManager;
    private final FileCollector fileCollector;
    private String userId;
    private final ListQueryDto listQuery;
    private final GuiCallback<String[]> callback;
    private String newName;
    private String name;
    private String[] itemPaths;
    /**
     * Set only when a ModelException is caught; the result can also be null without one when there
     * is no list query and itemPaths is null, and onError then receives null.
     */
    private ModelException exception = null;

    @Override
    protected String[] doInBackground(Void... params) {
        return executeUpdate();
    }

    @Override
    protected void onPostExecute(String[] repoPathList) {
        if (repoPathList == null) {
            callback.onError(exception);
        } else {
            callback.onSuccess(repoPathList);
        }
    }

    public UpdatePlaylistsAlbumsTask(Log log, PlaylistManager playlistManager,
            QueryMapper queryMapper, FileCollector fileCollector, String selectionType,
            String userId,String newName, String name, String[] itemPaths, ListQueryDto listQueryDto,
            SelectionHandler selectionHandler, GuiCallback<String[]> callback) {
        super(log);
        this.playlistManager = playlistManager;
        this.queryMapper = queryMapper;
        this.fileCollector = fileCollector;
        this.selectionType = selectionType;
        this.userId = userId;
        this.newName = newName;
        this.name = name;
        this.itemPaths = itemPaths;
        this.selectionHandler = selectionHandler;
        this.callback = callback;
        this.listQuery = listQueryDto;
    }

    @Override
    protected void onPreExecute() {
        // Registers this task with the callback before the background step; executeUpdate removes
        // that registration as its first action.
        callback.setTask(this);
    }

    private String[] executeUpdate() {
        // Starts as the given paths, so the branches without a list query return them unchanged;
        // only the list query branch replaces this with the merged array.
        String[] repoPathArray = itemPaths;
        try {
            callback.setTask(null);

            if (listQuery != null) {
                PlaylistManager playlistManager = this.playlistManager;
                ArrayList<String> repoPathList = new ArrayList<String>();

                ArrayList<String> listOfRepoPath;

                int pageSize = 100;
                int currentPage = 0;

                // Collect the repo paths of all matching items page by page
                do {
                    // The same ListQueryDto object is reused on every pass, so its page size and
                    // item range are overwritten for each page and keep the last page's values
                    // after the loop.
                    ListQueryDto listQueryDto = listQuery;

                    listQueryDto.setPageSize(pageSize);
                    // One-based item range per page: with a page size of 100, page 0 requests
                    // items 1 to 101 and page 1 requests 101 to 201.
                    listQueryDto.setStartItem(currentPage * pageSize + 1);
                    listQueryDto.setEndItem((currentPage + 1) * pageSize + 1);

                    DescriptionContainer<DescriptionItem> finalContainer =
                            new DescriptionContainer<DescriptionItem>();
                    List<DescriptionItem> finalDescriptionList = Collections
                            .synchronizedList(new ArrayList<DescriptionItem>());
                    finalContainer.setResultList(finalDescriptionList);

                    FileCollector fileCollector = this.fileCollector;
                    FolderDetailQueryParameters params = queryMapper.toFolderDetailQueryParameters(listQueryDto);
                    finalContainer.setFinalContainer(true);
                    finalContainer.setFirstContainer(true);
                    DescriptionContainer<DescriptionItem> container = fileCollector
                            .collectItems(params, listQueryDto, true);
                    finalContainer.setTotalCount(container.getTotalCount());
                    finalDescriptionList.addAll(container.getResultList());

                    // Turns the one-based range into indices within the collected page. For
                    // startItem 101, computePageStart returns 100, so fromIndex is 101 - 100 - 1 =
                    // 0 and toIndex is 201 - 100 = 101; the next step clamps toIndex to the list
                    // size.
                    int fromIndex = listQueryDto.getStartItem() -
                            computePageStart(listQueryDto.getStartItem(), pageSize) - 1;
                    int toIndex = listQueryDto.getEndItem() -
                            computePageStart(listQueryDto.getStartItem(), pageSize);
                    if (toIndex >= finalDescriptionList.size()) {
                        toIndex = finalDescriptionList.size();
                    }
                    // When the clamped end does not pass the start, as with an empty page, the
                    // total is set to 0 and the whole list, possibly empty, is kept.
                    if (toIndex <= fromIndex) {
                        finalContainer.setTotalCount(0);
                    } else {
                        finalContainer.setResultList(finalDescriptionList.subList(fromIndex,
                                toIndex));
                    }
                    listOfRepoPath = extractRepoPaths(finalContainer);

                    if (!listOfRepoPath.isEmpty()) {
                        repoPathList.addAll(listOfRepoPath);
                    }

                    // Paging continues while a page yields at least pageSize paths, so a short or
                    // empty page stops the loop; a last page of exactly 100 costs one more
                    // request, which comes back empty.
                    currentPage++;
                } while (listOfRepoPath.size() >= pageSize);

                // Given paths are appended after the query results, and a path already in the list
                // is not added again.
                if (itemPaths != null && itemPaths.length > 0) {
                    for (String path : itemPaths) {
                        if (!repoPathList.contains(path)) {
                            repoPathList.add(path);
                        }
                    }
                }
                repoPathArray = repoPathList
                        .toArray(new String[repoPathList.size()]);
                if (TextUtils.isEmpty(newName)) {
                    playlistManager.createPlaylist(userId, name, repoPathArray, true);
                } else {
                    playlistManager.updatePlaylistItems(userId, newName, name, repoPathArray);
                }

            } else if (itemPaths == null || itemPaths.length == 0) {
                playlistManager.updatePlaylist(userId, newName, name);
            } else {

                if (TextUtils.isEmpty(newName)) {
                    playlistManager.createPlaylist(userId, name, itemPaths, true);
                } else {
                    playlistManager.updatePlaylistItems(userId, newName, name, itemPaths);
                    // The selection handler is told about the updated items only for these three
                    // selection types, and only in the branch without a list query that updates an
                    // existing playlist.
                    if ("PICTURE_WITH_SPECIFIC_ALBUM_SELECTED"
                            .equals(selectionType)
                            || "VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED"
                            .equals(selectionType)
                            || "SONG_WITH_SPECIFIC_PLAYLIST_SELECTED"
                            .equals(selectionType)) {

                        List<String> repcatedPathList = null;
                        // This branch runs only when itemPaths is non-empty, so the list is always
                        // built here and the null it starts with is never passed on.
                        if (itemPaths != null && itemPaths.length > 0) {
                            repcatedPathList = new ArrayList<String>();
                            for (String path : itemPaths) {
                                repcatedPathList.add(path);
                            }
                        }

                        selectionHandler.updateSelection(repcatedPathList, userId, newName);
                    }
                }
            }
        } catch (ModelException e) {
            // Only ModelException is caught here; the null array marks the failure for
            // onPostExecute.
            repoPathArray = null;
            exception = e;
        }
        return repoPathArray;
    }

    private static ArrayList<String> extractRepoPaths(
            DescriptionContainer<DescriptionItem> container) {

        ArrayList<String> resultList = new ArrayList<String>();
        List<DescriptionItem> list = container == null ? null : container.getResultList();
        if (list != null) {
            for (DescriptionItem descriptionItem : list) {
                resultList.add(descriptionItem.getSingleDescriptionItemRepoPath());
            }
        }
        return resultList;
    }

    private static int computePageStart(int startItem, int pageSize) {
        // Returns the zero-based offset of the page that holds a one-based startItem: 150 gives
        // 100, while 100, an exact multiple, gives 0 because it is the last item of the first
        // page.
        return startItem % pageSize != 0
                ? (startItem / pageSize) * pageSize
                : ((startItem / pageSize) - 1) * pageSize;
    }

}
