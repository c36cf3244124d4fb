package com.bridato.syncdrive.android.model.requestqueue;

/**
 * a listener interface notified when a queued request is done
 * 
 * @param <T>
 *            the concrete data-class of the request
 * @param <V>
 *            the request parameters
 */
public interface OnRequestDoneListener<T, V> {
    /**
     * Called when the request completes normally; the queue drops it, notifies the task listener
     * and starts further pending requests.
     */
    public void onRequestSuccess(RequestsQueue.ModelRequest<T,V> request);
    /**
     * Called when the request was canceled; the queue drops it and either re-queues it (if it was
     * updated meanwhile) or starts another pending request.
     */
    public void onRequestCanceled(RequestsQueue.ModelRequest<T,V> request);
}
