/*
 * Builds a create request on the repository Folder resource at path, passing itemId and parentId
 * in that order, and routes the reply through DVRESTCallback to callback. The creator assigns the
 * fields after construction, and they are read only when run() calls createOperation.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$6 extends DVOperationFactory$DVLCCOperation {
    String path;
    Object object;
    LCCCallback callback;
    String itemId;
    String parentId;
    DVOperationFactory factory;

    protected DVOperationFactory$6() {
        super(null, null);
    }

    @Override
    public final RESTOperation createOperation() {
        com.bridato.lcc.dv.user.useruid.repository.repository.Folder folder =
                new com.bridato.lcc.dv.user.useruid.repository.repository.Folder(
                factory.restDispatcher, factory.httpUtils, factory.getDefaultServer(), null,
                null, path, factory.repositoryUid);
        return folder.create(false, object,
                new DVOperationFactory$DVRESTCallback(factory, callback),
                factory.userUid, itemId, parentId, null, DVOperationFactory.getContentType());
    }
}
