package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;
import com.bridato.rest.RESTResponse;

/**
 * A delete answers with its status alone, so only the status and headers are passed on.
 */
class DVOperationFactory$DVRESTDeleteCallback extends DVOperationFactory$DVRESTCallback {

    DVOperationFactory$DVRESTDeleteCallback(DVOperationFactory factory, LCCCallback callback) {
        super(factory, callback);
    }

    @Override
    public final void handleResponse(RESTResponse response) {
        callback.onResponse(new LCCResponse(response.getStatusCode(), response.getHeaders(), null, null));
    }
}
