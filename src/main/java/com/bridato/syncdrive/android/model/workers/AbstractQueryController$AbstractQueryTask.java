/*
 * Base asynchronous task for one queued list request. Just before it runs, it marks the request
 * RUNNING. When it ends, it reports to its listener: success through finishRequest after setting
 * FINISHED, or cancellation through onCancelled after setting CANCELED. The owning controller sets
 * the listener with setListener before calling execute, and uses getModelRequest to match the task
 * to entries in its queue.
 */
package com.bridato.syncdrive.android.model.workers;

import com.bridato.syncdrive.android.model.requestqueue.OnRequestDoneListener;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

public abstract class AbstractQueryController$AbstractQueryTask<Params, Progress, Result> extends
        AsyncTask<Params, Progress, Result> {

    /**
     * The request this task serves. Every state change below goes through this field and is
     * skipped, with a log line, when it is null.
     */
    RequestsQueue.ModelRequest modelRequest;
    /* outer class */
    final AbstractQueryController mController;
    /**
     * While this is null, neither onCancelled nor finishRequest changes the request state or
     * notifies anyone.
     */
    protected OnRequestDoneListener listener;

    /**
     * Must not return null for a task the controller is tracking, because cancelRequest calls
     * equals on the result.
     */
    abstract RequestsQueue.ModelRequest getModelRequest();

    protected AbstractQueryController$AbstractQueryTask(AbstractQueryController queryController, Log mLog) {
        super(mLog);
        this.mController = queryController;
    }

    protected final void setListener(OnRequestDoneListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (modelRequest != null) {
            modelRequest.setRequestState(RequestsQueue.RequestState.RUNNING);
        }
    }

    @Override
    protected void onCancelled() {
        mLog.debug("AbstractQueryController", "onCancelled.called, 0x%h", this);
        if (listener != null) {
            if (modelRequest != null) {
                modelRequest.setRequestState(RequestsQueue.RequestState.CANCELED);
            } else {
                mLog.warning("AbstractQueryController", "mModelRequest is null");
            }
            // Called even when modelRequest is null, so the listener can be handed null here.
            listener.onRequestCanceled(modelRequest);
        }
    }

    protected final void finishRequest() {
        // For a cancelled task this branch only logs, so success is never reported after
        // cancellation.
        if (!isCancelled()) {
            if (listener != null) {
                if (modelRequest != null) {
                    modelRequest.setRequestState(RequestsQueue.RequestState.FINISHED);
                } else {
                    mLog.warning("AbstractQueryController", "finishRequest, mModelRequest is null");
                }
                listener.onRequestSuccess(modelRequest);
            }
        } else {
            if (modelRequest != null) {
                mLog.debug("AbstractQueryController", "request is canceled, mModelRequest.requestState: %s",
                        modelRequest.getRequestState());
            } else {
                mLog.warning("AbstractQueryController", "request is canceled,  mModelRequest is null!");
            }
        }
    }

}
