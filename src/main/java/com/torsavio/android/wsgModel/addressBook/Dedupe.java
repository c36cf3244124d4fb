/*
 * Lists the two dedupe states, pending and completed, whose toString returns the lower-case text
 * given to each constant.
 */
package com.torsavio.android.wsgModel.addressBook;

public enum Dedupe {

    PENDING ("pending"),
    COMPLETED ("completed");

    private final String text;
    Dedupe(String text) {
        this.text = text;
    }

    @Override
    public final String toString() {
        return text;
    }

}
