/*
 * Builds a query on the user-level Folder resource, which is bound only to the repository UID and
 * takes no path, and passes the reply through DVRESTCallback to callback. Every field is read when
 * run() calls createOperation, so each must be set first.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$11 extends DVOperationFactory$DVLCCOperation {
    Object object;
    LCCCallback callback;
    String names[];
    Boolean flag;
    String id;
    Integer offset;
    Integer limit;
    String filter;
    DVOperationFactory factory;

    protected DVOperationFactory$11() {
        super(null, null);
    }

    @Override
    public final RESTOperation createOperation() {
        com.bridato.lcc.dv.user.useruid.Folder folder =
                new com.bridato.lcc.dv.user.useruid.Folder(factory.restDispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, factory.repositoryUid);
        // Boxed numbers go as decimal text, e.g. offset 20 and limit 50 become "20" and "50"; a
        // null Integer or Boolean stays null rather than having toString called on it, which would
        // throw.
        return folder.get(false, object,
                new DVOperationFactory$DVRESTCallback(factory, callback),
                factory.userUid, names, flag == null ? null :
                String.valueOf(flag), id,
                offset == null ? null :
                offset.toString(), limit == null ? null :
                limit.toString(), filter, null, DVOperationFactory.getContentType());
    }
}
