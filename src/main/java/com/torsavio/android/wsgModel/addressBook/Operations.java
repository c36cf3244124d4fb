/*
 * Names the three operation kinds, adds, dels and mods, and toString returns that lower-case text.
 */
package com.torsavio.android.wsgModel.addressBook;

public enum Operations {

    ADDS ("adds"),
    DELS ("dels"),
    MODS ("mods");

    Operations(String text) {
        this.text = text;
    }

    private final String text;

    @Override
    public final String toString() {
        return text;
    }

}
