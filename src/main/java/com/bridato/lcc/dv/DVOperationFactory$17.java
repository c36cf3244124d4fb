/*
 * Builds a search request on the Search resource for the current user, passing query, sort, paging
 * and the fields array, and routes the reply through DVRESTCallback to callback. All fields must
 * be set before run().
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.Search;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$17 extends DVOperationFactory$DVLCCOperation {
    Object object;
    LCCCallback callback;
    String query;
    String sort;
    Integer offset;
    Integer limit;
    String fields[];
    DVOperationFactory factory;

    protected DVOperationFactory$17() {
        super(null, null);
    }

    @Override
    public final RESTOperation createOperation() {
        Search search = new Search(factory.restDispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, factory.repositoryUid);
        // Paging values go as text, e.g. offset 0 and limit 25 become "0" and "25"; a null value
        // stays null because calling toString on it would throw.
        return search.get(false, object,
                new DVOperationFactory$DVRESTCallback(factory, callback),
                factory.userUid, query, sort,
                offset == null ? null :
                offset.toString(), limit == null ? null :
                limit.toString(), fields, null,
                DVOperationFactory.getContentType());
    }
}
