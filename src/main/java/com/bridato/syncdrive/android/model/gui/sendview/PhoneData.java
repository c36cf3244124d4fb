/*
 * A serializable bean holding one of a contact's phone numbers; ContactData keeps a list of these
 * in its phones field.
 */
package com.bridato.syncdrive.android.model.gui.sendview;

/**
 * One phone number of a contact, with its Phone.TYPE and the label shown for it.
 */
public class PhoneData implements java.io.Serializable {

    private String number;
    private String label;
    /**
     * A Phone.TYPE value; label is the text shown for it and is set separately.
     */
    private int type;

    public final String getNumber() {
        return number;
    }

    public final void setNumber(String number) {
        this.number = number;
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
