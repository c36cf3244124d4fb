/*
 * Immutable pair of a parameter list and a count, both set once through the constructor.
 */
package com.torsavio.syncml.sdk.core;

/**
 * How often a property may occur with one parameter list, for example TEL;WORK twice.
 */
public class SupportedField$FieldOccurrences {
    private final String[] params;
    private final int count;

    public SupportedField$FieldOccurrences(String[] params, int count) {
        this.params = params;
        this.count = count;
    }
}
