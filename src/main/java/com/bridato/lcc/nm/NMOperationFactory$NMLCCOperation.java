/*
 * Runs a REST request as an LCCOperation: subclasses supply the RESTOperation, which run creates
 * and then runs at once. Any Throwable from creating or running it goes to the LCCCallback
 * unmapped instead of propagating to the caller.
 */
package com.bridato.lcc.nm;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCOperation;
import com.bridato.rest.RESTOperation;

abstract class NMOperationFactory$NMLCCOperation implements LCCOperation {
    private LCCCallback callback;
    RESTOperation operation;
    final NMOperationFactory factory;

    public NMOperationFactory$NMLCCOperation(NMOperationFactory nmoperationfactory, LCCCallback UploadCallback) {
        super();
    	factory = nmoperationfactory;
        callback = UploadCallback;
    }

    protected abstract RESTOperation createRestOperation();
     
    @Override
    public void run() {
        try {
			operation = createRestOperation();
			this.operation.run();
        } catch (Throwable t) {
        	callback.onFailure(t);
		}
    }
}
