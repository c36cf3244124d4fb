/*
 * Adapts a REST callback to an LCC callback. A successful response is parsed as OSG JSON by
 * OSGOperationFactory.parseResponse, and a failure goes through the factory's handleError; both
 * report to the wrapped callback.
 */
package com.bridato.lcc.osg;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTResponse;

class OSGOperationFactory$OSGRESTCallback implements RESTCallback {
    protected LCCCallback callback;
    final OSGOperationFactory factory;

    public OSGOperationFactory$OSGRESTCallback(OSGOperationFactory factory, LCCCallback callback) {
        this.factory = factory;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(RESTResponse result) {
        OSGOperationFactory.parseResponse(factory, result, this.callback);
    }

    @Override
    public final void onFailure(Throwable error) {
        factory.handleError(error, this.callback);
    }
}
