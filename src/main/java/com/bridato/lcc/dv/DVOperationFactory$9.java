/*
 * Builds a get request on the package's Folder resource by name and id, with no path and no user
 * UID argument, and routes the reply through DVRESTCallback to callback.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$9 extends DVOperationFactory$DVLCCOperation {
    Object object;
    LCCCallback callback;
    String name;
    String id;
    Boolean flag;
    DVOperationFactory factory;

    /**
     * Passes factory and callback to the base as well as to the hiding fields here, so failures in
     * run() reach callback.
     */
    protected DVOperationFactory$9(DVOperationFactory factory, LCCCallback callback) {
        super(factory, callback);
        this.factory = factory;
        this.callback = callback;
    }

    @Override
    public final RESTOperation createOperation() {
        return (new Folder(factory.restDispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, factory.repositoryUid)).get(false, object,
                new DVOperationFactory$DVRESTCallback(factory, callback), name, id, flag == null ? null :
                String.valueOf(flag), null, DVOperationFactory.getContentType());
    }
}
