/*
 * Builds an update request on the repository Folder resource at path, sending the modelFolder
 * object, and routes the reply through DVRESTCallback to callback.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$7 extends DVOperationFactory$DVLCCOperation {
    String path;
    Object object;
    LCCCallback callback;
    com.bridato.lcc.dv.model.Folder modelFolder;
    DVOperationFactory factory;

    /**
     * This constructor hands factory and callback to the base and also copies them into this
     * class's fields, which hide the base's, so both sets agree and the base run() has a callback
     * for failures. Path, object and modelFolder still need assigning.
     */
    protected DVOperationFactory$7(DVOperationFactory factory, LCCCallback callback) {
        super(factory, callback);
        this.factory = factory;
        this.callback = callback;
    }

    @Override
    public final RESTOperation createOperation() {
        return (new com.bridato.lcc.dv.user.useruid.repository.repository.Folder(factory.restDispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, path, factory.repositoryUid)).update(false, object,
                new DVOperationFactory$DVRESTCallback(factory, callback), factory.userUid, modelFolder, null, DVOperationFactory.getContentType());
    }
}
