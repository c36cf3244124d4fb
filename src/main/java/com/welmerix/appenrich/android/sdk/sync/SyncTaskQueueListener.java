/*
 * Starts the sync service on every add so that a newly queued task is processed promptly; removals
 * need no action because the service performs them itself.
 */
package com.welmerix.appenrich.android.sdk.sync;

import android.content.Context;

import com.welmerix.appenrich.android.sdk.queue.ObjectQueue;
import com.welmerix.appenrich.android.sdk.utils.Utilities;

final class SyncTaskQueueListener implements ObjectQueue.Listener {

	final Context context;

	SyncTaskQueueListener(Context context) {
		this.context = context;
	}

	@Override
	public final void onAdd(ObjectQueue queue, Object entry) {
		Utilities.startSyncService(context);
	}

	@Override
	public final void onRemove(ObjectQueue queue) {
		// NOOP
	}

}
