/*
 * Bridges the REST callback to the LCC callback: a successful answer is copied into an
 * LCCResponse, and a failure is forwarded unchanged.
 */
package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTResponse;

/**
 * Hands a share service answer to the LCC callback. A failure is passed on as the REST layer
 * gave it, so a RESTException keeps the service's Errors for the caller.
 */
class CSOperationFactory$CSRESTCallback implements RESTCallback {
    /**
     * Kept for subclasses and callers in this package; the methods shown here do not use it.
     */
    final CSOperationFactory factory;
    private final LCCCallback callback;

    CSOperationFactory$CSRESTCallback(CSOperationFactory factory, LCCCallback callback) {
        this.factory = factory;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(RESTResponse response) {
        // Status, headers, parsed object and stream are copied unchanged from the REST response.
        callback.onResponse(new LCCResponse(response));
    }

    @Override
    public final void onFailure(Throwable throwable) {
        callback.onFailure(throwable);
    }
}
