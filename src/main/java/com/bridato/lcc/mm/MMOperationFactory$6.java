/*
 * Calls purgeByType on the Purge resource for the factory's current user, passing filter. The
 * unparsed result goes to callback7 through the plain MMRESTCallback.
 */
package com.bridato.lcc.mm;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.mm.user.useruid.messages.Purge;
import com.bridato.rest.RESTOperation;

class MMOperationFactory$6 extends MMOperationFactory$MMLCCOperation {

    MMOperationFactory factory7;

    Object target;

    LCCCallback callback7;

    /**
     * Like the other fields, filter is not set by the constructor, so it must be assigned before
     * run reads it.
     */
    String filter;

    @Override
    public final RESTOperation createOperation() {
        Purge purge = new Purge(factory7.dispatcher, factory7.httpUtils, factory7.getDefaultServer(), null, null,
                factory7.userUid);
        return purge.purgeByType(false, target, new MMOperationFactory$MMRESTCallback(factory7, callback7),
                factory7.token, filter, MMOperationFactory.getContentType());
    }

    protected MMOperationFactory$6() {
        super(null, null);
    }
}
