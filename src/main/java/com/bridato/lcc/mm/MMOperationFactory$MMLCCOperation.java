/*
 * Base for every factory operation. run builds the concrete RESTOperation through createOperation,
 * keeps it in operation and runs it. Any Throwable from either step is passed unmapped to the
 * callback given at construction.
 */
package com.bridato.lcc.mm;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCOperation;
import com.bridato.rest.RESTOperation;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

abstract class MMOperationFactory$MMLCCOperation implements LCCOperation {

    final MMOperationFactory factory;

    /**
     * This field is private, so subclasses store their own copy of the callback to hand to their
     * REST callbacks.
     */
    private LCCCallback callback;

    /**
     * Stays null until run has built the operation, and keeps the last one built if run is called
     * again.
     */
    RESTOperation operation;

    public MMOperationFactory$MMLCCOperation(MMOperationFactory factory, LCCCallback resultCallback) {
        this.factory = factory;
        this.callback = resultCallback;
    }

    @Override
    public void run() {
        try {
            operation = createOperation();
            operation.run();
        } catch (Throwable ex) {
            callback.onFailure(ex);
        }
    }

    protected abstract RESTOperation createOperation() throws UnsupportedEncodingException, JSONException;

}
