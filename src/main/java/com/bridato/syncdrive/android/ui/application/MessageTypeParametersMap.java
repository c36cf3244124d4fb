/*
 * Maps the CALL, SMS and MMS message types to their parameter objects, filled once in the
 * constructor; the same three objects are also kept in fields for direct access.
 */
package com.bridato.syncdrive.android.ui.application;

import com.bridato.syncdrive.android.model.util.sync.mm.MessageType;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters;

import java.util.HashMap;

class MessageTypeParametersMap extends HashMap<MessageType, MessageTypeParameters> {
    /**
     * These fields keep the constructor's objects even if the map entries are later replaced or
     * removed through the HashMap methods.
     */
    final MessageTypeParameters callParameters;
    final MessageTypeParameters smsParameters;
    final MessageTypeParameters mmsParameters;

    MessageTypeParametersMap(MessageTypeParameters callParameters,
            MessageTypeParameters smsParameters, MessageTypeParameters mmsParameters) {
        super();
        this.callParameters = callParameters;
        this.smsParameters = smsParameters;
        this.mmsParameters = mmsParameters;
        put(MessageType.CALL, callParameters);
        put(MessageType.SMS, smsParameters);
        put(MessageType.MMS, mmsParameters);
    }
}
