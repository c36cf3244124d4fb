/*
 * Deletes the listed messages for the factory's current user through the user messages resource,
 * reporting the outcome to callback6.
 */
package com.bridato.lcc.mm;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.mm.user.useruid.Messages;
import com.bridato.rest.RESTOperation;

class MMOperationFactory$5 extends MMOperationFactory$MMLCCOperation {

    final MMOperationFactory factory6;

    @SuppressWarnings("hiding")
    final Object target;

    final LCCCallback callback6;

    /**
     * The constructor stores this reference without copying it, so changes the caller makes to the
     * array before run are reflected in the request.
     */
    final String[] messageIds;

    MMOperationFactory$5(MMOperationFactory factory, LCCCallback callback, Object target, LCCCallback callback6,
            String[] messageIds) {
        super(factory, callback);
        factory6 = factory;
        this.target = target;
        this.callback6 = callback6;
        this.messageIds = messageIds;
    }

    @Override
    public final RESTOperation createOperation() {
        Messages messages = new Messages(factory6.dispatcher, factory6.httpUtils, factory6.getDefaultServer(), null,
                null, factory6.userUid);
        // The plain MMRESTCallback is used here. A success therefore reaches callback6 as the
        // unparsed RESTResponse wrapped in an LCCResponse, while failures still go through its
        // error-body handling.
        return messages.deleteMessages(false, target, new MMOperationFactory$MMRESTCallback(factory6, callback6),
                factory6.token, messageIds, MMOperationFactory.getContentType());
    }
}
