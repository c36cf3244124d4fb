/*
 * Declares an empty interface with no constants and no methods.
 */
package com.bridato.syncdrive.android.ui.gui.views;

public interface ShareErrorCodes {
}
