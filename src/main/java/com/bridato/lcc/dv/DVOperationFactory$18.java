/*
 * Builds a summary request whose target resource depends on path. With no path it uses the
 * user-level Summary; otherwise it uses the repository Summary bound to path. Both branches send
 * identical arguments and share one DVRESTCallback, so only the target changes. Fields must be set
 * before run() invokes createOperation.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.Summary;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$18 extends DVOperationFactory$DVLCCOperation {
    Object object;
    LCCCallback callback;
    String path;
    String query;
    String sort;
    Boolean flag;
    String filter;
    String type;
    String group;
    String order;
    Integer offset;
    Integer limit;
    DVOperationFactory factory;

    protected DVOperationFactory$18() {
        super(null, null);
    }

    @Override
    public final RESTOperation createOperation() {
        Summary summary;
        // Made once, before the branch, so either request reports to the same callback.
        DVOperationFactory$DVRESTCallback restCallback = new DVOperationFactory$DVRESTCallback(factory, callback);
        // Only a null path selects the user-level resource; an empty string is not null and takes
        // the repository branch.
        if (path == null) {
            summary = new Summary(factory.restDispatcher, factory.httpUtils,
                    factory.getDefaultServer(), null, null,
                    factory.repositoryUid);
            return summary.get(false, object, restCallback,
                    factory.userUid, query, sort,
                    flag == null ? null :
                    String.valueOf(flag), filter,
                    type, group, order,
                    offset == null ? null :
                    offset.toString(), limit == null ? null :
                    limit.toString(), null, DVOperationFactory.getContentType());
        }
        com.bridato.lcc.dv.user.useruid.repository.repository.Summary repository =
                new com.bridato.lcc.dv.user.useruid.repository.repository.Summary(factory.restDispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null,
                path, factory.repositoryUid);
        // Same conversions as the other branch: flag Boolean.FALSE gives "false", offset 10 gives
        // "10", and nulls stay null.
        return repository.get(false, object, restCallback,
                factory.userUid, query, sort,
                flag == null ? null :
                String.valueOf(flag), filter,
                type, group, order,
                offset == null ? null :
                offset.toString(), limit == null ? null :
                limit.toString(), null, DVOperationFactory.getContentType());
    }
}
