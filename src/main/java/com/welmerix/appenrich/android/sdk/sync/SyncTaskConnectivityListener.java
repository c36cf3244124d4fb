/*
 * On each connectivity broadcast, starts the sync service if the device is online, so tasks left
 * in the queue while offline are retried.
 */
package com.welmerix.appenrich.android.sdk.sync;

import android.content.Context;
import android.net.NetworkInfo;

import com.welmerix.appenrich.android.sdk.utils.Log;
import com.welmerix.appenrich.android.sdk.utils.Utilities;

final class SyncTaskConnectivityListener implements NetworkStateChangeListener {

	final Context context;

	SyncTaskConnectivityListener(Context context) {
		this.context = context;
	}

	@Override
	public final void conectivityStateChanged(NetworkInfo networkInfo) {
		Log.debug("conectivityStateChanged: networkInfo = " + networkInfo);
		// Checks connectivity afresh instead of reading networkInfo, which may describe a network
		// that is going down.
		if (Utilities.isConnected(context)) {
			Utilities.startSyncService(context);
		}
	}

}
