/*
 * Builds a list request on the Sysattr resource for path and names, and routes the reply through
 * DVRESTCallback to callback. Flag is a primitive boolean, so it defaults to false and is always
 * sent as "true" or "false", never null.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.repository.Sysattr;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$31 extends DVOperationFactory$DVLCCOperation {
    Object object;
    LCCCallback callback;
    String path;
    String names[];
    boolean flag;
    DVOperationFactory factory;

    protected DVOperationFactory$31() {
        super(null, null);
    }

    @Override
    public final RESTOperation createOperation() {
        Sysattr sysattr = new Sysattr(factory.restDispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, factory.repositoryUid);
        return sysattr.list(false, object,
                new DVOperationFactory$DVRESTCallback(factory, callback),
                factory.userUid, path, names, String.valueOf(flag),
                DVOperationFactory.getContentType());
    }
}
