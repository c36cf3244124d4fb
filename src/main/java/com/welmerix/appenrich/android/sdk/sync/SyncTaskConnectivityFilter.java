/*
 * Matches the system connectivity-change broadcast so the queue's receiver hears about network
 * changes.
 */
package com.welmerix.appenrich.android.sdk.sync;

import android.content.IntentFilter;

final class SyncTaskConnectivityFilter extends IntentFilter {

	SyncTaskConnectivityFilter() {
		addAction("android.net.conn.CONNECTIVITY_CHANGE");
	}

}
