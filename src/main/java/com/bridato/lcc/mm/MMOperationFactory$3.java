/*
 * Requests message counts for the factory's current user through the Counts resource.
 * MMOperationFactory$3$1 turns the reply into a counts model for callback4.
 */
package com.bridato.lcc.mm;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.mm.user.useruid.messages.Counts;
import com.bridato.rest.RESTOperation;

class MMOperationFactory$3 extends MMOperationFactory$MMLCCOperation {

    final MMOperationFactory factory4;

    @SuppressWarnings("hiding")
    final Object target;

    final LCCCallback callback4;

    MMOperationFactory$3(MMOperationFactory factory, LCCCallback callback, Object target, LCCCallback callback4) {
        super(factory, callback);
        factory4 = factory;
        this.target = target;
        this.callback4 = callback4;
    }

    @Override
    public final RESTOperation createOperation() {
        Counts counts = new Counts(factory4.dispatcher, factory4.httpUtils, factory4.getDefaultServer(), null, null,
                factory4.userUid);
        // target is whatever the constructor received. The token and userUid come from the factory
        // when run is called.
        return counts.getCounts(false, target, new MMOperationFactory$3$1(this, callback4), factory4.token, null,
                MMOperationFactory.getContentType());
    }
}
