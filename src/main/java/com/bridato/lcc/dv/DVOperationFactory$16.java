/*
 * Builds a deleteFiles request on the repository File resource at path for the given names, and
 * routes the reply through DVRESTDeleteCallback to callback. The fields, factory included, are set
 * by the creator after construction and read when run() calls createOperation.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$16 extends DVOperationFactory$DVLCCOperation {
    String path;
    Object object;
    LCCCallback callback;
    String names[];
    Boolean flag;
    DVOperationFactory factory;

    protected DVOperationFactory$16() {
        super(null, null);
    }

    @Override
    public final RESTOperation createOperation() {
        com.bridato.lcc.dv.user.useruid.repository.repository.File file =
                new com.bridato.lcc.dv.user.useruid.repository.repository.File(factory.restDispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, path, factory.repositoryUid);
        return file.deleteFiles(false, object,
                new DVOperationFactory$DVRESTDeleteCallback(factory, callback),
                factory.userUid, names, flag == null ? null :
                String.valueOf(flag), DVOperationFactory.getContentType());
    }
}
