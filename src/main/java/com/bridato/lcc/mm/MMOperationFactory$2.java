/*
 * Fetches one message by id. createOperation passes the id, the content type, the current token
 * and the request target straight to the dispatcher's get, and MMOperationFactory$2$1 parses the
 * reply for callback3.
 */
package com.bridato.lcc.mm;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class MMOperationFactory$2 extends MMOperationFactory$MMLCCOperation {

    final MMOperationFactory factory3;

    final String id;

    @SuppressWarnings("hiding")
    final Object target;

    final LCCCallback callback3;

    MMOperationFactory$2(MMOperationFactory factory, LCCCallback callback, String id, Object target,
            LCCCallback callback3) {
        super(factory, callback);
        factory3 = factory;
        this.id = id;
        this.target = target;
        this.callback3 = callback3;
    }

    @Override
    public final RESTOperation createOperation() {
        // getToken is read when the operation runs, so the token sent is the one set most recently
        // before run.
        return factory3.dispatcher.get(false, null, id, null, MMOperationFactory.getContentType(),
                factory3.getToken(), target, new MMOperationFactory$2$1(this, callback3));
    }
}
