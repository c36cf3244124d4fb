/*
 * Builds a get request on the SnapshotUid resource named by snapshotId and extra, the same
 * resource DVOperationFactory$23 deletes, and routes the reply through DVRESTCallback to callback.
 * All five fields are read at run() time, so the creator must assign them first.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.repository.snapshot.SnapshotUid;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$25 extends DVOperationFactory$DVLCCOperation {
    String snapshotId;
    String extra;
    Object object;
    LCCCallback callback;
    DVOperationFactory factory;

    protected DVOperationFactory$25() {
        super(null, null);
    }

    @Override
    public final RESTOperation createOperation() {
        SnapshotUid snapshot = new SnapshotUid(factory.restDispatcher,
                factory.httpUtils, factory.getDefaultServer(), null,
                null, snapshotId, extra, factory.repositoryUid);
        return snapshot.get(false, object,
                new DVOperationFactory$DVRESTCallback(factory, callback),
                factory.userUid, null, DVOperationFactory.getContentType());
    }
}
