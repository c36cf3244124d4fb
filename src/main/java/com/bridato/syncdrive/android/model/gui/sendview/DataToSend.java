/*
 * An immutable pair of a SendDataType and the destination string it applies to.
 */
package com.bridato.syncdrive.android.model.gui.sendview;

/**
 * One destination of a message: a phone number or an email address.
 */
public class DataToSend {

    private final SendDataType type;
    /**
     * Its format follows type: an email address for EMAIL, a phone number for NUMBER.
     */
    private final String destination;

    public DataToSend(SendDataType type, String destination) {
        this.type = type;
        this.destination = destination;
    }

    public final SendDataType getType() {
        return type;
    }

    public final String getDestination() {
        return destination;
    }
}
