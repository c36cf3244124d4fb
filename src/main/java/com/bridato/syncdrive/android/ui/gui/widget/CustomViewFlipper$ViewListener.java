/*
 * Lets the flipper ask whether a previous view or a next view exists.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

public interface CustomViewFlipper$ViewListener {
    boolean hasPrevious();

    boolean hasNext();
}
