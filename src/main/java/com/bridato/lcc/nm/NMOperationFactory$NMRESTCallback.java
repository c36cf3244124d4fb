/*
 * Adapts REST results to an LCCCallback: a successful RESTResponse is wrapped in an LCCResponse,
 * and a failure is converted by ThrowableMapper before being forwarded. Both methods are final, so
 * subclasses cannot change this forwarding.
 */
package com.bridato.lcc.nm;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTResponse;

class NMOperationFactory$NMRESTCallback implements RESTCallback {
    final NMOperationFactory factory;
    protected LCCCallback callback;

    public NMOperationFactory$NMRESTCallback(NMOperationFactory nmoperationfactory, LCCCallback GetCallback) {
        super();
    	factory = nmoperationfactory;
        callback = GetCallback;
    }

    @Override
    public final void onSuccess(RESTResponse results) {
        callback.onResponse(new LCCResponse(results));
    }

    @Override
    public final void onFailure(Throwable t) {
        callback.onFailure(ThrowableMapper.map(t));
    }
}
