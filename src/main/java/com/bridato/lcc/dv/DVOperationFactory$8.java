/*
 * Builds a list request on the repository Folder resource at path, passing itemId, name, flag,
 * sort, paging and filter, and routes the reply through DVRESTCallback to callback.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$8 extends DVOperationFactory$DVLCCOperation {
    String path;
    Object object;
    LCCCallback callback;
    String itemId;
    String name;
    Boolean flag;
    String sort;
    Integer offset;
    Integer limit;
    String filter;
    DVOperationFactory factory;

    /**
     * Gives factory and callback to the base, so run() can report failures to callback, and also
     * stores them in this class's own fields, which hide the base's.
     */
    protected DVOperationFactory$8(DVOperationFactory factory, LCCCallback callback) {
        super(factory, callback);
        this.factory = factory;
        this.callback = callback;
    }

    @Override
    public final RESTOperation createOperation() {
        com.bridato.lcc.dv.user.useruid.repository.repository.Folder folder =
                new com.bridato.lcc.dv.user.useruid.repository.repository.Folder(factory.restDispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, path, factory.repositoryUid);
        // Nulls stay null; e.g. flag true, offset 0 and limit 50 go as "true", "0" and "50".
        return folder.list(false, object,
                new DVOperationFactory$DVRESTCallback(factory, callback),
                factory.userUid, itemId, name,
                flag == null ? null :
                String.valueOf(flag), sort,
                offset == null ? null :
                offset.toString(), limit == null ? null :
                limit.toString(), filter, null, DVOperationFactory.getContentType());
    }
}
