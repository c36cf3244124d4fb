/*
 * Serves repository lists for the GUI by one of two routes, chosen by the vault-cache flag. With
 * the flag set, the list is built synchronously through RepositoryQueryWrapper and returned
 * directly. Without it, a first-page request is answered from the list cache, a server request is
 * queued whenever the app is online, and createTask turns that request into a RepositoryTask whose
 * result reaches the callback. init tags the shared request queue.
 */
package com.bridato.syncdrive.android.model.workers;

import android.content.Context;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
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

/**
 * Lists repositories. When isVaultCacheEnabled is set, the list is built on the spot from the sync
 * repository manager. Otherwise the first page is served from the list cache and a server query is
 * queued, with results delivered to the callback.
 */
public class RepositoryQueryController extends AbstractQueryController<DescriptionItem> {

    /**
     * A provider, so a RepositoryManager is fetched from it on each wrapper query, not held by the
     * controller.
     */
    final Provider<RepositoryManager> syncRepositoryManagerProvider;
    /**
     * Keeps its own reference to the config manager that is also passed to the base class. The
     * wrapper and the task read it through this field.
     */
    final ApiConfigManager apiConfigManager2;
    private final OfflineModeManager offlineModeManager;

    @Inject
    public RepositoryQueryController(Context context,
                                     QueryMapper queryMapper, ListCacheManager listCacheManager, AuthenticationManager authenticationManager,
                                     ApiConfigManager apiConfigManager, OfflineModeManager offlineModeManager, @Named("sync") Provider<RepositoryManager> syncRepositoryManagerProvider,
                                     Log log, PageCountHelper pageCountHelper) {
        super(context, queryMapper, listCacheManager, apiConfigManager, authenticationManager, log, pageCountHelper);
        this.syncRepositoryManagerProvider = syncRepositoryManagerProvider;
        this.apiConfigManager2 = apiConfigManager;
        this.offlineModeManager = offlineModeManager;
    }

    @Override
    protected final void init() {
        // Sets the tag used by the request queue for this controller.
        requestsQueue.setTag("RepositoryQueryController");
    }

    @Override
    protected final AbstractQueryController$AbstractQueryTask<Object, Void, DescriptionContainer<DescriptionItem>> createTask(RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> request) {
        // Called for each queued request. Each request gets its own task bound to this controller.
        return new RepositoryQueryController$RepositoryTask(this, log, request);
    }

    /**
     * Returns the synchronous part of the answer. It is null when the vault-cache query fails or
     * finds nothing, when the query is not the first page, or when the cache has no entry; later
     * pages arrive only through the callback.
     */
    public final DescriptionContainer<DescriptionItem> getRepositoryDescriptions(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> listGuiCallback) {
        DescriptionContainer<DescriptionItem> result = null;
        FolderDetailQueryParameters folderDetailQueryParameters;
        if (apiConfigManager2.isVaultCacheEnabled()) {

            RepositoryQueryController$RepositoryQueryWrapper wrapper = new RepositoryQueryController$RepositoryQueryWrapper(this);
            try {
                // listQueryDto becomes params[0] of the wrapper call. A ModelException is only
                // logged, leaving result null.
                result = wrapper.queryRepositoryItems(listQueryDto);
            } catch (ModelException e) {
                log.debug("RepositoryQueryController", "getRepositoryDescriptionsItems, sync enabled, %s", new Object[]{e});
            }
        } else {
            // These mapped parameters are both the cache lookup key and the object the callback is
            // attached to.
            folderDetailQueryParameters = queryMapper.toFolderDetailQueryParameters(listQueryDto);

            if (!apiConfigManager2.isVaultCacheEnabled()) {
                if (isFirstPage(listQueryDto)) {
                    result = new DescriptionContainer<DescriptionItem>();
                    // A synchronized list, because the cached items are copied into it and sliced
                    // with subList, whose view shares the list's lock.
                    List<DescriptionItem> tempList = Collections.synchronizedList(new ArrayList<DescriptionItem>());
                    result.setResultList(tempList);
                    // The callback is attached before the cache read, so the list cache manager
                    // receives it as part of the lookup parameters.
                    folderDetailQueryParameters.setCallback(listGuiCallback);
                    DescriptionContainer<DescriptionItem> resultFromCache = listCacheManager.getDescriptionItems(folderDetailQueryParameters);
                    // Any cached entry produces a container marked first and not final, meaning
                    // more data is expected from the queued server request.
                    if (resultFromCache != null) {
                        result.setFinalContainer(false);
                        result.setFirstContainer(true);
                        if (resultFromCache.getResultList() != null) {
                            // The cached items are flagged through setItemsLoadedFromCache before
                            // being copied.
                            setItemsLoadedFromCache(resultFromCache.getResultList(), true);
                        }
                        result.setTotalCount(resultFromCache.getTotalCount());
                        tempList.addAll(resultFromCache.getResultList());
                        // The query's 1-based item range is turned into 0-based list indexes
                        // relative to the page start. For example, start 21, end 40 and a page
                        // start of 20 give startIndex 0 and endIndex 20.
                        int startIndex = listQueryDto.getStartItem() - getPageStartIndex(listQueryDto.getStartItem(), listQueryDto) - 1;
                        int endIndex = listQueryDto.getEndItem() - getPageStartIndex(listQueryDto.getStartItem(), listQueryDto);
                        // endIndex is clamped to what the cache holds. Continuing the example,
                        // with 15 cached items the slice is 0 to 15.
                        if (endIndex >= tempList.size()) {
                            endIndex = tempList.size();
                        }
                        // An empty or inverted slice reports a total of 0 and keeps the full
                        // copied list as the result list.
                        if (endIndex <= startIndex) {
                            result.setTotalCount(0);
                            result.setUid(listQueryDto.hashCode());
                        } else {
                            List<DescriptionItem> subList = tempList.subList(startIndex, endIndex);
                            result.setResultList(subList);
                            result.setUid(listQueryDto.hashCode());
                        }
                    } else {
                        // A cache miss returns null and relies entirely on the queued request.
                        result = null;
                    }
                }
            }
            // Cached items are returned right away; the server query is queued to refresh them
            if (offlineModeManager.isAppInOnlineMode()) {
                // Queued on every non-vault call while online, whether or not the cache answered.
                // A concurrency limit of -1 in the query means the default of 4, and requests are
                // ordered by timestamp.
                requestsQueue.addRequest(new RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto>(listGuiCallback, listQueryDto, (listQueryDto.getMaxAllowedConcurrentQueries() == -1) ? 4 : listQueryDto.getMaxAllowedConcurrentQueries(),
                        listQueryDto.getAllowedCancelQuery(), RequestsQueue.RequestPriorityType.TIMESTAMP));
            } else {
                log.debug("RepositoryQueryController", "not online mode, ignore server query");
            }
        }
        return result;
    }
}
