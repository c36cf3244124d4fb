/*
 * Holds one mutable name and value pair through plain getters and setters. Both fields start null,
 * and any string, null included, is accepted.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.contacts;

/**
 * One property of a vCard item group (item1.X-ABDATE, item1.X-ABLabel...): its name and value.
 */
public class VcardItemGroupProperties {

    private String name;
    private String value;

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getValue() {
        return value;
    }

    public final void setValue(String value) {
        this.value = value;
    }
}
