/*
 * Called with the zero-based index of a tab the user tapped.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

/**
 * Hears when the user picks a tab of a page indicator.
 */
public interface TabChangeListener {

    void onTabChanged(int tabIndex);
}
