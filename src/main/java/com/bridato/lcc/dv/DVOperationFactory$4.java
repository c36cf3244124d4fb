/*
 * Builds an update request on the repository-level Repository resource at path, sending the token
 * for the current user, and routes the reply through DVRESTCallback to callback. The constructor
 * leaves every field null, so path, token, object, callback and factory must be assigned before
 * run().
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$4 extends DVOperationFactory$DVLCCOperation {
    String path;
    Object object;
    LCCCallback callback;
    String token;
    DVOperationFactory factory;

    protected DVOperationFactory$4() {
        super(null, null);
    }

    @Override
    public final RESTOperation createOperation() {
        com.bridato.lcc.dv.user.useruid.repository.Repository repository =
                new com.bridato.lcc.dv.user.useruid.repository.Repository(
                        factory.restDispatcher,
                        factory.httpUtils,
                        factory.getDefaultServer(),
                        null,
                        null,
                        path,
                        factory.repositoryUid);
        return repository.update(false, object,
                new DVOperationFactory$DVRESTCallback(factory, callback),
                factory.userUid,
                token,
                DVOperationFactory.getContentType());
    }
}
