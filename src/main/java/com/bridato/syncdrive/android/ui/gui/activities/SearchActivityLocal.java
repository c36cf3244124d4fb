/*
 * Overrides only the default mode, so searches without a MODE from device screens use 2.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

/**
 * The searchable screen for the content on the device: like SearchActivity, with the device's
 * content (mode 2) when the search names no mode.
 */
public class SearchActivityLocal extends SearchActivity {

    @Override
    protected int getDefaultMode() {
        return 2;
    }
}
