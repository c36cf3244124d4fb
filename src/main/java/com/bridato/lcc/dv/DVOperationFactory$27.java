/*
 * Builds a delete request on the repository Trash resource at path for the current user and routes
 * the reply through DVRESTDeleteCallback to callback. Unlike the user-level Trash query, path here
 * goes to the constructor; all fields must be set before run().
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$27 extends DVOperationFactory$DVLCCOperation {
    String path;
    Object object;
    LCCCallback callback;
    DVOperationFactory factory;

    protected DVOperationFactory$27() {
        super(null, null);
    }

    @Override
    protected final RESTOperation createOperation() {
        com.bridato.lcc.dv.user.useruid.repository.repository.Trash repository =
                new com.bridato.lcc.dv.user.useruid.repository.repository.Trash(factory.restDispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, path, factory.repositoryUid);
        return repository.delete(false, object,
                new DVOperationFactory$DVRESTDeleteCallback(factory, callback), factory.userUid, DVOperationFactory.getContentType());
    }
}
