/*
 * Builds a delete request on the repository-level Repository resource at path and routes the reply
 * through DVRESTDeleteCallback to callback. Path, object, callback and factory must be set before
 * run().
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$5 extends DVOperationFactory$DVLCCOperation {
    String path;
    Object object;
    LCCCallback callback;
    DVOperationFactory factory;

    protected DVOperationFactory$5() {
        super(null, null);
    }

    @Override
    public final RESTOperation createOperation() {
        return (new com.bridato.lcc.dv.user.useruid.repository.Repository(factory.restDispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, path, factory.repositoryUid)).delete(false, object,
                new DVOperationFactory$DVRESTDeleteCallback(factory, callback), factory.userUid, DVOperationFactory.getContentType());
    }
}
