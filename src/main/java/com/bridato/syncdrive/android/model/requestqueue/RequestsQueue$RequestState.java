package com.bridato.syncdrive.android.model.requestqueue;

/**
 * state of a queued request
 */
public enum RequestsQueue$RequestState {
    IDLE, 
    READY, 
    RUNNING,
    CANCELING, 
    FINISHED,
    CANCELED
}
