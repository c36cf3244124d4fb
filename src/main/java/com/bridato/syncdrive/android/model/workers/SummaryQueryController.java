/*
 * Loads summary search results (grouped items or timeline items) for a list query and returns them
 * to the UI either directly or through a callback. getSummaryDescriptionItems picks the path. With
 * the vault cache enabled, it runs SummaryQueryWrapper on the calling thread and returns the
 * container. Otherwise it queues a ModelRequest; the SummaryQueryTask that createTask builds for
 * it runs the same wrapper in the background and reports through the request's callback, while the
 * caller may get a cached first page at once. Both paths slice the page the same way, and fresh
 * results are written to ListCacheManager.
 */
package com.bridato.syncdrive.android.model.workers;

import android.content.Context;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.SummaryResult;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.SearchQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.SummaryResultHolder;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem.TimelineType;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.bridato.syncdrive.android.model.mappers.QueryMapper;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

public class SummaryQueryController extends AbstractQueryController<DescriptionItem> {

    /**
     * Named "sync" provider; get() is called on every load, so each summary search fetches its
     * manager from the provider.
     */
    final Provider<SearchManager> searchManagerProvider;

    final RemoteDescriptionFactory remoteDescriptionFactory;

    private final OfflineModeManager offlineModeManager;

    @Inject
    public SummaryQueryController(Context context, QueryMapper queryMapper, ListCacheManager listCacheManager,
            ApiConfigManager apiConfigManager, AuthenticationManager authenticationManager, OfflineModeManager
            offlineModeManager, Log log, @Named(
            "sync") Provider<SearchManager> searchManagerProvider, RemoteDescriptionFactory remoteDescriptionFactory,
            PageCountHelper pageCountHelper) {
        super(context, queryMapper, listCacheManager, apiConfigManager, authenticationManager, log, pageCountHelper);
        this.searchManagerProvider = searchManagerProvider;
        this.remoteDescriptionFactory = remoteDescriptionFactory;
        this.offlineModeManager = offlineModeManager;
    }

    @Override
    protected final void init() {
        requestsQueue.setTag("SummaryQuery");
    }

    @Override
    protected final AbstractQueryController$AbstractQueryTask<Object, Void, DescriptionContainer<DescriptionItem>> createTask(
            RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> modelRequest) {
        // Each queued request gets its own task, which carries that request's callback.
        return new SummaryQueryTask(log, modelRequest);
    }

    /**
     * Returns a container the UI can show now, or null. The vault-cache path returns the final
     * server-loaded page and never uses the callback. The other path returns only a cached first
     * page marked not final, or null; the full result arrives later through the callback, and only
     * if the app is online.
     */
    public final DescriptionContainer<DescriptionItem> getSummaryDescriptionItems(ListQueryDto query,
            ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        DescriptionContainer<DescriptionItem> container = null;
        if (apiConfigManager.isVaultCacheEnabled()) {
            SummaryQueryWrapper summaryQueryWrapper = new SummaryQueryWrapper();
            try {
                container = summaryQueryWrapper.loadSummaryContainer(query);
            } catch (ModelException e) {
                // A failed load is only logged, so the caller receives null.
                log.errorWithThrowable("SummaryQueryController", "getSummaryDescriptionItems, sync enabled, exc: %s", e);
            }
        } else {
            SearchQueryParameters parameters = queryMapper.toSearchQueryParameters(query);
            if (offlineModeManager.isAppInOnlineMode()) {
                // -1 means no limit was given and falls back to 4 concurrent queries.
                int maxConcurrent = query.getMaxAllowedConcurrentQueries() == -1 ? 4
                        : query.getMaxAllowedConcurrentQueries();
                RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> request = new RequestsQueue.ModelRequest<>(
                        callback,
                        query,
                        maxConcurrent,
                        query.getAllowedCancelQuery(),
                        RequestsQueue.RequestPriorityType.TIMESTAMP);
                requestsQueue.addRequest(request);
            } else {
                log.debug("SummaryQueryController", "not online mode, ignore server query");
            }
            // Only the first page is served from cache; later pages return null and rely on the
            // callback.
            if (isFirstPage(query)) {
                container = new DescriptionContainer<DescriptionItem>();
                // Synchronized list; the slices taken below are subList views backed by it.
                List<DescriptionItem> totalResults = Collections.synchronizedList(new ArrayList<DescriptionItem>());
                container.setResultList(totalResults);

                // The callback travels with the parameters into the cache lookup.
                parameters.setCallback(callback);

                DescriptionContainer<DescriptionItem> cacheResult = listCacheManager.getDescriptionItems(parameters);
                if (cacheResult != null) {
                    // Cached data is marked first but not final, so the server result delivered
                    // through the callback is expected to follow it.
                    container.setFinalContainer(false);
                    container.setFirstContainer(true);
                    if (cacheResult.getResultList() != null) {
                        setItemsLoadedFromCache(cacheResult.getResultList(), true);
                    }

                    container.setTotalCount(cacheResult.getTotalCount());
                    totalResults.addAll(cacheResult.getResultList());

                    // Converts the 1-based query range into indexes within the loaded page. For
                    // example, with a page start of 0, startItem 1 and endItem 25 over 10 cached
                    // items give startIndex 0 and endIndex 25, clamped to 10, so items 0..9 are
                    // returned.
                    int startIndex = query.getStartItem() - getPageStartIndex(query.getStartItem(), query) - 1;
                    int endIndex = query.getEndItem() - getPageStartIndex(query.getStartItem(), query);
                    endIndex = endIndex >= totalResults.size() ? totalResults.size() : endIndex;
                    // An empty or inverted range is signalled by a total count of 0.
                    if (endIndex <= startIndex) {
                        container.setTotalCount(0);
                    } else {
                        container.setResultList(totalResults.subList(startIndex, endIndex));
                    }
                    // The uid is the query's hash, so containers built from equal queries carry
                    // the same uid.
                    container.setUid(query.hashCode());
                } else {
                    // A cache miss returns null, leaving the queued request, if any, as the only
                    // source of data.
                    container = null;
                }
            }
        }
        return container;
    }

    /**
     * Performs one summary search and turns it into a sliced page container; both the synchronous
     * path and SummaryQueryTask use it.
     */
    private class SummaryQueryWrapper {

        protected final DescriptionContainer<DescriptionItem> loadSummaryContainer(Object... args) throws
                ModelException {
            DescriptionContainer<DescriptionItem> descriptionContainer = new DescriptionContainer<DescriptionItem>();
            List<DescriptionItem> totalResults = Collections.synchronizedList(new ArrayList<DescriptionItem>());
            // args[0] must be the ListQueryDto; any further arguments are ignored.
            ListQueryDto query = (ListQueryDto) args[0];
            SearchQueryParameters parameters = queryMapper.toSearchQueryParameters(query);
            DescriptionContainer<DescriptionItem> pageResults = new DescriptionContainer<DescriptionItem>();
            // A ModelException thrown by the search propagates out of this method.
            SummaryResultHolder summary = searchManagerProvider.get().searchSummary(null, parameters);
            List<DescriptionItem> resultList = new ArrayList<DescriptionItem>();
            List<SummaryResult> summarlyList = summary.getSummaryResults();
            // A range in the parameters switches mapping to timeline items. Image or video
            // content-type queries then pick PHOTOS or VIDEOS, and any other query leaves the type
            // null.
            boolean isMarkerType = parameters.getRange() != null;
            TimelineType timelineType = null;
            if ("contentType:image/*".equals(parameters.getQuery()) && isMarkerType) {
                timelineType = TimelineType.PHOTOS;
            }
            if ("contentType:video/*".equals(parameters.getQuery()) && isMarkerType) {
                timelineType = TimelineType.VIDEOS;
            }
            resultList.addAll(mapSummaryResults(summarlyList, isMarkerType, timelineType, query));
            pageResults.setResultList(resultList);
            pageResults.setTotalCount(summary.getTotalCount());

            log.debug("SummaryQueryController", "[getPlaylistDescriptionsItems] start = %d, totalcount = %d, size = " +
                    "%d", parameters.getStart(), pageResults.getTotalCount(), pageResults.getResultList() == null ? 0
                    : pageResults.getResultList().size());
            // The whole unsliced page is cached under the same parameters that the first-page
            // lookup in getSummaryDescriptionItems uses.
            if (useCache(query)) {
                listCacheManager.saveDescriptionItems(parameters, pageResults);
            }

            pageResults.setStartItem(query.getStartItem());
            pageResults.setEndItem(query.getEndItem());
            totalResults.addAll(pageResults.getResultList());
            descriptionContainer.setTotalCount(pageResults.getTotalCount());
            // Same slicing as the cached path, but an out-of-range slice becomes an empty list
            // here, with a total count of 0.
            int startIndex = query.getStartItem() - getPageStartIndex(query.getStartItem(), query) - 1;
            int endIndex = query.getEndItem() - getPageStartIndex(query.getStartItem(), query);
            endIndex = endIndex >= totalResults.size() ? totalResults.size() : endIndex;
            descriptionContainer.setResultList(endIndex > startIndex ? totalResults.subList(startIndex, endIndex)
                    : new ArrayList<DescriptionItem>());
            descriptionContainer.setStartItem(query.getStartItem());
            descriptionContainer.setEndItem(query.getEndItem());
            // Server data is final and not first, the opposite of a cached container.
            descriptionContainer.setFinalContainer(true);
            descriptionContainer.setFirstContainer(false);
            if (endIndex <= startIndex) {
                descriptionContainer.setTotalCount(0);
            }
            descriptionContainer.setUid(query.hashCode());
            return descriptionContainer;
        }

        /**
         * A null input yields an empty list; otherwise each result maps to one item, in order.
         */
        private List<DescriptionItem> mapSummaryResults(List<SummaryResult> summaryResultList, boolean isMarkerType,
                TimelineType timelineType, QueryDto query) {
            List<DescriptionItem> resultList = new ArrayList<DescriptionItem>();
            if (summaryResultList != null) {
                for (SummaryResult summaryResult : summaryResultList) {
                    DescriptionItem item = isMarkerType
                            ?
                            remoteDescriptionFactory.createTimeLineItem(summaryResult, timelineType)
                            : remoteDescriptionFactory.createSongGroupItem(summaryResult, query);
                    resultList.add(item);
                }
            }
            return resultList;
        }
    }

    /**
     * Background work for one queued request: doInBackground loads through SummaryQueryWrapper,
     * and onPostExecute delivers the outcome to the request's callback.
     */
    public class SummaryQueryTask extends AbstractQueryController$AbstractQueryTask<Object, Void, DescriptionContainer<DescriptionItem>> {

        /**
         * Set only when the load throws; onPostExecute passes it to onError.
         */
        ModelException error = null;

        ListGuiCallback<DescriptionContainer<DescriptionItem>> callback;

        public SummaryQueryTask(Log log, RequestsQueue.ModelRequest modelRequest) {
            super(SummaryQueryController.this, log);
            this.modelRequest = modelRequest;
            // Unchecked cast; the request's callback must be a ListGuiCallback for this container
            // type.
            callback = (ListGuiCallback<DescriptionContainer<DescriptionItem>>) modelRequest.getCallback();
        }

        @Override
        @SuppressWarnings("unchecked")
        final RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> getModelRequest() {
            return (RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto>) modelRequest;
        }

        @Override
        protected DescriptionContainer<DescriptionItem> doInBackground(Object[] params) {
            return queryInBackground(params);
        }

        private DescriptionContainer<DescriptionItem> queryInBackground(Object... params) {
            DescriptionContainer<DescriptionItem> result = null;
            try {
                SummaryQueryWrapper summaryQueryWrapper = new SummaryQueryWrapper();
                result = summaryQueryWrapper.loadSummaryContainer(params);
                // A result that finishes after cancellation is discarded, which onPostExecute
                // treats as a silent drop.
                if (callback.isCancelled()) {
                    result = null;
                }
            } catch (ModelException e) {
                mLog.warning("SummaryQueryController", "ModelException: %s", e);
                error = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(DescriptionContainer<DescriptionItem> result) {
            try {
                // A null result means either cancellation, which is dropped without a callback, or
                // a failure, which is reported through onError with the stored exception.
                if (result == null) {
                    if (!callback.isCancelled()) {
                        callback.onError(error);
                    } else {
                        mLog.debug("SummaryQueryController", "Drop the callback silently.");
                    }
                } else {
                    callback.onResult(result);
                }
            } finally {
                // finishRequest runs even if the callback throws, so every path through here ends
                // with it.
                finishRequest();
            }
        }
    }
}
