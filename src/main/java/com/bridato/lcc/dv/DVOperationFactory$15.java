/*
 * Builds an update request on the repository File resource at path, sending the files model
 * together with token, label and tag, and routes the reply through DVRESTCallback to callback. All
 * fields are read at run() time and must be set beforehand.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.model.Files;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$15 extends DVOperationFactory$DVLCCOperation {
    Object object;
    LCCCallback callback;
    String path;
    Files files;
    String token;
    String label;
    String tag;
    DVOperationFactory factory;

    protected DVOperationFactory$15() {
        super(null, null);
    }

    @Override
    public final RESTOperation createOperation() {
        return (new com.bridato.lcc.dv.user.useruid.repository.repository.File(factory.restDispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, path, factory.repositoryUid)).update(false, object,
                new DVOperationFactory$DVRESTCallback(factory, callback),
                factory.userUid, files, token, label, tag, DVOperationFactory.getContentType());
    }
}
