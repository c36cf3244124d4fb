/*
 * Argument-less callback invoked to switch between views.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

public interface OnSwitchViewListener {
	void onSwitchView();
}
