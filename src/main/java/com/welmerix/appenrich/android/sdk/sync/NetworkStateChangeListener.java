package com.welmerix.appenrich.android.sdk.sync;

import android.net.NetworkInfo;

/**
 * Listener which handles network connectivity state changes
 * 
 * @see NetworkStateChangeReceiver
 * 
 */
public interface NetworkStateChangeListener {

	/**
	 * Called when connectivity changes.
	 * 
	 * @param networkInfo
	 *            The new network info.
	 * 
	 */
	public void conectivityStateChanged(NetworkInfo networkInfo);

}
