/*
 * Base for the background tasks that fill one page of description items for a list callback.
 * doInBackground runs runTask off the main thread: runTask marks the handler's shared modelRequest
 * RUNNING, copies the page bounds from the query and calls the subclass's queryItems.
 * onPostExecute hands a non-null container to callback.onResult and otherwise passes the stored
 * error to callback.onError, then finish detaches the task from the callback. onPreExecute
 * registers the task with the callback before any work starts, and the optional request listener
 * hears of success or cancellation.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import android.content.Context;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.LocalDataEndPointImpl;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.requestqueue.OnRequestDoneListener;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.ArrayList;

public abstract class BackgroundLocalTaskHandler$GeneralDescriptionTask extends AsyncTask {
    protected ListQueryDto query;
    protected ListGuiCallback<DescriptionContainer<DescriptionItem>> callback;
    /**
     * Replaced with a fresh list on each run; subclasses add the page's items here and usually
     * pass this list into the result container.
     */
    protected ArrayList<DescriptionItem> items;
    protected Context context;
    /**
     * startIndex and endIndex are the 1-based, inclusive page bounds copied from the query in
     * runTask, so subclasses can rely on them only inside queryItems.
     */
    protected int startIndex;
    protected int endIndex;
    /**
     * Set only in runTask's catch; if queryItems returns null without throwing, this stays null
     * and onError receives null.
     */
    protected Exception error = null;
    /**
     * Optional; while null, runTask and onCancelled skip all request-state notifications.
     */
    private OnRequestDoneListener<DescriptionContainer<DescriptionItem>, LocalDataEndPointImpl.LocalModelRequestParam<QueryDto>> requestListener;
    /**
     * Every task built from one handler reads the same handler.modelRequest, so they all report
     * state on that single request object.
     */
    final BackgroundLocalTaskHandler handler;

    @Override
    protected Object doInBackground(Object[] params) {
        return this.runTask();
    }

    @Override
    protected void onPostExecute(Object result) {
        // The unchecked cast is needed because the AsyncTask base passes results as Object.
        @SuppressWarnings("unchecked")
        DescriptionContainer<DescriptionItem> itemList = (DescriptionContainer<DescriptionItem>) result;
        if (itemList == null) {
            this.callback.onError(error);
        } else {
            this.callback.onResult(itemList);
        }
        // finish runs after the callback has been served, because it clears the callback
        // reference.
        this.finish();
    }

    public BackgroundLocalTaskHandler$GeneralDescriptionTask(BackgroundLocalTaskHandler handler, Log log, ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        super(log);
        this.handler = handler;
        this.query = query;
        this.callback = callback;
    }

    public final void setRequestListener(OnRequestDoneListener<DescriptionContainer<DescriptionItem>, LocalDataEndPointImpl.LocalModelRequestParam<QueryDto>> listener) {
        this.requestListener = listener;
    }

    @Override
    protected void onPreExecute() {
        // The task is handed to the callback before super.onPreExecute, so the callback holds a
        // reference to this task for the whole run.
        this.callback.setTask(this);
        super.onPreExecute();
    }

    /**
     * Runs on the background thread after context, items and the page bounds are set; a null
     * return or a thrown exception ends in callback.onError.
     */
    protected abstract DescriptionContainer<DescriptionItem> queryItems() throws ModelException;

    private DescriptionContainer<DescriptionItem> runTask() {
        DescriptionContainer<DescriptionItem> result = null;

        try {
            // modelRequest is read without a null check; when it is null this throws and the task
            // ends through onError.
            this.handler.modelRequest.setRequestState(RequestsQueue.RequestState.RUNNING);

            // Only callbacks that are AbstractListGuiCallback work here; any other type throws
            // ClassCastException, which the catch turns into onError.
            context = ((AbstractListGuiCallback) callback).getContext();
            items = new ArrayList<DescriptionItem>();

            startIndex = query.getStartItem();
            endIndex = query.getEndItem();

            result = this.queryItems();

            // A cancelled run still returns its result, but success is not reported here;
            // onCancelled reports the cancellation instead.
            if (!isCancelled()) {
                if (requestListener != null) {
                    this.handler.modelRequest.setRequestState(RequestsQueue.RequestState.FINISHED);
                    requestListener.onRequestSuccess(this.handler.modelRequest);
                }
            }
        } catch (Exception e) {
            error = e;
            result = null;
            // The null check on modelRequest keeps this error path from throwing a second time.
            if (requestListener != null && this.handler.modelRequest != null) {
                this.handler.modelRequest.setRequestState(RequestsQueue.RequestState.CANCELED);
                requestListener.onRequestCanceled(this.handler.modelRequest);
            }
        }
        return result;
    }

    @Override
    protected void onCancelled() {
        if (requestListener != null) {
            // Unlike the catch in runTask, this path does not check modelRequest for null.
            this.handler.modelRequest.setRequestState(RequestsQueue.RequestState.CANCELED);
            requestListener.onRequestCanceled(this.handler.modelRequest);
        }
        this.finish();
        super.onCancelled();
    }

    private void finish() {
        if (callback != null) {
            // The callback drops its task reference before this task drops the callback, so
            // neither object keeps holding the other.
            callback.setTask((AsyncTask) null);
        }
        callback = null;
        query = null;
        items = null;
    }
}
