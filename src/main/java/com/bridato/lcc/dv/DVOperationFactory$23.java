/*
 * Builds a delete request on the SnapshotUid resource identified by snapshotId and extra, which
 * are passed to its constructor ahead of the repository UID, and routes the reply through
 * DVRESTDeleteCallback to callback. All fields must be set before run().
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.repository.snapshot.SnapshotUid;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$23 extends DVOperationFactory$DVLCCOperation {
    String snapshotId;
    String extra;
    Object object;
    LCCCallback callback;
    DVOperationFactory factory;

    protected DVOperationFactory$23() {
        super(null, null);
    }

    @Override
    public final RESTOperation createOperation() {
        SnapshotUid snapshot = new SnapshotUid(factory.restDispatcher,
                factory.httpUtils, factory.getDefaultServer(), null,
                null, snapshotId, extra, factory.repositoryUid);
        return snapshot.delete(false, object,
                new DVOperationFactory$DVRESTDeleteCallback(factory, callback),
                factory.userUid, DVOperationFactory.getContentType());
    }
}
