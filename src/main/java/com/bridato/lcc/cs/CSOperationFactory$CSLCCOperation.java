/*
 * Base class for share operations. A subclass supplies createRESTOperation, and run builds and
 * then starts that REST operation in one step, so values are read when run is called, not when the
 * operation is created. A throwable from either step goes to the LCCCallback unchanged.
 */
package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCOperation;
import com.bridato.rest.RESTOperation;

/**
 * Base of the share operations: run builds the REST operation (reading the factory's token and
 * user then) and runs it; a failure while building goes to the callback.
 */
abstract class CSOperationFactory$CSLCCOperation implements LCCOperation {
    final CSOperationFactory factory;
    private final LCCCallback callback;
    /**
     * Holds the most recently built REST operation after run, and is null before the first run.
     */
    RESTOperation operation;

    CSOperationFactory$CSLCCOperation(CSOperationFactory factory, LCCCallback callback) {
        this.factory = factory;
        this.callback = callback;
    }

    protected abstract RESTOperation createRESTOperation();

    @Override
    public void run() {
        try {
            operation = createRESTOperation();
            operation.run();
        } catch (Throwable t) {
            // Unlike the sign-in path, the throwable is not passed through ThrowableMapper.
            callback.onFailure(t);
        }
    }
}
