/*
 * Serves file and folder lists in two stages. getFileDescriptionItems queues a server query while
 * the app is online and at once returns any cached first page. A FilesQueryTask made by createTask
 * then fetches the page through FileCollector, stores it in the list cache and hands it to the
 * callback. The cached page is flagged first but not final, and the server page final, so the
 * caller can tell a provisional list from the settled one. useCache, requestsQueue and the shared
 * helpers come from AbstractQueryController.
 */
package com.bridato.syncdrive.android.model.workers;

import android.content.Context;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.bridato.syncdrive.android.model.mappers.QueryMapper;
import com.bridato.syncdrive.android.model.mappers.collectors.FileCollector;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Lists files and folders (browsing and searches). The first page of a list is answered from the
 * list cache right away when it holds one; the server query runs through the request queue and its result
 * reaches the callback.
 */
@Singleton
public class FilesQueryController extends AbstractQueryController<DescriptionItem> {

    /**
     * Gathers the items of one server page; in this code only FilesQueryTask uses it.
     */
    final FileCollector fileCollector;
    /**
     * Gates only the server query; the cache is still read when the app is offline.
     */
    private final OfflineModeManager offlineModeManager;

    @Inject
    public FilesQueryController(Context context, QueryMapper queryMapper, ListCacheManager listCacheManager,
            ApiConfigManager apiConfigManager, AuthenticationManager authenticationManager,
            OfflineModeManager offlineModeManager, Log log, PageCountHelper pageCountHelper,
            FileCollector fileCollector) {
        super(context, queryMapper, listCacheManager, apiConfigManager, authenticationManager, log, pageCountHelper);
        this.fileCollector = fileCollector;
        this.offlineModeManager = offlineModeManager;
    }

    @Override
    protected final void init() {
        requestsQueue.setTag("FilesQueryController");
    }

    /**
     * Returns the cached first page, or null; the server result arrives through the callback. A
     * single picture item is fetched without paging.
     */
    public final DescriptionContainer<DescriptionItem> getFileDescriptionItems(ListQueryDto query,
            ListGuiCallback<DescriptionContainer<DescriptionItem>> callback, boolean pictureItem) {
        if (offlineModeManager.isAppInOnlineMode()) {
            // -1 means no limit was given and selects 4; any other value, such as 2, is used as it
            // is.
            int maxConcurrent = query.getMaxAllowedConcurrentQueries() == -1 ? 4
                    : query.getMaxAllowedConcurrentQueries();
            // The request is queued before the cache is read, so the server answer is on its way
            // whatever the cache holds.
            requestsQueue.addRequest(new RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto>(
                    callback, query, maxConcurrent, query.getAllowedCancelQuery(),
                    RequestsQueue.RequestPriorityType.TIMESTAMP));
        } else {
            log.debug("FilesQueryController", "not online mode, ignore server query");
        }
        DescriptionContainer<DescriptionItem> cached = null;
        // Picture items never use the cache, even when useCache allows it.
        if (useCache(query) && !pictureItem) {
            FolderDetailQueryParameters parameters = queryMapper.toFolderDetailQueryParameters(query);
            parameters.setCallback(callback);
            cached = listCacheManager.getDescriptionItems(parameters);
            if (cached != null) {
                // Marked first but not final: the server result still to come is the final one.
                cached.setFinalContainer(false);
                cached.setFirstContainer(true);
                setItemsLoadedFromCache(cached.getResultList(), true);
            }
        }
        return cached;
    }

    @Override
    protected final AbstractQueryController$AbstractQueryTask<Object, Void, DescriptionContainer<DescriptionItem>> createTask(
            RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> request) {
        return new FilesQueryTask(request);
    }

    /**
     * Runs one queued request. The query arrives as the first execute parameter, the fetch runs in
     * doInBackground, and the callback is told in onPostExecute.
     */
    class FilesQueryTask extends AbstractQueryController$AbstractQueryTask<Object, Void, DescriptionContainer<DescriptionItem>> {

        private final ListGuiCallback<DescriptionContainer<DescriptionItem>> callback;
        /**
         * Set only when doInBackground caught a ModelException; onPostExecute passes it to
         * onError.
         */
        private ModelException error;

        @SuppressWarnings("unchecked")
        FilesQueryTask(RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> request) {
            super(FilesQueryController.this, log);
            this.modelRequest = request;
            // Unchecked cast back to the callback type that getFileDescriptionItems put into the
            // request.
            this.callback = (ListGuiCallback<DescriptionContainer<DescriptionItem>>) request.getCallback();
        }

        @Override
        RequestsQueue.ModelRequest getModelRequest() {
            return modelRequest;
        }

        @Override
        protected DescriptionContainer<DescriptionItem> doInBackground(Object... params) {
            ListQueryDto query = (ListQueryDto) params[0];
            try {
                FolderDetailQueryParameters parameters = queryMapper.toFolderDetailQueryParameters(query);
                // a single picture item ("PICTURE_ITEM") is fetched without paging
                DescriptionContainer<DescriptionItem> result = fileCollector.collectItems(parameters, query,
                        !"PICTURE_ITEM".equals(query.getTypeOfItem()));
                // The page range is copied from the query onto the result before saving, so the
                // cached copy carries it too.
                if (result != null) {
                    result.setStartItem(query.getStartItem());
                    result.setEndItem(query.getEndItem());
                }
                // Only a non-null result is cached, and the save still happens when the request
                // was cancelled meanwhile.
                if (result != null && useCache(query)) {
                    listCacheManager.saveDescriptionItems(parameters, result);
                }
                // A cancelled request yields null, which onPostExecute treats as nothing to
                // report.
                return callback.isCancelled() ? null : result;
            } catch (ModelException e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(DescriptionContainer<DescriptionItem> result) {
            try {
                // A null result reports nothing when the callback is cancelled and goes to onError
                // otherwise.
                if (result != null) {
                    result.setFinalContainer(true);
                    callback.onResult(result);
                } else if (!callback.isCancelled()) {
                    callback.onError(error);
                }
            } finally {
                // finally makes the request finish even when onResult or onError throws.
                finishRequest();
            }
        }
    }
}
