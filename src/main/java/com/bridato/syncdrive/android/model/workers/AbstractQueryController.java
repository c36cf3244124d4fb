/*
 * Base controller for paged list queries. It builds a RequestsQueue with itself as the task
 * listener. startRequest creates a subclass task, makes the queue its listener, records it in
 * runningTasks and executes it with the request parameters. cancelRequest and onRequestFinished
 * find a task by its model request and drop it from runningTasks, and getExtraRunningCount reports
 * that list's size. Helpers decide whether a query may be served from cache and turn a 1-based
 * start item into the zero-based offset of its page.
 */
package com.bridato.syncdrive.android.model.workers;

import android.content.Context;

import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.EndPoint$CacheMode;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.bridato.syncdrive.android.model.mappers.QueryMapper;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractQueryController<T extends AbstractDescriptionItem> implements
        RequestsQueue.OnTaskListener<DescriptionContainer<T>, ListQueryDto> {

    protected final Context context;
    protected final QueryMapper queryMapper;
    protected final ListCacheManager listCacheManager;
    protected final ApiConfigManager apiConfigManager;
    protected final AuthenticationManager authenticationManager;
    protected final Log log;
    protected final RequestsQueue<DescriptionContainer<T>, ListQueryDto> requestsQueue;
    protected final PageCountHelper pageCountHelper;
    /**
     * Tasks started and not yet removed by a cancel or finish callback, matched by their model
     * request.
     */
    private final ArrayList<AbstractQueryController$AbstractQueryTask<Object, Void, DescriptionContainer<T>>> runningTasks;

    public AbstractQueryController(Context context, QueryMapper queryMapper, ListCacheManager listCacheManager,
            ApiConfigManager apiConfigManager, AuthenticationManager authenticationManager, Log log,
            PageCountHelper pageCountHelper) {
        this.context = context;
        this.queryMapper = queryMapper;
        this.listCacheManager = listCacheManager;
        this.apiConfigManager = apiConfigManager;
        this.authenticationManager = authenticationManager;
        this.log = log;
        this.pageCountHelper = pageCountHelper;
        // The queue is given this controller as its OnTaskListener, which ties it to startRequest,
        // cancelRequest, onRequestFinished and getExtraRunningCount below.
        this.requestsQueue = new RequestsQueue<DescriptionContainer<T>, ListQueryDto>(this.log,
                4, 8, true, true, this);
        this.requestsQueue.setMaxExtraTasks(8);
        runningTasks = new ArrayList<AbstractQueryController$AbstractQueryTask<Object, Void, DescriptionContainer<T>>>();
        // Runs last, after every field here is set and after the cacheMode initializer, so a
        // subclass init can use them. Fields declared in the subclass itself are not yet
        // initialized at this point.
        init();
    }

    protected abstract void init();

    protected EndPoint$CacheMode cacheMode = EndPoint$CacheMode.DEFAULT;

    /**
     * Locks on the list itself while flagging items, which matches lists made with
     * Collections.synchronizedList. Null or empty input does nothing.
     */
    protected static void setItemsLoadedFromCache(List<DescriptionItem> items, boolean loadedFromCache) {
        if (items != null && items.size() > 0) {
            synchronized (items) {
                for (DescriptionItem item : items) {
                    item.setLoadedFromCache(loadedFromCache);
                }
            }
        }
    }

    /**
     * Start items are 1-based, so only a start of exactly 1 counts as the first page.
     */
    protected static boolean isFirstPage(ListQueryDto query) {
        return query.getStartItem() == 1;
    }

    /**
     * Cache is used only when the vault cache is off, the mode is DEFAULT or ONLY_FIRST_PAGE, and
     * the query starts at item 1; every later page goes to the server.
     */
    protected final boolean useCache(ListQueryDto dto) {
        // Trace: with the vault cache off and DEFAULT mode, start 1 gives true, but start 21 gives
        // true && false, which is false. Any other mode gives false.
        boolean result = false;
        // if isVaultCacheEnabled get data always from server
        if (!apiConfigManager.isVaultCacheEnabled()) {
            // by default
            result = cacheMode == EndPoint$CacheMode.DEFAULT;
            // if first page
            result = result || (cacheMode == EndPoint$CacheMode.ONLY_FIRST_PAGE && isFirstPage(dto));

            result = result && isFirstPage(dto);
        }
        return result;
    }

    protected abstract AbstractQueryController$AbstractQueryTask<Object, Void, DescriptionContainer<T>> createTask(
            RequestsQueue.ModelRequest<DescriptionContainer<T>, ListQueryDto> request);

    @Override
    public final void startRequest(RequestsQueue.ModelRequest<DescriptionContainer<T>, ListQueryDto> request) {
        // The request is marked READY before its task exists; the task's onPreExecute later moves
        // it to RUNNING.
        request.setRequestState(RequestsQueue.RequestState.READY);
        AbstractQueryController$AbstractQueryTask<Object, Void, DescriptionContainer<T>> task = createTask(request);
        // The queue itself becomes the listener, so success and cancel callbacks from the task go
        // straight back to the queue.
        task.setListener(requestsQueue);
        runningTasks.add(task);
        task.execute(request.getParams());
    }

    @Override
    public final boolean cancelRequest(RequestsQueue.ModelRequest<DescriptionContainer<T>, ListQueryDto> request) {
        boolean ret = false;
        synchronized (runningTasks) {
            for (int i = 0; i < runningTasks.size(); ++i) {
                AbstractQueryController$AbstractQueryTask<?, ?, ?> task = runningTasks.get(i);
                if (task.getModelRequest().equals(request)) {
                    // A task that is already cancelled counts as success. Otherwise cancel(true)
                    // is tried, and if it fails the task stays in the list and false is returned.
                    ret = task.isCancelled() || task.cancel(true);
                    if (ret) {
                        request.setRequestState(RequestsQueue.RequestState.CANCELED);
                        runningTasks.remove(i);
                        if (requestsQueue != null) {
                            // The queue is told about the cancellation here, after the task has
                            // been removed from the list.
                            requestsQueue.onRequestCanceled(request);
                        }
                    }
                    log.debug("AbstractQueryController", "try to cancel: %b, QueryTask.size: %d", ret,
                            runningTasks.size());
                    return ret;
                }
            }
            // no running task for this request
            return true;
        }
    }

    @Override
    public final void onRequestFinished(RequestsQueue.ModelRequest<DescriptionContainer<T>, ListQueryDto> request) {
        if (request != null) {
            synchronized (runningTasks) {
                for (int i = 0; i < runningTasks.size(); ++i) {
                    AbstractQueryController$AbstractQueryTask<?, ?, ?> task = runningTasks.get(i);
                    // Only the first matching task is removed. A null request is ignored entirely
                    // by the check above.
                    if (request.equals(task.getModelRequest())) {
                        runningTasks.remove(i);
                        break;
                    }
                }
            }
            log.debug("AbstractQueryController", "onTaskDone, remaining running task: %d", runningTasks.size());
        }
    }

    /**
     * Gives the zero-based offset of the page holding a 1-based item. With a page size of 20, item
     * 41 gives 41 % 20 = 1, so 20 * 2 = 40; item 40 gives 0, so 20 * (2 - 1) = 20; item 1 gives 0.
     * A page size of 0 would throw ArithmeticException.
     */
    protected final int getPageStartIndex(int requestedStartItem, ListQueryDto dto) {
        int pageSize = this.pageCountHelper.resolvePageCount(dto);
        int modelUnit = requestedStartItem % pageSize;
        if (modelUnit != 0) {
            return pageSize * (requestedStartItem / pageSize);
        } else {
            return pageSize * (requestedStartItem / pageSize - 1);
        }
    }

    @Override
    public final int getExtraRunningCount() {
        // Counts tasks in runningTasks, that is, those started here and not yet removed by
        // cancelRequest or onRequestFinished.
        return runningTasks.size();
    }

}
