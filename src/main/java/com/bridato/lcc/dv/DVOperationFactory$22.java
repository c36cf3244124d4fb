/*
 * Builds a create request on the repository Snapshot resource at path, passing snapshotId and the
 * names array, and routes the reply through DVRESTCallback to callback. Path, factory and the
 * other fields are read only when run() calls createOperation, so they must be set before then.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$22 extends DVOperationFactory$DVLCCOperation {
    String path;
    Object object;
    LCCCallback callback;
    String snapshotId;
    String names[];
    DVOperationFactory factory;

    protected DVOperationFactory$22() {
        super(null, null);
    }

    @Override
    public final RESTOperation createOperation() {
        com.bridato.lcc.dv.user.useruid.repository.repository.Snapshot snapshot =
                new com.bridato.lcc.dv.user.useruid.repository.repository.Snapshot(factory.restDispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, path, factory.repositoryUid);
        return snapshot.create(false, object,
                new DVOperationFactory$DVRESTCallback(factory, callback),
                factory.userUid, snapshotId, names, DVOperationFactory.getContentType());
    }
}
