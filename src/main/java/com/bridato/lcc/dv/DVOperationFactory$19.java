/*
 * Builds a get request on the Usage resource for the current user and repository, with no other
 * parameters, and routes its reply through DVRESTCallback to callback. Factory and callback must
 * be set before run().
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$19 extends DVOperationFactory$DVLCCOperation {
    Object object;
    LCCCallback callback;
    DVOperationFactory factory;

    protected DVOperationFactory$19() {
        super(null, null);
    }

    @Override
    public final RESTOperation createOperation() {
        return (new com.bridato.lcc.dv.user.useruid.Usage(factory.restDispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, factory.repositoryUid)).get(false, object,
                new DVOperationFactory$DVRESTCallback(factory, callback), factory.userUid, null, DVOperationFactory.getContentType());
    }
}
