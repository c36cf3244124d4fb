/*
 * Fetches one message through a MessageId resource built from the factory's state and messageId.
 * MMOperationFactory$4$1 parses the reply as a single Message for callback5.
 */
package com.bridato.lcc.mm;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.mm.user.useruid.messages.MessageId;
import com.bridato.rest.RESTOperation;

class MMOperationFactory$4 extends MMOperationFactory$MMLCCOperation {

    MMOperationFactory factory5;

    Object target;

    LCCCallback callback5;

    /**
     * None of these fields is set by a constructor. factory5, callback5, target and messageId must
     * be assigned before run, because createOperation dereferences factory5 and passes the others
     * on.
     */
    String messageId;

    @Override
    public final RESTOperation createOperation() {
        MessageId id = new MessageId(factory5.dispatcher, factory5.httpUtils, factory5.getDefaultServer(), null, null,
                messageId, factory5.userUid);
        return id.getMessage(false, target, new MMOperationFactory$4$1(this, callback5), factory5.token, null,
                MMOperationFactory.getContentType());
    }

    protected MMOperationFactory$4() {
        super(null, null);
    }
}
