/*
 * Builds a listing query on the folder-level List resource, which takes the path as a query
 * argument rather than a constructor argument, and forwards the reply through DVRESTCallback to
 * callback. All fields must be set before run().
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$12 extends DVOperationFactory$DVLCCOperation {
    Object object;
    LCCCallback callback;
    String path;
    String token;
    Boolean flag;
    String filter;
    Integer offset;
    Integer limit;
    String sort;
    DVOperationFactory factory;

    protected DVOperationFactory$12() {
        super(null, null);
    }

    @Override
    public final RESTOperation createOperation() {
        com.bridato.lcc.dv.folder.List folder =
                new com.bridato.lcc.dv.folder.List(factory.restDispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, factory.repositoryUid);
        // Null Boolean and Integer fields stay null; set ones become text, e.g. flag false gives
        // "false" and limit 100 gives "100".
        return folder.get(false, object,
                new DVOperationFactory$DVRESTCallback(factory, callback),
                path, token, flag == null ? null :
                String.valueOf(flag), filter,
                offset == null ? null :
                offset.toString(), limit == null ? null :
                limit.toString(), sort, null,
                DVOperationFactory.getContentType());
    }
}
