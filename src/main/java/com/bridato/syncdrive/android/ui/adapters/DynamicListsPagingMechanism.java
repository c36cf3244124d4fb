/*
 * Pages a list of description items for one query, loading containers of items from a local or
 * remote endpoint and keeping the number of cached containers bounded across every live instance.
 * The constructor sizes the cache, registers the instance in a shared static list and picks the
 * endpoint from the query mode. createQuery builds per-page queries, executeQuery sends them to
 * the endpoint method chosen by item type, and the inner callback feeds results back on the UI
 * thread through updateSelectedFlags into the adapter. Each added container can trigger eviction
 * via refreshIfStale and freeContainers, which also asks other instances to shrink through
 * getContainerIndex.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.app.Activity;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.adapters.RamDescriptionContainerHandler;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.DataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.PathListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SearchQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareResourcesQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SongGroupsQueryDto;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.inject.Provider;

/**
 * Pager for DescriptionItem lists that also acts as an OnDescriptionContainerListener, so other
 * instances in the static registry can query its container count and ask it to free containers.
 */
public class DynamicListsPagingMechanism extends AbstractListPagingMechanism<DescriptionItem> implements Constants, OnDescriptionContainerListener {

    /**
     * Static and rewritten by each non-RAM-cache constructor, so the container limit is shared by
     * every instance and reflects the most recently constructed one.
     */
    private static int maxContainers = 10;
    /**
     * Static total of containers held by all registered instances; only freeContainers updates it,
     * and the constructor compares it with maxCachedItems to decide between freeing and
     * recounting.
     */
    private static int totalContainers = 0;
    /**
     * Static registry of live instances; the constructor adds this instance and onStartLoading
     * removes it, so only registered instances are counted or asked to free containers.
     */
    private static ArrayList<OnDescriptionContainerListener> instances = new ArrayList<>();
    /**
     * Eviction strategy used by refreshIfStale; it is never reassigned in this class, so eviction
     * always keeps recently used pages near the one being added.
     */
    private CacheMaintenanceAlgorithm cacheAlgorithm = CacheMaintenanceAlgorithm.REMOVE_OLDEST_BUT_NOT_NEIGHBOURS;

    /**
     * Single callback shared by every query this instance issues; cancelling it in onStartLoading,
     * onLoadStarted and cancelLoad stops pending results from reaching the adapter.
     */
    final AbstractListGuiCallback<DescriptionContainer<DescriptionItem>> guiCallback;
    /**
     * Upper bound on containers counted across this instance plus overflowCount before
     * onContainerAdded evicts; set from device properties, or to 2 * maxContainers in RAM-cache
     * mode.
     */
    private int maxCachedItems;

    /**
     * Secondary page size from device properties (or maxContainers in RAM-cache mode) that caps
     * maxContainers in the constructor.
     */
    private int pageSize2;

    /**
     * Number of containers held by other registered instances, added to this instance's own count
     * when onContainerAdded checks the shared limit.
     */
    private int overflowCount = 0;
    /**
     * Query mode read in the constructor: 2 selects the local endpoint, 1 the remote one, and
     * anything else makes construction fail.
     */
    private int mode;
    /**
     * Page distance within which containers count as neighbours of a new page; the constructor
     * recomputes it after maxContainers changes, e.g. 29 gives Math.round(7.25) = 7.
     */
    private int neighbourInterval = Math.round(maxContainers * 0.25f);

    /**
     * When false, onResult skips the empty-view and refresh handling after a result; only
     * disableAutoReload changes it.
     */
    boolean reloadEnabled = true;

    final DataStorage dataStorage;
    /**
     * Becomes true after the first non-null result or any error, so callers of isInitialLoadDone
     * know some answer arrived.
     */
    boolean initialLoadDone = false;

    // used to maintain data on failed request:
    private Queue<CorruptedRequestParams> corruptedRequests = new ConcurrentLinkedQueue<>();

    /**
     * Retry record for one page start: attempts counts retries after the first request, and
     * pending is cleared while a retry is in flight and set again when a container for that start
     * item arrives.
     */
    private static class CorruptedRequestParams {
        public int startItem;
        public boolean pending = true;
        public int attempts = 0;

        /**
         * Starts pending with zero attempts, so the first repeat call to isPageCached for the same
         * start item may retry at once.
         */
        CorruptedRequestParams(int startItem) {
            this.startItem = startItem;
        }

        /**
         * Equality on startItem alone lets contains() on the queue match a freshly built instance
         * for the same page start.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CorruptedRequestParams) {
                return ((CorruptedRequestParams) obj).startItem == startItem;
            } else {
                return false;
            }
        }
    }

    /**
     * Chosen from the API configuration; in this mode containers are served from
     * ramContainerHandler by query hash and the corrupted-page retry logic is skipped.
     */
    private boolean ramCacheMode = false;
    private final Provider<LocalDataEndPoint> localEndPointProvider;
    private final Provider<RemoteDataEndPoint> remoteEndPointProvider;

    /**
     * Resolves the page size for the query in the constructor.
     */
    private final PageCountHelper pageCountHelper;
    /**
     * Holds containers keyed by query hash; non-RAM mode fills it in mergeContainers and
     * onContainerLoaded, RAM mode reads it in fetchPage, and freeContainers clears it after
     * evicting.
     */
    private final RamDescriptionContainerHandler ramContainerHandler;

    public DynamicListsPagingMechanism(Log log, ApiConfigManager apiConfigManager, Storage storage,
                                       AuthenticationStorage authenticationStorage, Provider<LocalDataEndPoint> localEndPointProvider,
                                       Provider<RemoteDataEndPoint> remoteEndPointProvider, DataStorage dataStorage,
                                       DeviceProperties deviceProperties, OfflineModeManager offlineModeManager,
                                       PageCountHelper pageCountHelper, DialogFactory dialogFactory, ToastFactory toastFactory,
                                       WarningFactory warningFactory, BaseActivityUtils activityUtils, ActivityRuntimeState runtimeState,
                                       PagingActivity activity, PagingAdapter<DescriptionItem> pagingAdapter, ListQueryDto query,
                                       RamDescriptionContainerHandler ramContainerHandler, boolean reloadOnAttach, boolean restoreState) {
        // The base class receives logging, storage, dialog and activity helpers plus the reload
        // and restore flags; everything paging-specific is set below.
        super(log, storage, authenticationStorage, offlineModeManager, toastFactory, warningFactory, activityUtils, runtimeState, dialogFactory, reloadOnAttach, restoreState);
        this.dataStorage = dataStorage;
        this.localEndPointProvider = localEndPointProvider;
        this.remoteEndPointProvider = remoteEndPointProvider;
        this.ramCacheMode = apiConfigManager.isVaultCacheEnabled();
        this.pageCountHelper = pageCountHelper;
        this.ramContainerHandler = ramContainerHandler;
        // Example in RAM-cache mode with maxContainers 10: maxCachedItems becomes 20 and pageSize2
        // becomes 10, ignoring device properties.
        if (!ramCacheMode) {
            this.maxCachedItems = deviceProperties.getMaxItems();
            this.pageSize2 = deviceProperties.getPageSize();
        } else {
            this.maxCachedItems = 2 * maxContainers;
            this.pageSize2 = maxContainers;
        }
        // When the shared total already reaches the limit, other instances are asked to shrink;
        // otherwise only this instance's overflowCount is recomputed from their counts.
        if (totalContainers >= maxCachedItems) {
            freeContainers();
        } else {
            recalculateOverflow();
        }
        // Removing before adding keeps one entry per instance in the shared registry.
        instances.remove(this);
        instances.add(this);
        this.adapter = pagingAdapter;
        this.queryDto = query;
        setActivity(activity);
        // The page size depends on the query, so it is resolved only once queryDto has been set on
        // the line above.
        pageSize = this.pageCountHelper.resolvePageCount(queryDto);
        // The guard keeps 2000 / pageSize from dividing by zero. Example: maxContainers 10,
        // pageSize 50, pageSize2 30 gives min(max(10, 40), 30) - 1 = 29.
        if (pageSize > 0) {
            if (!ramCacheMode) {
                maxContainers = Math.min(Math.max(maxContainers, 2000 / pageSize), pageSize2) - 1;
            }
            this.log.debug("DynamicListsPagingMechanism", "mMaxSize: %d, mTP: %d, mPP: %d", maxContainers, maxCachedItems, pageSize2);
        }
        // Mode must be read before neighbourInterval and the endpoint are chosen, and an unknown
        // mode aborts construction with a RuntimeException.
        mode = queryDto.getMode();
        neighbourInterval = Math.round(maxContainers * 0.25f);
        if (2 == mode) {
            endPoint = localEndPointProvider.get();
        } else if (1 == mode) {
            endPoint = remoteEndPointProvider.get();
        } else {
            throw new RuntimeException("mode not passed to " + this.getClass().getCanonicalName());
        }

        // Callback that delivers endpoint results and errors to this pager; both paths stop
        // longMonitor, set initialLoadDone, update the adapter and dismiss the progress dialog.
        this.guiCallback = new AbstractListGuiCallback<DescriptionContainer<DescriptionItem>>(log) {
        	
            protected Runnable refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.reload();
                    }
                }
            };

            @Override
            public final void onResult(final DescriptionContainer<DescriptionItem> response) {
                // isPageCached does nothing while longMonitor runs, so stopping it here lets
                // corrupted-page retries start again.
                longMonitor.stop();
                log.debug("DynamicListsPagingMechanism", "onSuccess consumeOnSuccessCallback");
                Activity activity = getHostActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // onStartLoading may have cleared adapter and pagingActivity before
                            // this Runnable runs, so both are checked again on the UI thread.
                            if (adapter != null && getPagingActivity() != null) {
                                boolean cancelled = guiCallback.isCancelled();
                                clearMainMenuFlag();
                                String path = "";
                                if (queryDto instanceof PathListQueryDto) {
                                    PathListQueryDto pathListQueryDto = (PathListQueryDto) queryDto;
                                    path = pathListQueryDto.getPath();
                                }
                                getPagingActivity().showProgress();
                                // The progress dialog closes only for a real response or in
                                // offline mode, so a null online response leaves it showing.
                                if (showProgress && (response != null || offlineModeManager.isAppInOfflineMode())) {
                                    dialogFactory.dismiss(getHostActivity(), dialog);
                                }
                                if (response == null) {
                                    log.debug("DynamicListsPagingMechanism", "response is null, return");
                                } else {
                                    // Only non-null responses count here; a null response returns
                                    // after logging without touching the adapter.
                                    initialLoadDone = true;
                                    // A non-positive total while activityUtils reports active is
                                    // treated as "no results": the adapter gets an error with no
                                    // exception and a toast is shown.
                                    if (response.getTotalCount() <= 0 && activityUtils.getActive()) {
                                        adapter.onLoadError(null, false);
                                        showCenteredToast(getString(R.string.search_no_results));
                                    } else {

                                        // Records the container and total count; its result is
                                        // passed on as the adapter's last-page flag.
                                        boolean isLastPage = updateSelectedFlags(response);
                                        if (response.getTotalCount() > 0) {
                                            adapter.onPageLoaded(false, 0, response, isLastPage);
                                        } else if (queryDto instanceof SearchQueryDto) {
                                            adapter.onLoadError(null, false);
                                            showCenteredToast(getString(R.string.search_no_results));
                                            return;
                                        } else {
                                            adapter.onLoadError(new ModelException("err_need_clear_thumbnails"), response.isFinalContainer());
                                        }
                                        if (reloadEnabled) {
                                            // Empty-result handling: with no items, an inactive
                                            // activityUtils and a type other than ALL (or the root
                                            // path), a local list shows its empty view unless the
                                            // callback was cancelled.
                                            if (response.getTotalCount() == 0 && !activityUtils.getActive() &&
                                                    (!queryDto.getTypeOfItem().equals("ALL") ||
                                                        path.equals("/"))) {
                                                if (!cancelled) {
                                                    if (2 == queryDto.getMode()) {
                                                        updateEmptyView();
                                                    } else if (1 == queryDto.getMode() && totalNumber == 0) {
                                                        log.debug("DynamicListsPagingMechanism",
                                                                "empty remote: query: %s", queryDto);
                                                    }
                                                }
                                            } else {
                                                // Otherwise, for a local list with the public file
                                                // storage not connected for read access and no items
                                                // counted, the empty view is shown and the activity
                                                // is refreshed.
                                                if (2 == queryDto.getMode() && !dataStorage.isPublicFileStorageConnected(
                                                        "DynamicListsPagingMechanism", HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS) && totalNumber == 0) {
                                                    updateEmptyView();
                                                    if (pagingActivity != null) {
                                                        pagingActivity
                                                                .refresh();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public final void onError(Exception error) {
                log.debug("DynamicListsPagingMechanism", "onError(%s)", error);

                boolean isAirplaneMode;
                if (!queryDto.isQuietQuery()) {
                    if (offlineModeManager.isQuietOfflineMode()) {
                        isAirplaneMode = DynamicListsPagingMechanism.isNetworkError(error, queryDto);
                    } else {
                        isAirplaneMode = false;
                    }
                } else {
                    isAirplaneMode = true;
                }

                // Set on errors too, so isInitialLoadDone reports true after a failed first load.
                initialLoadDone = true;

                // Read before super.onError, which may change the cancelled or finished state.
                boolean cancelled = this.isCancelled();
                // Stopping longMonitor re-enables isPageCached retries after a failed request.
                longMonitor.stop();
                if (adapter != null) {
                    adapter.onLoadError(error, false);
                }
                if (pagingActivity != null) {
                    pagingActivity.showProgress();
                }
                if (showProgress) {
                    dialogFactory.dismiss(getHostActivity(), dialog);
                }
                if (error != null) {
                    String errorMsg = error.getMessage();
                    if (!TextUtils.isEmpty(errorMsg)) {
                        log.debug("DynamicListsPagingMechanism", "onError(), msg: %s", errorMsg);
                    }
                }
                // After the base class handles the error, user-facing handling runs only when it
                // did not mark the pager finished.
                super.onError(error);
                if (!finished) {
                    boolean canNotLogin = false;
                    // Login failures and missing shares are left to the base handling; only other
                    // errors lead to a warning or message here.
                    if (error instanceof ModelException) {
                        ModelException e = (ModelException) error;
                        canNotLogin = "err_cannot_login".equals(e.getCode());
                    }
                    if (!(canNotLogin) && !isShareNotFound(error)) {
                        // Local lists show the card-removal warning regardless of cancellation;
                        // remote lists show an error only when not cancelled and not treated as
                        // offline.
                        if (2 == queryDto.getMode()) {
                            showCardRemovalWarning();
                        } else {
                            if (!cancelled) {
                                if (!isAirplaneMode) {
                                    showErrorForException(error);
                                } else {
                                    log.debug("DynamicListsPagingMechanism", "onError, entered offline mode, silent it");
                                }
                            }
                        }
                    }
                }
            }
        };
        // The callback gets the application context rather than the activity, and only when a host
        // activity is present at construction.
        if (getHostActivity() != null) {
            guiCallback.setContext(getHostActivity().getApplicationContext());
        }
    }

    @Override
    protected final void executeQuery(ListQueryDto query) {
        log.debug("DynamicListsPagingMechanism", "callDataFillMethod query.getTypeOfItem(): %s", query.getTypeOfItem());
        // Several item types share one endpoint method, e.g. ALL and the specific-folder types all
        // go to listItems.
        if ("MOVIE".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadHistory(query, guiCallback);
        } else if ("VIDEO_FAVORITES".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadUploads(query, guiCallback);
        } else if ("SONG".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadFiles(query, guiCallback);
        } else if ("SONG_FAVORITES".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadCategories(query, guiCallback);
        } else if ("PICTURE".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadGroups(query, guiCallback);
        } else if ("PICTURE_FAVORITES".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadSubfolders(query, guiCallback);
        } else if ("MONTH_TIMELINE_IMAGES".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadPhotos(query, guiCallback);
        } else if ("MONTH_TIMELINE_VIDEOS".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadVideos(query, guiCallback);
        } else if ("DOCUMENT".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadDownloads(query, guiCallback);
        } else if ("DOCUMENT_FAVORITES".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadSyncs(query, guiCallback);
        } else if ("RECENT".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).listItems(query, guiCallback);
        } else if ("ALL".equals(query.getTypeOfItem()) || "FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(query.getTypeOfItem())
                || "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(query.getTypeOfItem()) || "FILE_WITH_SPECIFIC_FOLDER_SELECTED".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).listItems(query, guiCallback);
        } else if ("ALBUMS".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadFolders(query, guiCallback);
        } else if ("ARTISTS".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadMusic(query, guiCallback);
        } else if ("GENRES".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadDocuments(query, guiCallback);
        } else if ("PLAYLISTS".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadFavorites(query, guiCallback);
        } else if ("COLLECTIONS".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadShared(query, guiCallback);
        } else if ("PICTURE_ALBUMS".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadRecent(query, guiCallback);
        } else if ("SONG_WITH_SPECIFIC_ALBUM".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadOffline(query, guiCallback);
        } else if ("SONG_WITH_SPECIFIC_ARTIST".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadSearch(query, guiCallback);
        } else if ("SONG_WITH_SPECIFIC_GENRE".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadTrash(query, guiCallback);
        } else if ("SONG_WITH_SPECIFIC_PLAYLIST".equals(query.getTypeOfItem()) ||
                "SONG_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(query.getTypeOfItem()) || "SONG_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(query.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadPlaylists(query, guiCallback);
        } else if ("MOVIES_WITH_SPECIFIC_COLLECTION".equals(query.getTypeOfItem()) ||
                "VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(query.getTypeOfItem()) ||
                "VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(query.getTypeOfItem())
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadMovies(query, guiCallback);
        } else if ("PICTURES_WITH_SPECIFIC_ALBUM".equals(query.getTypeOfItem()) ||
                "PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME".equals(query.getTypeOfItem()) ||
                "PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME".equals(query.getTypeOfItem()) ||
                "PICTURE_WITH_SPECIFIC_ALBUM_SELECTED".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadContacts(query, guiCallback);
        } else if ("PICTURES_WITH_SPECIFIC_TIMELINE".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadContacts(query, guiCallback);
        } else if ("MOVIES_WITH_SPECIFIC_TIMELINE".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadMovies(query, guiCallback);
        } else if ("ALBUM_WITH_SPECIFIC_ARTIST".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadLinks(query, guiCallback);
        } else if ("LAST_UPLOAD".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadBackups(query, guiCallback);
        } else if ("LAST_DOWNLOAD".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadAlbums(query, guiCallback);
        } else if ("REPOSITORY".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadArtists(query, guiCallback);
        } else if ("PLAY_NOW_ITEM".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadGenres(query, guiCallback);
        } else if ("PICTURE_SELECTED".equals(query.getTypeOfItem()) ||
                "PICTURE_ALBUMS_SELECTED".equals(query.getTypeOfItem()) ||
                "VIDEO_SELECTED".equals(query.getTypeOfItem()) ||
                "VIDEO_PLAYLIST_SELECTED".equals(query.getTypeOfItem()) ||
                "SONG_SELECTED".equals(query.getTypeOfItem()) ||
                "SONG_PLAYLIST_SELECTED".equals(query.getTypeOfItem()) ||
                "FOLDERS_SELECTED".equals(query.getTypeOfItem()) ||
                "DOCUMENT_SELECTED".equals(query.getTypeOfItem())) {
            ((DataEndPoint) endPoint).loadTracks(query, guiCallback);
        }
    }

    @Override
    public final void onStartLoading() {
        clearSelection();
        instances.remove(this);
        log.debug("DynamicListsPagingMechanism", "remaining pagingMechanism: %d", instances.size());
        // Cancelling before the references are cleared stops any result that is already queued
        // from reaching the adapter.
        guiCallback.cancel();
        keyStack.clear();
        if (currentContainer != null) {
            currentContainer = null;
        }
        ((DataEndPoint) endPoint).cancel();
        dialogFactory.dismiss(getHostActivity(), dialog);
        pagingActivity = null;
        adapter = null;
        dialog = null;
    }

    public final boolean isInitialLoadDone() {
        return initialLoadDone;
    }

    /**
     * Always reports zero loaded items, whatever containers are held.
     */
    @Override
    public final int getLoadedCount() {
        return 0;
    }

    @Override
    public final void onLoadStarted() {
        guiCallback.cancel();
        dialogFactory.dismiss(getHostActivity(), dialog);
    }

    @Override
    protected final void fetchPage(ListQueryDto query, int startItem) {
        if (ramCacheMode) {
            // Caps the query at two concurrent requests in RAM-cache mode.
            query.setMaxAllowedConcurrentQueries(2);

            DescriptionContainer<DescriptionItem> dc = ramContainerHandler.getContainer(query.hashCode());
            if (dc != null) {
                log.debug("DynamicListsPagingMechanism", "refreshList, get existing dc from ram");
                // Marking the reused container for reload and as RAM-sourced keeps mergeContainers
                // and onContainerLoaded from caching it again.
                dc.setNeedToReload(true);
                dc.setFromRamCache(true);
                addContainer(dc);
                // The cached total is used only while no total is known yet.
                if (totalNumber == 0) {
                    setTotalNumber(dc.getTotalCount());
                }
                if (adapter != null) {
                    adapter.onPageLoaded(false, 0, dc, false);
                }
            } else {
                addContainer(new AbstractListPagingMechanism$NullDescriptionContainer(this, startItem, pageSize));
            }
        }
    }

    /**
     * Re-requests a page from startItem with bounded retries when longMonitor is idle and
     * RAM-cache mode is off; the queue keeps at most maxContainers start items, dropping the
     * oldest first.
     */
    public final void isPageCached(int startItem) {
        boolean performGuiCall = false;
        if (!longMonitor.isRunning()) {
            if (!ramCacheMode) {
                // Example trace for one start item: first call refreshes and records attempts 0;
                // second call retries and sets attempts 1 with pending false; calls before a
                // result only log; after a result sets pending, one more retry reaches attempts 2
                // and later calls do nothing.
                if (!corruptedRequests.contains(new CorruptedRequestParams(startItem))) {
                    log.debug("DynamicListsPagingMechanism", "refreshCorruptedList, initial call for startItem: %d", startItem);
                    performGuiCall = true;
                    refreshListFrom(startItem);
                    if (corruptedRequests.size() >= maxContainers) {
                        corruptedRequests.poll();
                    }
                    corruptedRequests.offer(new CorruptedRequestParams(startItem));
                } else {
                    // Iteration is synchronized on the queue so that attempts and pending are
                    // changed by one caller at a time.
                    synchronized (corruptedRequests) {
                        for (CorruptedRequestParams requestParams : corruptedRequests) {
                            if (requestParams != null && requestParams.startItem == startItem) {
                                // pending stays false until updateSelectedFlags sees a container
                                // for this start item, so a second retry cannot start while one is
                                // outstanding.
                                if (requestParams.attempts < 2 && requestParams.pending) {
                                    performGuiCall = true;
                                    log.debug("DynamicListsPagingMechanism", "refreshCorruptedList, %d call for startItem: %d", requestParams.attempts, requestParams.startItem);
                                    refreshListFrom(startItem);
                                    requestParams.attempts++;
                                    requestParams.pending = false;
                                } else {
                                    log.debug("DynamicListsPagingMechanism", "refreshCorruptedList,  startItem: %d is still on load", requestParams.startItem);
                                }
                            }
                        }
                    }
                }
                if (!performGuiCall) {
                    log.debug("DynamicListsPagingMechanism", "refreshCorruptedList,  do nothing for startItem: %d", startItem);
                }
            }
        }
    }

    @Override
    public final void onLoadFinished() {
        reload();
    }

    @Override
    public final void onRefreshStarted() {
        // Not needed
    }

    @Override
    public final void onRefreshFinished() {
        // Not needed
    }

    /**
     * Handles each non-null result: a corrupted-page record for its start item is marked pending
     * again so isPageCached may retry, then the container is added and its total becomes the list
     * total.
     */
    protected final boolean updateSelectedFlags(DescriptionContainer<DescriptionItem> container) {
        int startItem = container.getStartItem();
        if (corruptedRequests.contains(new CorruptedRequestParams(startItem))) {
            for (CorruptedRequestParams request : corruptedRequests) {
                if (request != null && request.startItem == startItem) {
                    request.pending = true;
                }
            }
        }

        // Whatever addContainer returns is passed back to onResult as the adapter's last-page
        // flag.
        boolean hasMorePages = addContainer(container);
        
        setTotalNumber(container.getTotalCount());
        return hasMorePages;
    }

    @Override
    public final boolean hasMorePages() {
        return true;
    }

    @Override
    public final boolean isListEmpty() {
        return true;
    }

	@Override
    protected final ListQueryDto createQuery(int firstVisibleItem, int visibleItemCount,
                                             String loadingText, String logDebugQueryAndOptionalLoadingText) {
        log.debug("DynamicListsPagingMechanism", "prepareQuery(firstVisibleItem = %d, visibleItemCount = %d)",
                firstVisibleItem, visibleItemCount);
        ListQueryDto v;
        if (queryDto instanceof PathListQueryDto) {
            v = new PathListQueryDto((PathListQueryDto) queryDto);
        } else if (queryDto instanceof SearchQueryDto) {
            v = new SearchQueryDto((SearchQueryDto) queryDto);
        } else if (queryDto instanceof SongGroupsQueryDto) {
            v = new SongGroupsQueryDto((SongGroupsQueryDto) queryDto);
        } else if (queryDto instanceof ShareResourcesQueryDto) {
            v = new ShareResourcesQueryDto((ShareResourcesQueryDto) queryDto);
        } else {
            v = new ListQueryDto(queryDto);
        }
        v.setStartItem(firstVisibleItem);
        int endItem = firstVisibleItem + visibleItemCount;

        // The end item is clamped to a known total. Example: first 40, visible 20 and total 50
        // give end 50; with total 0 (unknown) it stays 60.
        v.setEndItem((totalNumber != 0) && (endItem > totalNumber) ? totalNumber : endItem);
        v.setDateRange(queryDto.getDateRange());
        return v;
    }

    @Override
    protected final boolean isPageAvailable(int pageStart) {
        return pageStart <= totalNumber;
    }
    
    @Override
    protected final boolean mergeContainers(DescriptionContainer<DescriptionItem> newContainer,
                                            DescriptionContainer<DescriptionItem> currentContainer) {
        boolean canMerge = false;

        if (!ramCacheMode) {
            // Before comparing, a real current container not taken from the RAM cache is stored
            // there.
            if (!currentContainer.isFromRamCache() && !currentContainer.isNull()) {
                ramContainerHandler.cacheContainer(currentContainer);
            }
            // Merging needs the same start, end and total, the same non-zero item count, and
            // identical non-empty content tokens at every position; any null item or mismatch
            // stops the check.
            if ((newContainer.getStartItem() == currentContainer.getStartItem()) &&
                    (newContainer.getEndItem() == currentContainer.getEndItem()) &&
                    (newContainer.getTotalCount() == currentContainer.getTotalCount())) {
                List<DescriptionItem> resultList = newContainer.getResultList();
                List<DescriptionItem> currentResultList = currentContainer.getResultList();
                if (resultList != null && currentResultList != null) {
                    if (resultList.size() == currentResultList.size() && resultList.size() > 0) {
                        canMerge = true;
                        for (int i = 0; i < resultList.size(); i++) {
                            DescriptionItem descriptionItem = resultList.get(i);
                            DescriptionItem currentDescriptionItem = currentResultList.get(i);
                            if ((descriptionItem == null) || (currentDescriptionItem == null) || (
                                    TextUtils.isEmpty(descriptionItem.getContentToken()) ||
                                            TextUtils.isEmpty(currentDescriptionItem.getContentToken()) || !TextUtils
                                            .equals(descriptionItem.getContentToken(),
                                                    currentDescriptionItem.getContentToken()))) {
                                canMerge = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return canMerge;
    }

    @Override
    protected final void onContainerAdded(DescriptionContainer<DescriptionItem> descriptionContainer) {
        if ((keyStack.size() > maxContainers) || (overflowCount + keyStack.size() > maxCachedItems)) {
            // refreshIfStale only picks a candidate and removes nothing; a null pick skips the
            // removal but still runs freeContainers.
            DescriptionContainer<DescriptionItem> dc = refreshIfStale(descriptionContainer);
            if (dc != null) {
                removeContainer(dc);
            }
            // this also recount overflow in the same time
            freeContainers();
        }
    }

    @Override
    protected final void onContainerLoaded(DescriptionContainer<DescriptionItem> descriptionContainer) {
        if (!ramCacheMode && !descriptionContainer.isFromRamCache() && !descriptionContainer.isNull()) {
            ramContainerHandler.cacheContainer(descriptionContainer);
        }
    }

    /**
     * Returns a container to evict, chosen by cacheAlgorithm relative to the container being
     * added, or null when that container is null or no candidate qualifies.
     */
    private DescriptionContainer<DescriptionItem> refreshIfStale(DescriptionContainer<DescriptionItem> descriptionContainer) {
        DescriptionContainer<DescriptionItem> dc = null;
        if (descriptionContainer != null) {
            switch (cacheAlgorithm) {
                case REMOVE_OLDEST_BUT_NOT_NEIGHBOURS:
                    int minI, maxI, midI;
                    dc = null;
                    // Example with pageSize 50 and neighbourInterval 2: a new container at 500 is
                    // page 10, so one at 100 (page 2) is scored by access-time gap while one at
                    // 450 (page 9) scores 0.
                    int pNo = descriptionContainer.getStartItem() / pageSize;
                    long timestamp = descriptionContainer.getLastAccessTimeStamp();
                    long interval = 0;
                    // neighbouring pages count with an interval of 0, so they are only picked while nothing farther was found
                    for (DescriptionContainer<DescriptionItem> tdc : containers) {
                        long newInterval;
                        if (Math.abs(pNo - (tdc.getStartItem() / pageSize)) > neighbourInterval) {
                            newInterval = Math.abs(tdc.getLastAccessTimeStamp() - timestamp);
                        } else {
                            newInterval = 0;
                        }
                        // With >=, a later container wins ties, and containers starting at item 0
                        // or 1 are never chosen.
                        if ((newInterval >= interval) && (tdc.getStartItem() > 1)) {
                            dc = tdc;
                            interval = newInterval;
                        }
                    }
                    if (dc != null) {
                        // Both branches only log; evicting around the page currently being viewed
                        // gets a separate message.
                        if (pNo == currentPageNumber) {
                            log.debug("DynamicListsPagingMechanism",
                                    "prefect failed, to replace container, toAdd {pNo: %d}, toRemove {pNo: %d}, current {pNo: %d}, interval: %dms",
                                    pNo, dc.getStartItem() / pageSize, currentPageNumber, (timestamp - dc.getLastAccessTimeStamp()));
                        } else {
                            log.debug("DynamicListsPagingMechanism", "to replace container, toAdd {pNo: %d}, toRemove {pNo: %d}, current {pNo: %d}, interval: %dms",
                                    pNo, dc.getStartItem() / pageSize, currentPageNumber, (timestamp - dc.getLastAccessTimeStamp()));
                        }
                    }
                    break;
                case REMOVE_FARTHEST:
                    minI = 0;
                    maxI = containers.size() - 1;
                    int min = containers.get(minI).getStartItem();
                    int max = containers.get(maxI).getStartItem();
                    // Midpoint of the first and last start items. Example: 0 and 400 give 200, so
                    // a new container at 100 removes the one at 400 and one at 300 removes the one
                    // at 0.
                    midI = (min + max) / 2;
                    int newItemStart = descriptionContainer.getStartItem();
                    boolean removeMax = newItemStart <= midI;
                    dc = removeMax ? containers.get(maxI) : containers.get(minI);
                    log.debug("DynamicListsPagingMechanism", "getContainerToRemove: algo=farthest; min=%d, max=%d, mid=%d, newStartItem=%d, removeLast=%b", min, max, midI,
                            newItemStart, removeMax);
                    break;
                default:
                    dc = keyStack.get(0);
                    break;
            }
        }
        return dc;
    }

    @Override
    public final AbstractListGuiCallback<DescriptionContainer<DescriptionItem>> getGuiCallback() {
        return guiCallback;
    }

    @Override
    protected final void cancelLoad() {
        if (adapter != null && pagingActivity != null) {
            adapter.onLoadError(null, false);
            guiCallback.cancel();
            dialogFactory.dismiss(getHostActivity(), dialog);
            getPagingActivity().showProgress();
        }
    }

    @Override
    public final void clearMainMenuFlag() {
        if (getHostActivity() instanceof MainMenuActivity) {
            MainMenuActivity.mainMenuFlag = false;
        }
    }

    /**
     * Sets reloadEnabled to false, which turns off the empty-view and refresh handling in
     * onResult.
     */
    public final void disableAutoReload(boolean disable) {
        reloadEnabled = false;
    }

    @Override
    public final int getContainerIndex() {
        int freed = 0;
        DescriptionContainer<DescriptionItem> dc;
        // Candidates are picked relative to currentContainer, so a null current container stops
        // the loop at once.
        while ((keyStack.size() > (ramCacheMode ? 1 : 3)) && (dc = refreshIfStale(currentContainer)) != null) {
            removeContainer(dc);
            freed++;
        }
        return freed;
    }

    @Override
    public final int getContainerCount() {
        return keyStack.size();
    }

    /**
     * Runs only while the paging activity is loading: every other instance is asked to shrink,
     * then the counts of all instances, this one included, are summed into the static total.
     */
    private void freeContainers() {
        if (this.pagingActivity != null && this.pagingActivity.isLoading()) {
            int freed = 0;
            int total = 0;

            for (OnDescriptionContainerListener instance : instances) {
                if (instance != this) {
                    freed += instance.getContainerIndex();
                }
                total += instance.getContainerCount();
            }
            totalContainers = total;
            // Overflow is the shared total minus this instance's own containers, i.e. what the
            // other instances still hold.
            overflowCount = totalContainers - keyStack.size();
            // The RAM container cache is cleared whenever any instance freed something.
            if (freed > 0) {
                ramContainerHandler.clearCache();
            }
            log.debug("DynamicListsPagingMechanism", "free containers, {tP: %d, oP: %d, fC: %d}", totalContainers, overflowCount, freed);
        }
    }

    /**
     * Recounts overflow as the sum of the other registered instances' container counts, without
     * freeing anything.
     */
    private void recalculateOverflow() {
        overflowCount = 0;
        for (OnDescriptionContainerListener instance : instances) {
            if (instance != this) {
                overflowCount += instance.getContainerCount();
            }
        }
    }

    /**
     * Collects the repository path of each selected item in selection order; an empty selection
     * gives an empty list.
     */
    public final List<String> getRepoPaths() {
        List<String> allRepoPaths = new ArrayList<>();
        List<DescriptionItem> selectedItemList = getSelectedItems();
        for (DescriptionItem descriptionItem : selectedItemList) {
            allRepoPaths.add(descriptionItem.getSingleDescriptionItemRepoPath());
        }
        return allRepoPaths;
    }

    /**
     * Eviction strategies for refreshIfStale: keep neighbours of the new page and remove the one
     * with the largest access-time gap, or remove whichever end container is farther from the new
     * page.
     */
    enum CacheMaintenanceAlgorithm {
        REMOVE_OLDEST_BUT_NOT_NEIGHBOURS,
        REMOVE_FARTHEST;
    }
}
