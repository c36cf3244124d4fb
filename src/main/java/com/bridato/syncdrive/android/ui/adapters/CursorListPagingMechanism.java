/*
 * Pages share lists that the server serves by cursor or by time anchor. The constructor picks an
 * endpoint from the query's item type, and executeQuery sends each query built by createQuery to
 * that endpoint along with guiCallback. createQuery anchors each page on a neighbouring cached
 * container, using a date and uid for share-state lists or a cursor for resource lists. The
 * callback's onResult switches to the UI thread, caches the container through updateSelectedFlags
 * and notifies the adapter. The shared state is the superclass containers list, nextLinks,
 * initialLoad, endReached and loading; loadPageContaining drops cached pages before delegating,
 * and onContainerAdded evicts pages once too many keys are held.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.datalayer.api.cs.ShareDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.api.cs.ShareDefinitionParameters.LoadingType;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.EndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.ShareDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.ShareResourceDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.ShareDataEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.ShareResourceDataEndPointImpl;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SearchQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareResourcesQueryDto;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ObjectArray;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;

import java.io.Serializable;
import java.util.Date;

import javax.inject.Provider;

public class CursorListPagingMechanism<T extends AbstractCursorDescriptionItem> extends
        AbstractListPagingMechanism<T> {
    private static final String TAG = "CursorListPagingMechanism";
    /**
     * Eviction limit checked in onContainerAdded: a container is removed only once keyStack holds
     * more than this many keys.
     */
    protected int maxCachedPages = 10;
    /**
     * Set by updateSelectedFlags when a page comes back shorter than pageSize or with a zero
     * total; isListEmpty returns it directly.
     */
    protected boolean endReached;
    private final QueryLogicHelper queryLogicHelper;
    private final Provider<ShareDataEndPointImpl> shareDataEndPointProvider;
    private final Provider<ShareResourceDataEndPointImpl> shareResourceDataEndPointProvider;
    /**
     * Stays true until createQuery builds the share-state query for item 1, which is then sent as
     * MARK_ALL_DIRTY; reload sets it back to true. While true, createQuery ignores cached
     * containers when anchoring.
     */
    private volatile boolean initialLoad = true;
    /**
     * Holds the next link of each cached container keyed by startItem / pageSize. For example,
     * with pageSize 20, start 1 maps to key 0 and start 21 maps to key 1; getPageLinks reads the
     * key of the preceding page.
     */
    private SparseArray<Serializable> nextLinks = new SparseArray<>();
    private final PageCountHelper pageCountHelper;
    private final AbstractListGuiCallback<DescriptionContainer<T>> guiCallback;
    /**
     * Set from cacheListEnabledAsDict, not from showProgress; when it is true, both callback paths
     * dismiss the progress dialog.
     */
    final boolean showProgress2;

    protected CursorListPagingMechanism(
            Log log,
            Storage storage,
            AuthenticationStorage authenticationStorage,
            Provider<ShareDataEndPointImpl> shareDataEndPointProvider,
            Provider<ShareResourceDataEndPointImpl> shareResourceDataEndPointProvider,
            ToastFactory toastFactory,
            WarningFactory warningFactory,
            BaseActivityUtils activityUtils,
            ActivityRuntimeState activityRuntimeState,
            OfflineModeManager offlineModeManager,
            DialogFactory dialogFactory,
            PagingActivity pagingActivity,
            PagingAdapter<T> adapter,
            ListQueryDto queryDto,
            boolean cacheListEnabledAsDict,
            PageCountHelper pageCountHelper,
            QueryLogicHelper queryLogicHelper,
            boolean showProgress) {

        super(log, storage, authenticationStorage, offlineModeManager, toastFactory, warningFactory,
                activityUtils, activityRuntimeState, dialogFactory, cacheListEnabledAsDict,
                showProgress);

        this.adapter = adapter;
        this.pageCountHelper = pageCountHelper;
        this.queryDto = queryDto;
        this.shareDataEndPointProvider = shareDataEndPointProvider;
        this.queryLogicHelper = queryLogicHelper;
        this.shareResourceDataEndPointProvider = shareResourceDataEndPointProvider;
        setActivity(pagingActivity);
        // pageSize must be set here because updateSelectedFlags, buildEmptyMessage,
        // onContainerAdded and loadPageContaining all divide by it or compare against it.
        pageSize = this.pageCountHelper.resolvePageCount(this.queryDto);

        // Any item type other than share-state, share-by-me or share-with-me throws here, so a
        // constructed mechanism always holds an endpoint that matches the casts in executeQuery.
        if (QueryLogicHelper.isShareStateQuery(this.queryDto.getTypeOfItem())) {
            endPoint = (EndPoint) this.shareDataEndPointProvider.get();
        } else if (QueryLogicHelper.isShareByMeQuery(this.queryDto.getTypeOfItem())
                || QueryLogicHelper.isShareWithMeQuery(this.queryDto.getTypeOfItem())) {
            endPoint = (EndPoint) this.shareResourceDataEndPointProvider.get();
        } else {
            throw new RuntimeException("type not supported: " + this.queryDto.getTypeOfItem());
        }

        this.showProgress2 = cacheListEnabledAsDict;

        guiCallback = new AbstractListGuiCallback<DescriptionContainer<T>>(log) {
            protected Runnable refreshRunnable = new Runnable() {
                public void run() {
                    if (CursorListPagingMechanism.this.adapter != null) {
                        CursorListPagingMechanism.this.adapter.reload();
                    }
                }
            };

            // Stops the long-running monitor and posts the handling to the UI thread; if no host
            // activity is attached, the result is dropped.
            @Override
            public void onResult(DescriptionContainer<T> container) {
                longMonitor.stop();
                log.debug(TAG, "onSuccess consumeOnSuccessCallback");
                final Activity hostActivity = getHostActivity();

                if (hostActivity != null) {
                    hostActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            // onStartLoading nulls adapter and pagingActivity, so this check skips
                            // results that arrive after the list was detached.
                            if (CursorListPagingMechanism.this.adapter != null && getPagingActivity() != null) {
                                clearMainMenuFlag();
                                getPagingActivity().showProgress();
                                // With showProgress2 set, the dialog is closed on any real result,
                                // or in offline mode even when the result is null.
                                if (showProgress2 && (container != null
                                        || CursorListPagingMechanism.this.offlineModeManager.isAppInOfflineMode())) {
                                    CursorListPagingMechanism.this.dialogFactory
                                            .dismissDialog(getHostActivity(), dialog);
                                }
                                // A null container is reported to the adapter as a final load
                                // error, so no further paging is attempted.
                                if (container == null) {
                                    CursorListPagingMechanism.this.dialogFactory.dismissDialog(
                                            getHostActivity(), dialog);
                                    CursorListPagingMechanism.this.adapter.onLoadError(null,true);
                                    log.debug(TAG, "response is null, return");
                                    return;
                                }

                                // When the total is zero or less and the activity is active, the
                                // empty toast is shown and the container is not cached. The
                                // branches below for totals of zero or less run only when the
                                // activity is not active.
                                if (container.getTotalCount() <= 0
                                        && CursorListPagingMechanism.this.activityUtils.getActive()) {
                                    CursorListPagingMechanism.this.adapter.onLoadError(null,false);
                                    showCenteredToast(getString(R.string.dlg_gallery_empty));
                                    return;
                                }
                                // Caches the container and updates totals and end state before the
                                // adapter is told the page loaded.
                                updateSelectedFlags(container);
                                if (container.getTotalCount() > 0) {
                                    CursorListPagingMechanism.this.adapter.onPageLoaded(false, 0, container,false);
                                } else if (CursorListPagingMechanism.this.queryDto instanceof SearchQueryDto) {
                                    CursorListPagingMechanism.this.adapter.onLoadError(null,false);
                                    showCenteredToast(getString(R.string.dlg_gallery_empty));
                                } else {
                                    // An empty result at the first item raises the
                                    // err_need_clear_thumbnails error. An empty result further on
                                    // is a plain error; both carry the container's final flag.
                                    if (container.getStartItem() <= 1) {
                                        CursorListPagingMechanism.this.adapter.onLoadError(
                                                new ModelException("err_need_clear_thumbnails"),
                                                container.isFinalContainer());
                                    } else {
                                        CursorListPagingMechanism.this.adapter.onLoadError(null, container.isFinalContainer());
                                    }
                                }
                            }
                        }
                    });
                }
            }

            // The message is quiet when the query itself is quiet, or, for other queries, when
            // quiet offline mode is on and isNetworkError accepts the exception.
            @Override
            public void onError(final Exception e) {
                log.debug(TAG, "onError(%s)", e);
                boolean quietMode = false;
                if (!CursorListPagingMechanism.this.queryDto.isQuietQuery()) {
                    if (CursorListPagingMechanism.this.offlineModeManager.isQuietOfflineMode()) {
                        quietMode = isNetworkError(e, CursorListPagingMechanism.this.queryDto);
                    }
                } else {
                    quietMode = true;
                }
                // The cancelled state is captured before the adapter and dialog are touched; a
                // cancelled load never shows an error message.
                boolean quaranteeNotInOfflineMode = isCancelled();

                longMonitor.stop();

                // The adapter gets a non-final error, so it can retry; the activity then refreshes
                // its progress state and the dialog is closed if showProgress2 is set.
                if (CursorListPagingMechanism.this.adapter != null) {
                    CursorListPagingMechanism.this.adapter.onLoadError(e,false);
                }

                if (CursorListPagingMechanism.this.pagingActivity != null) {
                    CursorListPagingMechanism.this.pagingActivity.showProgress();
                }
                if (showProgress2) {
                    CursorListPagingMechanism.this.dialogFactory.dismissDialog(getHostActivity(), dialog);
                }
                if (e != null) {
                    String msg = e.getMessage();
                    if (!TextUtils.isEmpty(msg)) {
                     log.debug(TAG, "onError(), msg: %s", msg);
                    }
                }
                super.onError(e);
                // The finished flag is read after super.onError has run. A message is shown only
                // if the load is not finished, the error is neither err_cannot_login nor
                // share-not-found, the load was not cancelled and quiet mode is off.
                if (!finished) {
                    boolean isCantLoginError =
                            (e instanceof ModelException && "err_cannot_login".equals(((ModelException)e).getCode()));
                    if (!isCantLoginError && !isShareNotFound(e)) {

                        if (!quaranteeNotInOfflineMode) {
                            if (!quietMode) {
                                showErrorForException(e);
                            } else {
                                log.debug(TAG, "onError, entered offline mode, silent it");
                            }
                        }
                    }
                }
            }
        };

        // The callback context is set only if a host activity exists at construction time.
        if (getHostActivity() != null) {
            guiCallback.setContext(getHostActivity().getApplicationContext());
        }
    }

    @Override
    public final void reload() {
        // Resetting initialLoad makes the next first-page share-state query use MARK_ALL_DIRTY and
        // ignore cached anchors.
        initialLoad = true;
        currentContainer = null;
        loadPageContaining(1);
    }

    @Override
    protected final void executeQuery(ListQueryDto query) {
        // Dispatch is chosen by this mechanism's own queryDto type, not by the argument, so the
        // cast matches the endpoint picked in the constructor.
        log.debug(TAG, "callDataFillMethod query.getTypeOfItem(): %s", query.getTypeOfItem());
        if (QueryLogicHelper.isShareStateQuery(queryDto.getTypeOfItem())) {
            ((ShareDataEndPoint)endPoint).loadShares(query, guiCallback);
        } else if (QueryLogicHelper.isShareByMeQuery(queryDto.getTypeOfItem())
                || QueryLogicHelper.isShareWithMeQuery(queryDto.getTypeOfItem())) {
            ((ShareResourceDataEndPoint)endPoint).loadShareResources(query, guiCallback);
        }
    }

    @Override
    public final void onStartLoading() {
        // Cancels any pending callback and clears cached keys. It then detaches the activity,
        // adapter and dialog, and later callbacks skip their UI work because of their null checks.
        clearSelection();
        guiCallback.cancel();
        keyStack.clear();
        if (currentContainer != null) {
            currentContainer = null;
        }
        dialogFactory.dismissDialog(getHostActivity(), dialog);

        pagingActivity = null;
        adapter = null;
        dialog = null;
    }

    @Override
    public final int getLoadedCount() {
        // Always reports zero loaded items.
        return 0;
    }

    @Override
    public final void onLoadStarted() {
        // A new load cancels the previous callback and closes its dialog.
        guiCallback.cancel();
        dialogFactory.dismissDialog(getHostActivity(), dialog);
    }

    @Override
    public final void onLoadFinished() {
        // A finished load triggers a full reload from item 1.
        reload();
    }

    @Override
    public final void onRefreshStarted() {
    }

    @Override
    public final void onRefreshFinished() {
    }

    /**
     * Adds a loaded container, remembers its next link and updates the total number of items
     */
    protected final boolean updateSelectedFlags(DescriptionContainer<T> container) {
        // A positive total means the container has items: it is cached, its next link is stored
        // and the list total is updated.
        if (container.getTotalCount() > 0) {
            addContainer(container);
            // Integer division of the 1-based start item, for example 41 / 20 = 2 with pageSize
            // 20.
            int currentKey = container.getStartItem() / pageSize;
            nextLinks.put(currentKey, container.getNextLink());
            // The list total is taken from the last cached container, which may be the one just
            // added.
            int totalCount = -1;
            if (containers.size() > 0) {
                totalCount = containers.get(containers.size() - 1).getTotalCount();
            }

            if (totalCount > 0) {
                // Detects a shrunk list: the new page reports a smaller total than the last cached
                // page and came back short. For example, with pageSize 20, a cached total of 100
                // and a new page at item 41 with total 50 and 10 items, every cached page starting
                // after 41 is dropped and the total becomes 50.
                boolean noMoreItemsAhead = container.getTotalCount() < totalCount
                        && container.getResultList() != null
                        && container.getResultList().size() < pageSize;
                if (noMoreItemsAhead) {
                    log.debug(TAG, "items modified, invalidate older ones");
                    for (int i = 0; i < containers.size(); i++) {
                        if (containers.get(i).getStartItem() > container.getStartItem()) {
                            containers.remove(i);
                            // Steps back after removing so the element shifted into slot i is not
                            // skipped.
                            i--;
                        }
                    }
                    setTotalNumber(container.getTotalCount());
                } else {
                    setTotalNumber(containers.get(containers.size() - 1).getTotalCount());
                }
            }

            // A short page marks the end; a null result list leaves endReached false.
            endReached = container.getResultList() != null && container.getResultList().size() < pageSize;
            log.debug(TAG, "containers: %s", new ObjectArray(containers));
        } else {
            endReached = true;
            // An empty first page clears the cache and sets the total to zero; an empty later page
            // only marks the end.
            if (container.getStartItem() <= 1) {
                log.debug(TAG, "empty share content.");
                setTotalNumber(0);
                containers.clear();
            } else {
                log.debug(TAG, "reach the end, start: %d, containers: %s",
                        container.getStartItem(), new ObjectArray(containers));
            }
        }
        // Always returns false.
        return false;
    }

    @Override
    protected final ListQueryDto createQuery(int firstVisibleItem, int visibleItemCount, String nextCursor, String prevCursor) {
        log.debug(TAG, "prepareQuery(firstVisibleItem = %d, visibleItemCount = %d)",
                firstVisibleItem, visibleItemCount);

        if (QueryLogicHelper.isShareStateQuery(queryDto.getTypeOfItem())) {
            ShareQueryDto query = new ShareQueryDto(queryDto);
            query.setStartItem(firstVisibleItem);
            // The range is half-open in items, for example first 21 and count 20 give endItem 41.
            int endItem = firstVisibleItem + visibleItemCount;
            ShareDefinitionParameters definitionParameters = new ShareDefinitionParameters();
            // The direction is chosen by exact string match on the type; a type matching none of
            // the three literals leaves the direction unset.
            if ("SHRE_WITH_ME".equals(queryDto.getTypeOfItem())) {
                definitionParameters.setDirection("inbound");
            } else if ("SHARE_BY_ME".equals(queryDto.getTypeOfItem())) {
                definitionParameters.setDirection("outbound");
            } else if ("SHARE_UNVIEWED".equals(queryDto.getTypeOfItem())) {
                definitionParameters.setDirection("unviewed");
            }
            // loading means paging toward the top, that is, toward earlier items.
            definitionParameters.setMovingTowardsTop(loading);
            definitionParameters.setCount(visibleItemCount);

            Date since = new Date();
            String prevUid = null;
            // Upward paging anchors on the first item of the page chosen by buildEmptyMessage,
            // which must start exactly at endItem; for example, a request for 1..21 needs that
            // page to start at 21.
            if (loading) {
                if (containers.size() > 0 && !initialLoad) {
                    DescriptionContainer<T> dc = buildEmptyMessage();
                    if (endItem == dc.getStartItem()) {
                        log.debug(TAG, "getSince, mMovingTowardsTop: %b, dc: %s, ", loading,
                                dc);
                        since.setTime(
                                ((AbstractCursorDescriptionItem) dc.getResultList().get(0)).getLastModifiedDate()
                                        .getTime());
                        prevUid = ((AbstractCursorDescriptionItem) dc.getResultList().get(0)).getContentToken();
                    } else {
                        log.warning(TAG,
                                "noise, getSince, firstVisibleItem: %d, endItem: %d, mMovingTowardsTop: %b, dc: %s",
                                firstVisibleItem, endItem, loading, dc);
                        // A mismatched anchor is marked so the query is abandoned below instead of
                        // being sent with a wrong uid.
                        prevUid = "BAD_TOKEN";
                    }
                } else {
                    // With no cache yet, or on the initial load, the upward since is the epoch.
                    since.setTime(0);
                }
            } else {
                // Downward paging anchors on the last real item of the last cached page, whose end
                // must equal firstVisibleItem.
                if (containers.size() > 0 && !initialLoad) {
                    DescriptionContainer<T> dc = containers.get(containers.size() - 1);
                    if (dc.getEndItem() == firstVisibleItem) {
                        log.debug(TAG, "getSince, mMovingTowardsTop: %b, dc: %s, ", loading,
                                dc);
                        if (dc.getRealItemsCount() > 0) {
                            AbstractCursorDescriptionItem lastItem =
                                    (AbstractCursorDescriptionItem)dc.getResultList()
                                            .get(dc.getRealItemsCount() - 1);

                            // A missing date is only logged, so since keeps the current time while
                            // the uid still comes from the item.
                            if (lastItem.getLastModifiedDate() != null) {
                                since.setTime(lastItem.getLastModifiedDate().getTime());
                            } else {
                                log.error(TAG, "last modified date is null!");
                            }
                            log.debug(TAG, "uid: %s", lastItem.getContentToken());
                            prevUid = lastItem.getContentToken();
                        } else {
                            log.debug(TAG, "container is empty!");
                        }
                    } else {
                        log.warning(TAG,
                                "noise, getSince, firstVisibleItem: %d, endItem: %d, mMovingTowardsTop: %b, dc: %s",
                                firstVisibleItem, endItem, loading, dc);
                        prevUid = "BAD_TOKEN";
                    }
                } else {
                    // With no usable cache, downward paging starts from the current time.
                    since.setTime(System.currentTimeMillis());
                }
            }

            if ("BAD_TOKEN".equals(prevUid)) {
                return null;
            }

            definitionParameters.setPrevUid(prevUid);
            definitionParameters.setSince(since);

            // until is the current time when paging upward and the epoch when paging downward.
            Date until = loading ? new Date(System.currentTimeMillis()) : new Date(0);
            definitionParameters.setUntil(until);

            definitionParameters.setFilterUid(queryDto.getFilterUid());

            LoadingType loadingType;
            // Only the first query for item 1 after construction or reload marks everything dirty.
            // Later upward queries read the cache only, and downward queries reload the page when
            // needed.
            if (firstVisibleItem == 1 && initialLoad) {
                initialLoad = false;
                loadingType = LoadingType.MARK_ALL_DIRTY;
            } else {
                loadingType = loading ? LoadingType.CACHE_ONLY
                        : LoadingType.RELOAD_CURRENT_PAGE_IF_REQUIRED;
            }
            definitionParameters.setLoadingType(loadingType);
            query.setShareDefinitionParameters(definitionParameters);

            query.setEndItem(endItem);
            return query;
        } else if (QueryLogicHelper.isShareWithMeQuery(queryDto.getTypeOfItem())
                || QueryLogicHelper.isShareByMeQuery(queryDto.getTypeOfItem())) {
            // Requires queryDto to be a ShareResourcesQueryDto for these two types, otherwise the
            // cast throws.
            ShareResourcesQueryDto query = new ShareResourcesQueryDto(
                    (ShareResourcesQueryDto)queryDto);
            query.setStartItem(firstVisibleItem);
            // Owner is true for share-by-me and false for share-with-me.
            query.setOwner(!QueryLogicHelper.isShareWithMeQuery(queryDto.getTypeOfItem()));

            query.setEndItem(firstVisibleItem + visibleItemCount);

            int endItem = query.getEndItem();

            // An explicit prevCursor or nextCursor wins. Without one, the link comes from the
            // adjacent cached page if its boundary matches, and the cursor is null when nothing is
            // cached.
            String cursor;
            if (loading) {
                if (!TextUtils.isEmpty(prevCursor)) {
                    cursor = prevCursor;
                } else {
                    if (containers.size() > 0) {
                        DescriptionContainer<T> dc = buildEmptyMessage();
                        if (endItem == dc.getStartItem()) {
                            log.debug(TAG, "getNextCursor, mMovingTowardsTop: %b, dc: %s, ",
                                    loading, dc);
                            // Upward uses the anchor page's previous link, and downward uses the
                            // last page's next link.
                            cursor = (String) dc.getPrevLink();
                        } else {
                            log.warning(TAG,
                                    "noise, getNextCursor, firstVisibleItem: %d, endItem: %d, mMovingTowardsTop: %b, dc: %s",
                                    firstVisibleItem, endItem, loading, dc);
                            cursor = "BAD_TOKEN";
                        }
                    } else {
                        cursor = null;
                    }

                }
            } else {
                if (!TextUtils.isEmpty(nextCursor)) {
                    cursor = nextCursor;
                } else {
                    if (containers.size() > 0) {
                        DescriptionContainer<T> dc = containers.get(containers.size() - 1);
                        if (dc.getEndItem() == firstVisibleItem) {
                            log.debug(TAG, "getNextCursor, mMovingTowardsTop: %b, dc: %s, ",
                                    loading, dc);
                            cursor = (String) dc.getNextLink();
                        } else {
                            log.warning(TAG,
                                    "noise, getNextCursor, firstVisibleItem: %d, endItem: %d, mMovingTowardsTop: %b, dc: %s",
                                    firstVisibleItem, endItem, loading, dc);
                            cursor = "BAD_TOKEN";
                        }
                    } else {
                        cursor = null;
                    }

                }
            }

            // A boundary mismatch drops the query rather than sending a cursor from the wrong
            // page.
            if ("BAD_TOKEN".equals(cursor)) {
                return null;
            }

            query.setCursor(cursor);

            return query;
        } else {
            log.debug(TAG, "unsupported type: %s", queryDto.getTypeOfItem());
            return null;
        }
    }

    @Override
    protected final boolean mergeContainers(DescriptionContainer<T> first, DescriptionContainer<T> second) {
        // Containers are never merged; each page stays a separate cached container.
        return false;
    }

    /**
     * Picks the anchor for upward paging: the second container when it does not start at pageSize
     * + 1, meaning a gap follows the first page, otherwise the first container. For example, with
     * pageSize 20 a second page at 21 gives the first, and one at 61 gives the second. It needs at
     * least one cached container.
     */
    private DescriptionContainer<T> buildEmptyMessage() {
        boolean isNoise = containers.size() > 1 && containers
                .get(1).getStartItem() != pageSize + 1;

        DescriptionContainer<T> dc = null;
        if (isNoise) {
            dc = containers.get(1);
        } else {
            dc = containers.get(0);
        }

        return dc;
    }

    @Override
    protected final void cancelLoad() {
    }

    @Override
    public final AbstractListGuiCallback<DescriptionContainer<T>> getGuiCallback() {
        return guiCallback;
    }

    @Override
    protected final void onContainerLoaded(DescriptionContainer<T> container) {
       // do nothing
    }

    @Override
    protected final void onContainerAdded(DescriptionContainer<T> container) {
        // Once more keys are held than maxCachedPages, one container is evicted; container 0 is
        // never chosen. The two checks below only log.
        if (keyStack.size() > maxCachedPages) {
            int tail = containers.size() - 1;

            if (containers.get(0).getStartItem() != 1) {
                log.warning(TAG, "error, the first page is gone");
            }

            if (containers.get(1).getStartItem() != pageSize + 1) {
                log.debug(TAG, "gap detected");
            }

            // Midpoint between the second and the last cached starts. For example, starts 21 and
            // 201 give 111: a new page at 41 evicts the tail, while a page at 221 evicts index 1.
            int half = (containers.get(1).getStartItem() + containers.get(tail).getStartItem()) / 2;
            boolean isBefore = container.getStartItem() <= half;

            DescriptionContainer containerToRemove =
                    (isBefore) ? containers.get(tail) : containers.get(1);

            log.debug(TAG, "containerToRemove: %s", containerToRemove);
            if (containerToRemove != null) {
                removeContainer(containerToRemove);
            }
        }
    }

    @Override
    protected final void fetchPage(ListQueryDto q, int from) {
        // no-op
    }

    @Override
    protected final boolean isPageAvailable(int position) {
        // A position counts as available when paging downward, or when it lies within totalNumber.
        return position <= totalNumber || !loading;
    }

    @Override
    public final boolean hasMorePages() {
        // Always reports no further pages.
        return false;
    }

    @Override
    public final int loadPageContaining(int pos) {
        // Under the lock, the first container holding pos and every container after it in list
        // order are removed together with their nextLinks, so the superclass refetches that range.
        synchronized (this) {
            boolean findPosition = false;
            int key = 0;
            for (int i = 0; i < containers.size(); i++) {
                if (!findPosition) {
                    findPosition = isPositionInContainer(pos, containers.get(i));
                }
                if (findPosition) {
                    DescriptionContainer cont = containers.get(i);
                    removeContainer(cont);
                    // Steps back after removal so the shifted element is also checked.
                    i--;

                    key = cont.getStartItem() / pageSize;
                    nextLinks.remove(key);
                }
            }
        }
        // Forces downward paging before the superclass starts the load.
        loading = false;
        return super.loadPageContaining(pos);
    }

    @Override
    public final boolean isListEmpty() {
        // Reports whether the end was reached, not whether the list has no items.
        return endReached;
    }

    @Override
    public final String[] getPageLinks(int pos) {
        int start = getPageStartPosition(pos);
        String key = (String) nextLinks.get(start / pageSize - 1);
        DescriptionContainer<T> container = getContainerForPosition(pos);
        String prev = container != null ? (String) container.getPrevLink() : null;

        return !(TextUtils.isEmpty(key) && TextUtils.isEmpty(prev)) ? new String[] {
                key, prev
        } : null;
    }
}
