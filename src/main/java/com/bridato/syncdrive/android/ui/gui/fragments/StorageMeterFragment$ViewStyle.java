/*
 * Two display styles in a package-private enum, so only classes in this package can pick one.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

/**
 * ALERT: the meter shows as a dismissable alert with a title and close control; PERMANENT: it is
 * part of the screen (settings) and has no close control.
 */
enum StorageMeterFragment$ViewStyle {
    ALERT, PERMANENT
}
