/*
 * Base for the object store's single-request operations: run asks the subclass for a
 * RESTOperation, stores it in the field, then runs it.
 */
package com.bridato.lcc.osg;

import com.bridato.lcc.LCCOperation;
import com.bridato.rest.RESTOperation;

/**
 * Base of the object store's single-request operations: run builds the REST operation, whose
 * callback reports the outcome, and runs it.
 */
abstract class OSGOperationFactory$OSGLCCOperation implements LCCOperation {
    RESTOperation operation;

    protected abstract RESTOperation createOperation();

    @Override
    public void run() {
        // Each run creates a new operation and replaces the stored one, so the field always holds
        // the most recent request.
        operation = createOperation();
        operation.run();
    }
}
