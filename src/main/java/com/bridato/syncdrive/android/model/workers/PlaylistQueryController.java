/*
 * Serves two kinds of list from the DV ext service. One kind is the definitions themselves:
 * playlists, video collections and picture albums. The other is the elements inside one playlist.
 * fetchDescriptions queues a PlaylistQueryTask and returns any cached first page. The task calls
 * load, which picks the kind by query type, builds a DescriptionContainer, caches it and leaves it
 * for onPostExecute to hand to the callback. fetchAllPages uses neither queue nor cache. Element
 * items are built by toItems and definition items inside load, both through
 * RemoteDescriptionFactory.
 */
package com.bridato.syncdrive.android.model.workers;

import android.content.Context;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistDefinitionManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinition;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitions;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistElement;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistNode;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.bridato.syncdrive.android.model.mappers.QueryMapper;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Lists playlists, video collections and picture albums, and the items of one of them, from the
 * DV ext service. Lists go through the request queue like the other controllers; fetchAllPages
 * reads a whole playlist on the calling thread.
 */
@Singleton
public class PlaylistQueryController extends AbstractQueryController<DescriptionItem> {

    /**
     * Page size of fetchAllPages only; load keeps whatever count the mapped parameters hold.
     */
    private static final int PAGE_SIZE = 100;

    /**
     * Managers are taken from their providers at each use rather than held.
     */
    private final Provider<PlaylistManager> playlistManagerProvider;
    private final Provider<PlaylistDefinitionManager> definitionManagerProvider;
    private final RemoteDescriptionFactory descriptionFactory;
    private final OfflineModeManager offlineModeManager;

    @Inject
    public PlaylistQueryController(Context context, QueryMapper queryMapper, ListCacheManager listCacheManager,
            ApiConfigManager apiConfigManager, AuthenticationManager authenticationManager,
            OfflineModeManager offlineModeManager, Log log, PageCountHelper pageCountHelper,
            Provider<PlaylistManager> playlistManagerProvider,
            Provider<PlaylistDefinitionManager> definitionManagerProvider,
            RemoteDescriptionFactory descriptionFactory) {
        super(context, queryMapper, listCacheManager, apiConfigManager, authenticationManager, log, pageCountHelper);
        this.playlistManagerProvider = playlistManagerProvider;
        this.definitionManagerProvider = definitionManagerProvider;
        this.descriptionFactory = descriptionFactory;
        this.offlineModeManager = offlineModeManager;
    }

    @Override
    protected final void init() {
        requestsQueue.setTag("PlaylistQueryController");
    }

    /**
     * These three types list definitions; any other type, or a null one, lists the elements of one
     * playlist.
     */
    private static boolean isDefinitionList(ListQueryDto query) {
        return "PLAYLISTS".equals(query.getTypeOfItem()) || "COLLECTIONS".equals(query.getTypeOfItem())
                || "PICTURE_ALBUMS".equals(query.getTypeOfItem());
    }

    /**
     * Queues the query; returns the cached first page, or null. The server result reaches the
     * callback.
     */
    public final DescriptionContainer<DescriptionItem> fetchDescriptions(ListQueryDto query,
            ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        if (offlineModeManager.isAppInOnlineMode()) {
            // -1 selects the default of 4 concurrent queries; any other value, such as 2, is used
            // unchanged.
            int maxConcurrent = query.getMaxAllowedConcurrentQueries() == -1 ? 4
                    : query.getMaxAllowedConcurrentQueries();
            requestsQueue.addRequest(new RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto>(
                    callback, query, maxConcurrent, query.getAllowedCancelQuery(),
                    RequestsQueue.RequestPriorityType.TIMESTAMP));
        } else {
            log.debug("PlaylistQueryController", "not online mode, ignore server query");
        }
        DescriptionContainer<DescriptionItem> cached = null;
        // Unlike file lists there is no picture exception. The key comes from the same
        // toPlaylistDefinitionParameters mapping that load saves under, so a page saved by load is
        // found here.
        if (useCache(query)) {
            cached = listCacheManager.getDescriptionItems(queryMapper.toPlaylistDefinitionParameters(query));
            if (cached != null) {
                // First but not final; the queued server result is the final one.
                cached.setFinalContainer(false);
                cached.setFirstContainer(true);
                setItemsLoadedFromCache(cached.getResultList(), true);
            }
        }
        return cached;
    }

    /**
     * Every item of the playlist, collection or album the query names.
     */
    public final List<DescriptionItem> fetchAllPages(ListQueryDto query) throws ModelException {
        // Blocks the caller until every page is read; the cache is neither read nor written, and a
        // ModelException from any page ends the whole call.
        PlaylistDefinitionParameters parameters = queryMapper.toPlaylistDefinitionParameters(query);
        List<DescriptionItem> items = new ArrayList<DescriptionItem>();
        // Starts are 1-based. With 250 elements, the pages start at 1, 101 and 201 and return 100,
        // 100 and 50 items; after the third, 250 >= 250 ends the loop.
        int start = 1;
        while (true) {
            parameters.setStart(start);
            // Set on every pass because the same parameters object is reused for each page.
            parameters.setCount(PAGE_SIZE);
            PlaylistNode node = playlistManagerProvider.get().getPlaylist(parameters, false);
            List<DescriptionItem> page = toItems(query, node);
            items.addAll(page);
            // An empty page or a missing node also ends the loop. A total count of 0 stops after
            // the first page, since any size is >= 0.
            if (page.isEmpty() || node == null || items.size() >= node.getTotalCount()) {
                return items;
            }
            // Advancing by the actual page size keeps the next start right when the server returns
            // fewer than PAGE_SIZE items.
            start += page.size();
        }
    }

    /**
     * Called from PlaylistQueryTask.doInBackground, which turns a thrown ModelException into an
     * onError report.
     */
    final DescriptionContainer<DescriptionItem> load(ListQueryDto query) throws ModelException {
        PlaylistDefinitionParameters parameters = queryMapper.toPlaylistDefinitionParameters(query);
        DescriptionContainer<DescriptionItem> container = new DescriptionContainer<DescriptionItem>();
        // Definition lists: each definition becomes a video collection item, a picture album item,
        // or a playlist group item for "PLAYLISTS".
        if (isDefinitionList(query)) {
            PlaylistDefinitions definitions = definitionManagerProvider.get().getPlaylistDefinitions(parameters);
            List<DescriptionItem> items = new ArrayList<DescriptionItem>();
            // A null answer or null list gives an empty container with total count 0 rather than
            // an error.
            if (definitions != null && definitions.getDefinitions() != null) {
                for (PlaylistDefinition definition : definitions.getDefinitions()) {
                    if ("COLLECTIONS".equals(query.getTypeOfItem())) {
                        items.add(descriptionFactory.createVideoCollectionItem(definition));
                    } else if ("PICTURE_ALBUMS".equals(query.getTypeOfItem())) {
                        items.add(descriptionFactory.createPictureAlbumItem(definition));
                    } else {
                        items.add(descriptionFactory.createPlaylistGroupItem(definition));
                    }
                }
            }
            container.setResultList(items);
            container.setTotalCount(definitions != null ? definitions.getTotalCount() : 0);
        } else {
            // Element lists: one page of the playlist the parameters name, mapped by toItems.
            PlaylistNode node = playlistManagerProvider.get().getPlaylist(parameters, false);
            container.setResultList(toItems(query, node));
            container.setTotalCount(node != null ? node.getTotalCount() : 0);
        }
        container.setStartItem(query.getStartItem());
        container.setEndItem(query.getEndItem());
        // The uid is the query's hashCode, so equal queries give the same uid.
        container.setUid(query.hashCode());
        // Saved even when empty, since the container is never null here; fetchDescriptions reads
        // it back under the same mapping.
        if (useCache(query)) {
            listCacheManager.saveDescriptionItems(parameters, container);
        }
        return container;
    }

    /**
     * A null node or element list gives an empty list. The query type picks the item kind by
     * prefix: PICTURE gives picture items, MOVIE or VIDEO gives movie items, and anything else
     * gives song items. A null type is turned into an empty string first, so it also gives song
     * items.
     */
    private List<DescriptionItem> toItems(ListQueryDto query, PlaylistNode node) throws ModelException {
        List<DescriptionItem> items = new ArrayList<DescriptionItem>();
        if (node != null && node.getElements() != null) {
            String type = query.getTypeOfItem() != null ? query.getTypeOfItem() : "";
            for (PlaylistElement element : node.getElements()) {
                if (type.startsWith("PICTURE")) {
                    items.add(descriptionFactory.createPlaylistPictureItem(element));
                } else if (type.startsWith("MOVIE") || type.startsWith("VIDEO")) {
                    items.add(descriptionFactory.createPlaylistMovieItem(element));
                } else {
                    items.add(descriptionFactory.createPlaylistSongItem(element));
                }
            }
        }
        return items;
    }

    @Override
    protected final AbstractQueryController$AbstractQueryTask<Object, Void, DescriptionContainer<DescriptionItem>> createTask(
            RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> request) {
        return new PlaylistQueryTask(request);
    }

    /**
     * Same flow as the file task, except that doInBackground delegates all loading and caching to
     * load.
     */
    class PlaylistQueryTask extends AbstractQueryController$AbstractQueryTask<Object, Void, DescriptionContainer<DescriptionItem>> {

        private final ListGuiCallback<DescriptionContainer<DescriptionItem>> callback;
        /**
         * Set only when load threw a ModelException.
         */
        private ModelException error;

        @SuppressWarnings("unchecked")
        PlaylistQueryTask(RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> request) {
            super(PlaylistQueryController.this, log);
            this.modelRequest = request;
            this.callback = (ListGuiCallback<DescriptionContainer<DescriptionItem>>) request.getCallback();
        }

        @Override
        RequestsQueue.ModelRequest getModelRequest() {
            return modelRequest;
        }

        @Override
        protected DescriptionContainer<DescriptionItem> doInBackground(Object... params) {
            try {
                DescriptionContainer<DescriptionItem> result = load((ListQueryDto) params[0]);
                // Results of a cancelled request are dropped, though load has already cached them.
                return callback.isCancelled() ? null : result;
            } catch (ModelException e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(DescriptionContainer<DescriptionItem> result) {
            try {
                // A null result reports nothing when cancelled and goes to onError otherwise.
                if (result != null) {
                    result.setFinalContainer(true);
                    callback.onResult(result);
                } else if (!callback.isCancelled()) {
                    callback.onError(error);
                }
            } finally {
                // Runs even if a callback throws, so the request is always finished.
                finishRequest();
            }
        }
    }
}
