/*
 * Callback for a new authentication response stage together with the device's online state.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.Constants.AuthResponseStage;

public interface OnAppModeChangedListener {
	void onAppModeChanged(AuthResponseStage authResponseStage,
                          boolean isDeviceOnline);
}
