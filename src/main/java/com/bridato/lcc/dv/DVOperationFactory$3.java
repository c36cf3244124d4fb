/*
 * Builds a get request on the repository-level Repository resource bound to path, not the
 * user-level Repository used for create, and routes its reply through DVRESTCallback. All fields
 * must be set before run().
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$3 extends DVOperationFactory$DVLCCOperation {
    String path;
    Object object;
    LCCCallback callback;
    DVOperationFactory factory;

    protected DVOperationFactory$3() {
        super(null, null);
    }

    @Override
    public final RESTOperation createOperation() {
        return (new com.bridato.lcc.dv.user.useruid.repository.Repository(factory.restDispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, path, factory.repositoryUid)).get(false, object,
                new DVOperationFactory$DVRESTCallback(factory, callback), factory.userUid, null, DVOperationFactory.getContentType());
    }
}
