/*
 * Message kinds a sync can cover; toString returns the lowercase name given to each constant.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

public enum MessageType {

    CALL("call"),
    MMS("mms"),
    SMS("sms");

    private String mType;

    private MessageType(String type) {
        mType = type;
    }

    @Override
    public final String toString() {
        return mType;
    }

}
