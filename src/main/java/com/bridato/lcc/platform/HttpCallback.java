/*
 * Receives the outcome of one HttpOperation: either a response or the throwable that stopped it.
 */
package com.bridato.lcc.platform;

/**
 * The response is valid only during onResponse: its stream is closed when the call returns.
 */
public interface HttpCallback {

    void onResponse(HttpResponse response);

    void onError(Throwable throwable);
}
