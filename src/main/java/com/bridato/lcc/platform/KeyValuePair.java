/*
 * Holds a fixed name and value, used for headers and for query or form parameters.
 */
package com.bridato.lcc.platform;

/**
 * A name and a value: a header, a query or form parameter.
 */
public class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public final String getKey() {
        return key;
    }

    public final String getValue() {
        return value;
    }

    /**
     * Prints key=value with no encoding; a null part prints as null.
     */
    @Override
    public String toString() {
        return key + "=" + value;
    }
}
