package com.bridato.syncdrive.android.model.requestqueue;

// the interface for concrete implement to define its
// behavior(start/cancel/cleanup of task-running)
public interface RequestsQueue$OnTaskListener<T, V> {
    // after task get allocated resource from queue, the callee will be
    // notified
    // to execute this request
    void startRequest(RequestsQueue$ModelRequest<T, V> request);

    // the queue will use this external running task count to reduce
    // task execution, -1 if unknown
    int getExtraRunningCount();

    // optional, to cancel this request
    boolean cancelRequest(RequestsQueue$ModelRequest<T, V> request);
    
    // do a refresh when a request has been finished
    void onRequestFinished(RequestsQueue$ModelRequest<T,V> request);
}
