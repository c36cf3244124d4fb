/*
 * Fetches a filtered list of messages for the factory's current user. When run, createOperation
 * builds a user messages resource from the factory's dispatcher, HTTP helpers, default server and
 * userUid, then calls getMessages. The filters are held in final fields set once by the
 * constructor, and MMOperationFactory$1$1 parses the reply for callback2.
 */
package com.bridato.lcc.mm;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.mm.user.useruid.Messages;
import com.bridato.rest.RESTOperation;

import java.util.Date;

class MMOperationFactory$1 extends MMOperationFactory$MMLCCOperation {

    final MMOperationFactory factory2;

    @SuppressWarnings("hiding")
    final Object target;

    final LCCCallback callback2;

    final String[] names;

    final String query;

    final Date fromDate;

    final Date toDate;

    final Integer limit;

    MMOperationFactory$1(MMOperationFactory factory, LCCCallback callback, Object target2, LCCCallback callback2,
            String[] names, String query, Date fromDate, Date toDate, Integer limit) {
        super(factory, callback);
        factory2 = factory;
        target = target2;
        this.callback2 = callback2;
        this.names = names;
        this.query = query;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.limit = limit;
    }

    @Override
    public final RESTOperation createOperation() {
        Messages messages = new Messages(factory2.dispatcher, factory2.httpUtils, factory2.getDefaultServer(), null,
                null, factory2.userUid);
        // The token and userUid are read from the factory at run time, not when this operation was
        // built. Null dates and a null limit stay null. A limit of 25 is sent as "25", and dates
        // are formatted with MMOperationFactory.dateFormat.
        return messages.getMessages(false, target, new MMOperationFactory$1$1(this, callback2), factory2.token, null,
                names, query,
                fromDate == null ? null : factory2.dateFormatter.format(fromDate, MMOperationFactory.dateFormat),
                toDate == null ? null : factory2.dateFormatter.format(toDate, MMOperationFactory.dateFormat),
                limit == null ? null : limit.toString(), null, MMOperationFactory.getContentType());
    }
}
