/*
 * Hashes the local file at path and builds a queryChecksums request carrying that one SHA-256
 * value, routing the reply through DVRESTCallback. The hash is computed inside createOperation, so
 * a read failure arises during run() rather than when the fields are set.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.content.Query;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$32 extends DVOperationFactory$DVLCCOperation {
    String path;
    Object object;
    LCCCallback callback;
    DVOperationFactory factory;

    protected DVOperationFactory$32() {
        super(null, null);
    }

    @Override
    public final RESTOperation createOperation() {
        String sha256 = DVOperationFactory.hashFile(factory.platform, path);
        Query query = new Query(factory.restDispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, factory.repositoryUid);
        return query.queryChecksums(false, object,
                new DVOperationFactory$DVRESTCallback(factory, callback),
                factory.userUid, new String[] { sha256 }, DVOperationFactory.getContentType());
    }
}
