/*
 * Serves the GUI's remote list, detail, delete and storage-check requests over the injected
 * FileController. Most list loads attach a default SortInfoDto when the query has none and funnel
 * into listItems, which wraps the query in a ModelRequest and adds it to requestsQueue. The queue
 * then calls startRequest, cancelRequest and onRequestFinished on this object, and those hand the
 * request to cachedDescriptionTask, which holds the same queue. Deletes, details, storage checks
 * and playlist deletes each start a one-shot task that reports to the given GuiCallback. The
 * constructor fixes the queue limits according to whether the vault cache is enabled.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import android.os.Bundle;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.CachedDescriptionTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.DeleteAsyncTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.DeletePlaylistTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.DownloadPermissionTask;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue.RequestState;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue.RequestPriorityType;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue.OnTaskListener;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue.ModelRequest;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.SelectionHandler;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.model.workers.FileController;

import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Passed to the queue as its OnTaskListener in the constructor, so every queued list request comes
 * back through startRequest and cancelRequest here; as a singleton, all callers share one queue
 * and its limits.
 */
@Singleton
public class RemoteDataEndPointImpl implements RemoteDataEndPoint, RequestsQueue.OnTaskListener<DescriptionContainer<DescriptionItem>, ListQueryDto> {

    private final Log log;

    private final DeletePlaylistTaskFactory deletePlaylistTaskFactory;

    /**
     * Package-private rather than private so FileQueryDetailTask, in the same package, can reach
     * it through its endPoint field; the same instance also goes to cachedDescriptionTask and to
     * each delete, detail and permission task.
     */
    final FileController fileController;

    /**
     * Runs the requests the queue starts and aborts the ones it cancels; created once in the
     * constructor and never replaced.
     */
    private CachedDescriptionTask cachedDescriptionTask;
    /**
     * Built with this object as listener; it must exist before cachedDescriptionTask is linked to
     * it.
     */
    private RequestsQueue<DescriptionContainer<DescriptionItem>, ListQueryDto> requestsQueue;

    /**
     * Snapshot of isVaultCacheEnabled taken at construction; it decides both the queue limits and
     * whether listItems passes per-query concurrency, and it is never updated afterwards.
     */
    private boolean useConcurrency;

    /**
     * Order matters: both branches assign requestsQueue, which is then tagged and handed to
     * cachedDescriptionTask, so moving the task setup above the branches would give the task a
     * null queue.
     */
    @Inject
    public RemoteDataEndPointImpl(FileController fileController,ApiConfigManager apiConfigManager,Log log,
                                  VaultSyncManager vaultSyncManager,  DeletePlaylistTaskFactory deletePlaylistTaskFactory, SelectionHandler selectionHandler) {
        this.fileController = fileController;
        this.log = log;
        this.deletePlaylistTaskFactory = deletePlaylistTaskFactory;
        useConcurrency = apiConfigManager.isVaultCacheEnabled();

        if(useConcurrency){
            // Cache mode: the 4 here is the same number listItems falls back to when a query's
            // concurrency is -1.
            requestsQueue = new RequestsQueue<DescriptionContainer<DescriptionItem>, ListQueryDto>(this.log, 4, 16, false, true, this);
            // The extra-task cap and running timeout are set only in cache mode; the non-cache
            // queue keeps whatever the queue uses by default for both.
            requestsQueue.setMaxExtraTasks(6);
            requestsQueue.setRunningTimeout(5000);
        }else{
            // Non-cache mode uses the larger numbers 10 and 30, and listItems never calls
            // setMaxConcurrentTasks in this mode, so they stay as set here.
            requestsQueue = new RequestsQueue<DescriptionContainer<DescriptionItem>, ListQueryDto>(this.log, 10, 30, false, true, this);
        }
        // Applied after either branch so both queue variants carry the same tag.
        requestsQueue.setTag("Remote");

        // The task gets the same cache flag that chose the queue limits above, plus the same
        // FileController this class uses.
        cachedDescriptionTask = new CachedDescriptionTask(fileController, vaultSyncManager, selectionHandler, this.log, apiConfigManager.isVaultCacheEnabled());
        cachedDescriptionTask.setRequestsQueue(requestsQueue);
    }

    /**
     * Releases FileController resources, then calls cancelAll on cachedDescriptionTask; the null
     * checks let it run even if either reference is missing, and requestsQueue itself is not
     * touched.
     */
    @Override
    public final void cancel() {
        if (fileController != null) {
            fileController.releaseResources();
        }
        if (cachedDescriptionTask != null) {
            cachedDescriptionTask.cancelAll();
        }

    }

    /**
     * Pattern shared by most load methods: if the query has no sorting, an empty SortInfoDto is
     * attached to the caller's own queryDto and stays on it after the call, then listItems queues
     * it; a query that already has sorting goes through unchanged.
     */
    @Override
    public final void loadSearch(ListQueryDto queryDto,
                              ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        log.debug("RemoteDataEndPointImpl", "getSongsFromArtist()");
        SortInfoDto sortInfo;
        if (queryDto.getSorting() == null) {
            sortInfo = new SortInfoDto();
            queryDto.setSorting(sortInfo);
        }
        listItems(queryDto, callback);
    }

    @Override
    public final void loadGroups(ListQueryDto queryDto,
                              ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        log.debug("RemoteDataEndPointImpl", "getMyPicture()");
        SortInfoDto sortInfo;
        if (queryDto.getSorting() == null) {
            sortInfo = new SortInfoDto();
            queryDto.setSorting(sortInfo);
        }
        listItems(queryDto, callback);
    }

    @Override
    public final void loadSubfolders(ListQueryDto queryDto,
                              ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        log.debug("RemoteDataEndPointImpl", "getMyPictureFavorites()");
        SortInfoDto sortInfo;
        if (queryDto.getSorting() == null) {
            sortInfo = new SortInfoDto();
            queryDto.setSorting(sortInfo);
        }
        listItems(queryDto, callback);
    }
    @Override
    public final void loadPending(ListQueryDto queryDto,
                              ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        log.debug("RemoteDataEndPointImpl", "getMyPictureFromPlaylist()");
        SortInfoDto sortInfo;
        if (queryDto.getSorting() == null) {
            sortInfo = new SortInfoDto();
            queryDto.setSorting(sortInfo);
        }
        listItems(queryDto, callback);
    }

    @Override
    public final void loadMovies(ListQueryDto queryDto,
                              ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        log.debug("RemoteDataEndPointImpl", "getMyMovieFromPlaylist()");
        SortInfoDto sortInfo;
        if (queryDto.getSorting() == null) {
            sortInfo = new SortInfoDto();
            queryDto.setSorting(sortInfo);
        }
        listItems(queryDto, callback);
    }

    @Override
    public final void loadAlbums(ListQueryDto queryDto,
                           ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
    }


    @Override
    public final void loadFolders(ListQueryDto folderDto,
                              ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        log.debug("RemoteDataEndPointImpl", "getAllAlbums()");
        SortInfoDto sortInfo;
        if (folderDto.getSorting() == null) {
            sortInfo = new SortInfoDto();
            folderDto.setSorting(sortInfo);
        }
        listItems(folderDto, callback);
    }

    @Override
    public final void loadOffline(ListQueryDto songDto,
                              ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        log.debug("RemoteDataEndPointImpl", "getSongsFromAlbum()");
        SortInfoDto sortInfo;
        if (songDto.getSorting() == null) {
            sortInfo = new SortInfoDto();
            songDto.setSorting(sortInfo);
        }
        listItems(songDto, callback);
    }

    @Override
    public final void loadDocuments(ListQueryDto songDto,
                              ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        log.debug("RemoteDataEndPointImpl", "getAllGenres()");
        SortInfoDto sortInfo;
        if (songDto.getSorting() == null) {
            sortInfo = new SortInfoDto();
            songDto.setSorting(sortInfo);
        }
        listItems(songDto, callback);
    }

    @Override
    public final void loadMusic(ListQueryDto musicDto,
                              ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        log.debug("RemoteDataEndPointImpl", "getAllArtists()");
        SortInfoDto sortInfo;
        if (musicDto.getSorting() == null) {
            sortInfo = new SortInfoDto();
            musicDto.setSorting(sortInfo);
        }
        listItems(musicDto, callback);
    }

    /**
     * Same default-sort and listItems steps as loadSearch, without a debug log line.
     */
    @Override
    public final void loadSyncs(ListQueryDto songDto,
                              ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        SortInfoDto sortInfo;
        if (songDto.getSorting() == null) {
            sortInfo = new SortInfoDto();
            songDto.setSorting(sortInfo);
        }
        listItems(songDto, callback);
    }

    @Override
    public final void loadFavorites(ListQueryDto songDto,
                              ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        log.debug("RemoteDataEndPointImpl", "getAllPlaylists()");
        SortInfoDto sortInfo;
        if (songDto.getSorting() == null) {
            sortInfo = new SortInfoDto();
            songDto.setSorting(sortInfo);
        }
        listItems(songDto, callback);
    }

    @Override
    public final void loadRecent(ListQueryDto songDto,
                              ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        log.debug("RemoteDataEndPointImpl", "getAllPictureAlbums()");
        SortInfoDto sortInfo;
        if (songDto.getSorting() == null) {
            sortInfo = new SortInfoDto();
            songDto.setSorting(sortInfo);
        }
        listItems(songDto, callback);
    }

    @Override
    public final void loadPhotos(ListQueryDto songDto,
                              ListGuiCallback<DescriptionContainer<DescriptionItem>> callback){
        log.debug("RemoteDataEndPointImpl", "getPicturesTimeline()");
        SortInfoDto sortInfo;
        if (songDto.getSorting() == null) {
            sortInfo = new SortInfoDto();
            songDto.setSorting(sortInfo);
        }
        listItems(songDto, callback);
    }

    @Override
    public final void loadVideos(ListQueryDto songDto,
                              ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        log.debug("RemoteDataEndPointImpl", "getVideosTimeline()");
        SortInfoDto sortInfo;
        if (songDto.getSorting() == null) {
            sortInfo = new SortInfoDto();
            songDto.setSorting(sortInfo);
        }
        listItems(songDto, callback);
    }

    @Override
    public final void loadUploads(ListQueryDto songDto,
                              ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        log.debug("RemoteDataEndPointImpl", "getMyMovieFavorites()");
        SortInfoDto sortInfo;
        if (songDto.getSorting() == null) {
            sortInfo = new SortInfoDto();
            songDto.setSorting(sortInfo);
        }
        listItems(songDto, callback);
    }

    /**
     * Also logs nothing before the default-sort step.
     */
    @Override
    public final void loadDownloads(ListQueryDto songDto,
                              ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        SortInfoDto sortInfo;
        if (songDto.getSorting() == null) {
            sortInfo = new SortInfoDto();
            songDto.setSorting(sortInfo);
        }
        listItems(songDto, callback);
    }

    @Override
    public final void loadLinks(ListQueryDto folderDto,
                              ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {

    }

    @Override
    public final void loadHistory(ListQueryDto songDto,
                              ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        log.debug("RemoteDataEndPointImpl", "getMyMovie()");
        SortInfoDto sortInfo;
        if (songDto.getSorting() == null) {
            sortInfo = new SortInfoDto();
            songDto.setSorting(sortInfo);
        }
        listItems(songDto, callback);
    }

    @Override
    public final void loadShared(ListQueryDto songDto,
                              ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        log.debug("RemoteDataEndPointImpl", "getAllCollections()");
        SortInfoDto sortInfo;
        if (songDto.getSorting() == null) {
            sortInfo = new SortInfoDto();
            songDto.setSorting(sortInfo);
        }
        listItems(songDto, callback);
    }

    @Override
    public final void loadTrash(ListQueryDto songDto,
                              ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        log.debug("RemoteDataEndPointImpl", "getSongsFromGenre()");
        SortInfoDto sortInfo;
        if (songDto.getSorting() == null) {
            sortInfo = new SortInfoDto();
            songDto.setSorting(sortInfo);
        }
        listItems(songDto, callback);
    }

    /**
     * Same default-sort step, then the shared listItems path, so queue limits and priority are
     * those of every other list load.
     */
    @Override
    public final void loadContacts(ListQueryDto songDto,
                              ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {

            SortInfoDto sortInfo;
            if (songDto.getSorting() == null) {
                sortInfo = new SortInfoDto();
                songDto.setSorting(sortInfo);
            }
            listItems(songDto, callback);

    }

    @Override
    public final void loadBackups(ListQueryDto backupDto,
                              ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
    }


    /**
     * Sorting must be filled in here because listItems itself never sets a default.
     */
    @Override
    public final void loadPlaylists(ListQueryDto playlistDto,
                              ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {

            SortInfoDto sortInfo;
            if (playlistDto.getSorting() == null) {
                sortInfo = new SortInfoDto();
                playlistDto.setSorting(sortInfo);
            }

            listItems(playlistDto, callback);

    }


    @Override
    public final void loadFiles(ListQueryDto songDto,
                              ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        log.debug("RemoteDataEndPointImpl", "getMySongs()");
        SortInfoDto sortInfo;
        if (songDto.getSorting() == null) {
            sortInfo = new SortInfoDto();
            songDto.setSorting(sortInfo);
        }
        listItems(songDto, callback);
    }

    @Override
    public final void loadCategories(ListQueryDto songDto,
                              ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        log.debug("RemoteDataEndPointImpl", "getMySongFavorites()");
        SortInfoDto sortInfo;
        if (songDto.getSorting() == null) {
            sortInfo = new SortInfoDto();
            songDto.setSorting(sortInfo);
        }
        listItems(songDto, callback);
    }

    /**
     * Each of the three delete methods builds a new DeleteAsyncTask and executes it at once; this
     * one passes a single item, with a callback typed to Path.
     */
    @Override
    public final void deleteItem(ItemQueryDto itemQueryDto, GuiCallback<Path> guiCallback) {
        log.debug("RemoteDataEndPointImpl", "delete()");
        new DeleteAsyncTask(log, fileController, itemQueryDto, guiCallback).execute();
    }

    /**
     * Same task, given a QueryDto instead of a single item; the callback is still typed to Path.
     */
    @Override
    public final void deleteByQuery(QueryDto searchQuery, GuiCallback<Path> guiCallback) {
        log.debug("RemoteDataEndPointImpl", "delete(search query)");
        new DeleteAsyncTask(log, fileController, searchQuery, guiCallback).execute();
    }

    /**
     * Multi-item variant: the whole list goes to one DeleteAsyncTask, and its callback is typed to
     * Bundle rather than Path.
     */
    @Override
    public final void deleteItems(ArrayList<ItemQueryDto> itemQueryDto, GuiCallback<Bundle> guiCallback) {
        log.debug("RemoteDataEndPointImpl", "delete(multi-file)");
        new DeleteAsyncTask(log, fileController, itemQueryDto, guiCallback).execute();
    }

    /**
     * Runs getFileDetail on an anonymous task; unlike FileQueryDetailTask, the callback receives
     * the task inside doInBackground, not in onPreExecute.
     */
    @Override
    public final void getDetails(final ItemQueryDto itemQueryDto, final GuiCallback<DetailDescriptionItem> callback) {
        log.debug("RemoteDataEndPointImpl", "getDetailedInformation()");
        new AsyncTask<Void, Void, DetailDescriptionItem>(log) {
            private ModelException exception = null;
            @Override
            protected DetailDescriptionItem doInBackground(Void... params) {
                DetailDescriptionItem item = null;
                callback.setTask(this);
                try {
                    // A ModelException leaves item null and is kept for onPostExecute, which then
                    // reports it in place of a result.
                    item = fileController.getFileDetail(itemQueryDto);
                } catch (ModelException e) {
                    exception = e;
                }
                return item;
            }
            @Override
            protected void onPostExecute(DetailDescriptionItem item) {
                if (item != null) {
                    callback.onSuccess(item);
                } else {
                    // onError never receives null here: when getFileDetail returned null without
                    // throwing, a ModelException built from two empty strings is sent instead.
                    if (exception != null) {
                        callback.onError(exception);
                    } else {
                        callback.onError(new ModelException("", ""));
                    }
                }
            }
        }.execute();
    }

    /**
     * The flag is ignored; the task always checks the overall available storage for this size.
     */
    @Override
    public final void checkAvailableSpaceRemotely(long size, GuiCallback<Boolean> callback, boolean overallStorage) {
        log.debug("RemoteDataEndPointImpl", "checkAvailableSpaceRemotely()");
        // size and callback are forwarded unchanged, and the Boolean answer arrives through
        // callback once DownloadPermissionTask finishes.
        new DownloadPermissionTask(log, fileController, null, size, callback, true).execute();
    }

    @Override
    public final void deletePlaylist(ArrayList<PlaylistDefinitionParameters> params,
                                 GuiCallback<Boolean> callback) {
        log.debug("RemoteDataEndPointImpl", "deletePlaylist()");
        // The factory binds params and callback into a new task, which is executed immediately;
        // this class keeps no reference to it.
        deletePlaylistTaskFactory.create(params, callback).execute();
    }

    @Override
    public final void startRequest(
            RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> modelRequest) {
        // Called by requestsQueue when a request may start; the state is set to READY before
        // runRequest, so the task already sees it marked when it receives it.
        modelRequest.setRequestState(RequestsQueue.RequestState.READY);
        cachedDescriptionTask.runRequest(modelRequest);
        log.debug("RemoteDataEndPointImpl", "onTaskExecute, modelRequest: %s", modelRequest);
    }

    @Override
    public final void onRequestFinished(
            RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> modelRequest) {
        // Only logs how many tasks cachedDescriptionTask still runs; no state in this class
        // changes when a request finishes.
        log.debug("RemoteDataEndPointImpl", "remaining running task: %d",
                cachedDescriptionTask.getRunningTaskCount());
    }

    @Override
    public final boolean cancelRequest(
            RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> modelRequest) {
        // The returned flag goes back to the queue and is true only if cachedDescriptionTask
        // reports that it aborted the request.
        boolean canceled = cachedDescriptionTask.abortRequest(modelRequest);
        log.debug("RemoteDataEndPointImpl", "onTaskCanceled, canceled: %b", canceled);
        return canceled;
    }

    @Override
    public final void loadTracks(ListQueryDto trackDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        // Unlike the other list loads, no default sorting is attached, so a null sorting reaches
        // listItems as it is.
        listItems(trackDto, callback);
    }

    @Override
    public final void loadGenres(ListQueryDto genreDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
    }

    /**
     * Also skips the allowed-cancel flag and the default-sort step, and behaves the same whether
     * or not useConcurrency is set.
     */
    @Override
    public final void loadArtists(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        // queued directly, without the concurrency limits applied in listItems
        requestsQueue.addRequest(new RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto>(callback,
                listQueryDto, RequestsQueue.RequestPriorityType.TIMESTAMP));
    }

    @Override
    public final int getExtraRunningCount(){
        // Delegates to cachedDescriptionTask; this class keeps no count of its own.
        return cachedDescriptionTask.getExtraRunningTaskCount();
    }

    /**
     * Cache mode builds a request carrying the query's concurrency limit and cancel permission,
     * while non-cache mode uses the plain three-argument request; both use TIMESTAMP priority and
     * go into the one shared queue.
     */
    @Override
    public final void listItems(ListQueryDto queryDto,
                          ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        log.debug("RemoteDataEndPointImpl", "getDescriptions()");
        if(useConcurrency){
            // -1 selects the default: a query reporting -1 gets 4 and one reporting 2 gets 2, and
            // any other value, including 0, is used as given.
            int maxConcurrency = queryDto.getMaxAllowedConcurrentQueries() == -1 ? 4 : queryDto.getMaxAllowedConcurrentQueries();
            // This setter acts on the whole queue, not just this request, so the limit from the
            // most recent listItems call applies queue-wide.
            requestsQueue.setMaxConcurrentTasks(maxConcurrency);
            RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> modelRequest =
                    new RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto>(callback,
                            queryDto, maxConcurrency, queryDto.getAllowedCancelQuery(), RequestsQueue.RequestPriorityType.TIMESTAMP);
            requestsQueue.addRequest(modelRequest);
        }else{
            // No per-query concurrency or cancel setting is passed, so the limits from the
            // constructor apply.
            RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> modelRequest =
                    new RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto>(callback,
                            queryDto, RequestsQueue.RequestPriorityType.TIMESTAMP);
            requestsQueue.addRequest(modelRequest);
        }


    }
}
