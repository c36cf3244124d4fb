package com.bridato.rest;

/**
 * 
 * Callback and error handler for asynchronous REST operations.
 * 
 */
public interface RESTCallback {

    /**
     * 
     * Called if the REST operation was successful.
     * @param response the returned response
     */
    void onSuccess(RESTResponse response);

    /**
     * 
     * Called if the REST operation failed.
     * @param throwable the error that occurred
     */
    void onFailure(Throwable throwable);

}
