/*
 * Builds a get request on the UserUid resource for the factory's current user UID and routes the
 * reply through DVRESTCallback to callback. Factory must be assigned before run(), since
 * createOperation reads everything through it.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$20 extends DVOperationFactory$DVLCCOperation {
    Object object;
    LCCCallback callback;
    DVOperationFactory factory;

    protected DVOperationFactory$20() {
        super(null, null);
    }

    @Override
    public final RESTOperation createOperation() {
        return (new com.bridato.lcc.dv.user.UserUid(factory.restDispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, factory.repositoryUid)).get(false, object,
                new DVOperationFactory$DVRESTCallback(factory, callback), factory.userUid, null, DVOperationFactory.getContentType());
    }
}
