/*
 * Builds a create request on the user-level Repository resource, passing the user UID, path and
 * token, and routes the reply through DVRESTCallback to callback. The constructor leaves callback,
 * path, token, object and factory unset, so the creator assigns them before run().
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.Repository;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$2 extends DVOperationFactory$DVLCCOperation {
    LCCCallback callback;
    String path;
    String token;
    Object object;
    DVOperationFactory factory;

    protected DVOperationFactory$2() {
        super(null, null);
    }

    @Override
    public final RESTOperation createOperation() {
        com.bridato.lcc.dv.user.useruid.Repository restRepository =
                new Repository(factory.restDispatcher,
                        factory.httpUtils,
                        factory.getDefaultServer(),
                        null,
                        null,
                        factory.repositoryUid);
        return restRepository.create(false, object, new DVOperationFactory$DVRESTCallback(factory, callback),
                factory.userUid,
                path, token, DVOperationFactory.getContentType());
    }
}
