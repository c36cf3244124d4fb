/*
 * A serializable bean holding one of a contact's email addresses; ContactData keeps a list of
 * these in its emails field.
 */
package com.bridato.syncdrive.android.model.gui.sendview;

/**
 * One email address of a contact, with its Email.TYPE and the label shown for it.
 */
public class EmailData implements java.io.Serializable {

    private String address;
    private String label;
    /**
     * An Email.TYPE value; label is the text shown for it and is set separately.
     */
    private int type;

    public final String getAddress() {
        return address;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final int getType() {
        return type;
    }

    public final void setType(int type) {
        this.type = type;
    }
}
