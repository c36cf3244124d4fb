/*
 * Builds a get request on the repository Snapshot resource at path for the current user, with no
 * further parameters, and routes the reply through DVRESTCallback to callback. All fields must be
 * set before run().
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$24 extends DVOperationFactory$DVLCCOperation {
    String path;
    Object object;
    LCCCallback callback;
    DVOperationFactory factory;

    protected DVOperationFactory$24() {
        super(null, null);
    }

    @Override
    public final RESTOperation createOperation() {
        return (new com.bridato.lcc.dv.user.useruid.repository.repository.Snapshot(factory.restDispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, path, factory.repositoryUid)).get(false, object,
                new DVOperationFactory$DVRESTCallback(factory, callback),
                factory.userUid, null, DVOperationFactory.getContentType());
    }
}
