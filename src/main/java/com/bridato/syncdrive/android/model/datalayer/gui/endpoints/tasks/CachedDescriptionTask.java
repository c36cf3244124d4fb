package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.SelectionHandler;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.model.workers.FileController;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the remote end point's list requests: each request's query is answered by the file
 * controller (from the list cache or the cloud) on a background task, the result goes to the
 * request's callback and the queue hears that the request is done.
 */
public class CachedDescriptionTask {

    private final FileController fileController;
    private final VaultSyncManager vaultSyncManager;
    private final SelectionHandler selectionHandler;
    private final Log log;
    private final boolean useConcurrency;
    private RequestsQueue<DescriptionContainer<DescriptionItem>, ListQueryDto> requestsQueue;
    private final List<ListTask> runningTasks = new ArrayList<ListTask>();

    public CachedDescriptionTask(FileController fileController, VaultSyncManager vaultSyncManager,
            SelectionHandler selectionHandler, Log log, boolean useConcurrency) {
        this.fileController = fileController;
        this.vaultSyncManager = vaultSyncManager;
        this.selectionHandler = selectionHandler;
        this.log = log;
        this.useConcurrency = useConcurrency;
    }

    public final void setRequestsQueue(RequestsQueue<DescriptionContainer<DescriptionItem>, ListQueryDto> requestsQueue) {
        this.requestsQueue = requestsQueue;
    }

    public final void runRequest(RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> request) {
        ListTask task = new ListTask(request);
        synchronized (runningTasks) {
            runningTasks.add(task);
        }
        task.execute();
    }

    public final int getRunningTaskCount() {
        synchronized (runningTasks) {
            return runningTasks.size();
        }
    }

    /**
     * Tasks beyond the queue's own count: with concurrency every running list task counts, since
     * the vault cache answers them side by side; otherwise none.
     */
    public final int getExtraRunningTaskCount() {
        return useConcurrency ? getRunningTaskCount() : 0;
    }

    public final boolean abortRequest(RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> request) {
        synchronized (runningTasks) {
            for (ListTask task : runningTasks) {
                if (task.request.equals(request)) {
                    boolean cancelled = task.isCancelled() || task.cancel(true);
                    if (cancelled) {
                        runningTasks.remove(task);
                    }
                    return cancelled;
                }
            }
        }
        // not running: nothing to abort
        return true;
    }

    public final void cancelAll() {
        List<ListTask> tasks;
        synchronized (runningTasks) {
            tasks = new ArrayList<ListTask>(runningTasks);
            runningTasks.clear();
        }
        for (ListTask task : tasks) {
            task.cancel(true);
        }
    }

    final void finished(ListTask task) {
        synchronized (runningTasks) {
            runningTasks.remove(task);
        }
    }

    class ListTask extends AsyncTask<Object, Object, DescriptionContainer<DescriptionItem>> {
        final RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> request;
        private final ListGuiCallback<DescriptionContainer<DescriptionItem>> callback;
        private Exception exception;

        @SuppressWarnings("unchecked")
        ListTask(RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> request) {
            super(log);
            this.request = request;
            this.callback = (ListGuiCallback<DescriptionContainer<DescriptionItem>>) request.getCallback();
        }

        @Override
        protected void onPreExecute() {
            request.setRequestState(RequestsQueue.RequestState.RUNNING);
            if (callback != null) {
                callback.setTask(this);
            }
        }

        @Override
        protected DescriptionContainer<DescriptionItem> doInBackground(Object... params) {
            try {
                return fileController.listItems(request.getParams(), callback);
            } catch (Exception e) {
                exception = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(DescriptionContainer<DescriptionItem> result) {
            finished(this);
            if (callback != null && !callback.isCancelled()) {
                if (result != null) {
                    callback.onResult(result);
                } else if (exception != null) {
                    // no cached page and no failure: the server's answer reaches the callback
                    log.debug("CachedDescriptionTask", "listItems failed: %s", exception);
                    callback.onError(exception);
                }
            }
            request.setRequestState(RequestsQueue.RequestState.FINISHED);
            if (requestsQueue != null) {
                requestsQueue.onRequestSuccess(request);
            }
        }

        @Override
        protected void onCancelled() {
            finished(this);
            request.setRequestState(RequestsQueue.RequestState.CANCELED);
            if (requestsQueue != null) {
                requestsQueue.onRequestCanceled(request);
            }
        }
    }
}
