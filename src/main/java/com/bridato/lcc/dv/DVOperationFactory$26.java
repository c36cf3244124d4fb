/*
 * Builds a get request on the user-level Trash resource, narrowed by names and path with paging,
 * sort and flag, and routes the reply through DVRESTCallback to callback. All fields must be set
 * before run().
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.Trash;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$26 extends DVOperationFactory$DVLCCOperation {
    Object object;
    LCCCallback callback;
    String names[];
    String path;
    Integer offset;
    Integer limit;
    String sort;
    Boolean flag;
    DVOperationFactory factory;

    protected DVOperationFactory$26() {
        super(null, null);
    }

    @Override
    protected final RESTOperation createOperation() {
        com.bridato.lcc.dv.user.useruid.Trash user = new Trash(factory.restDispatcher,
                factory.httpUtils, factory.getDefaultServer(), null, null,
                factory.repositoryUid);
        // Offset 40 and limit 20 are sent as "40" and "20", and flag true as "true"; any null
        // stays null rather than failing in toString or turning into "null".
        return user.get(false, object,
                new DVOperationFactory$DVRESTCallback(factory, callback),
                factory.userUid, names, path,
                offset == null ? null :
                offset.toString(), limit == null ? null :
                limit.toString(), sort, flag == null ? null :
                String.valueOf(flag), null,
                DVOperationFactory.getContentType());
    }
}
