/*
 * Builds a get request on File for path and token, with flag sent as text or null. The reply goes
 * to the DVOperationFactory$14$1 handler, so a single-File reply reaches callback wrapped in
 * Files.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$14 extends DVOperationFactory$DVLCCOperation {
    Object object;
    LCCCallback callback;
    String path;
    String token;
    Boolean flag;
    DVOperationFactory factory;

    protected DVOperationFactory$14() {
        super(null, null);
    }

    @Override
    public final RESTOperation createOperation() {
        File file = new File(factory.restDispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, factory.repositoryUid);
        return file.get(false, object, new DVOperationFactory$14$1(this, callback),
        path, token, flag == null ? null :
        String.valueOf(flag), null,
        DVOperationFactory.getContentType());
    }
}
