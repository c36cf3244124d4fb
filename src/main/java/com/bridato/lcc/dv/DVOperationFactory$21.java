/*
 * Builds an update request on the UserUid resource, sending value1 to value5 in that order after
 * the user UID, and routes the reply through DVRESTCallback. The five strings are positional, so
 * swapping two fields changes which parameter each value fills.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.UserUid;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$21 extends DVOperationFactory$DVLCCOperation {
    Object object;
    LCCCallback callback;
    String value1;
    String value2;
    String value3;
    String value4;
    String value5;
    DVOperationFactory factory;

    protected DVOperationFactory$21() {
        super(null, null);
    }

    @Override
    public final RESTOperation createOperation() {
        UserUid user = new UserUid(factory.restDispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null,
                factory.repositoryUid);
        return user.update(false, object,
                new DVOperationFactory$DVRESTCallback(factory, callback),
                factory.userUid, value1, value2, value3, value4, value5, null, DVOperationFactory.getContentType());
    }
}
