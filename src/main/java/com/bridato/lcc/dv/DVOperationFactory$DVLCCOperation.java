/*
 * Base for the request wrappers. run() asks the subclass for a RESTOperation, keeps it in
 * restOperation, runs it, and sends any Throwable from either step to the callback given to this
 * constructor.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCOperation;
import com.bridato.rest.RESTOperation;

abstract class DVOperationFactory$DVLCCOperation implements LCCOperation {
    private LCCCallback callback;
    final DVOperationFactory factory;
    RESTOperation restOperation;

    public DVOperationFactory$DVLCCOperation(DVOperationFactory factory, LCCCallback callback) {
        super();
        this.factory = factory;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            restOperation = createOperation();
            restOperation.run();
        } catch (Throwable t) {
            callback.onFailure(t);
        }
    }

    protected abstract RESTOperation createOperation();

}
