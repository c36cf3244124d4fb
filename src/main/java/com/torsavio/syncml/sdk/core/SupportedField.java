/*
 * Mutable holder whose setters store a property's description field by field. Only the name and
 * the parameter lists have getters, so the other settings cannot be read back through this class.
 */
package com.torsavio.syncml.sdk.core;

import java.util.Vector;

/**
 * A property a content codec supports, as announced in the device information: its name, the
 * parameter lists it takes (each a String[]), the values it allows, limits and occurrences.
 */
public class SupportedField {
    private String name;
    private Vector valueList;
    private Vector subfields;
    private Vector options;
    private String defaultValue;
    private int maxLength;
    private int maxOccurrences;
    private boolean required;

    public SupportedField() {
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /** The parameter lists of the property, each a String[]; null when it takes none. */
    public final Vector getValueList() {
        // The vector is returned as stored, so a caller's changes to it show in this field.
        return valueList;
    }

    public final void setValueList(Vector valueList) {
        // The vector is kept by reference, not copied.
        this.valueList = valueList;
    }

    public final void setSubfields(Vector subfields) {
        this.subfields = subfields;
    }

    public final void setOptions(Vector options) {
        this.options = options;
    }

    public final void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public final void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public final void setMaxOccurrences(int maxOccurrences) {
        this.maxOccurrences = maxOccurrences;
    }

    public final void setRequired(boolean required) {
        this.required = required;
    }
}
