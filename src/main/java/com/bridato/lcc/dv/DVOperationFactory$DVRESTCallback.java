package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTResponse;

/**
 * Hands a DV answer to the LCC callback; failures are mapped to LCCException first.
 */
class DVOperationFactory$DVRESTCallback implements RESTCallback {
    final DVOperationFactory factory;
    protected LCCCallback callback;

    DVOperationFactory$DVRESTCallback(DVOperationFactory factory, LCCCallback callback) {
        this.factory = factory;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(RESTResponse response) {
        handleResponse(response);
    }

    /**
     * Passes the answer on as it is; an operation whose answer needs reshaping overrides this.
     */
    public void handleResponse(RESTResponse response) {
        callback.onResponse(new LCCResponse(response));
    }

    @Override
    public final void onFailure(Throwable throwable) {
        callback.onFailure(ThrowableMapper.map(throwable));
    }
}
