/*
 * Defines one screen class, WVGA, whose fixed width getWidth returns as set at construction.
 */
package com.bridato.syncdrive.android.model.configuration;

/**
 * Screen classes by their width in portrait, in pixels.
 */
public enum DisplayType {
    WVGA(480);

    private final int width;

    DisplayType(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }
}
