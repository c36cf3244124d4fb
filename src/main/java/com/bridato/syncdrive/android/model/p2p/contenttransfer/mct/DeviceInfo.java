/*
 * Returns the OpenUDID identifier once OpenUDID_manager is initialised, and the fixed string
 * REPLACE_UDID before that.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import org.OpenUDID.OpenUDID_manager;

class DeviceInfo {
	public static String getUdid() {
		if (!OpenUDID_manager.isInitialized()) {
			return "REPLACE_UDID";
		}

		return OpenUDID_manager.getOpenUDID();
	}
}
