/*
 * Performs the debounced unsync: only after switching pending from true to false does it record a
 * timestamp preference, notify listeners with the stored uid, then clear it.
 */
package com.bridato.syncdrive.android.model.share;

class ShareUnsyncHandler$UnsyncRunnable implements Runnable {
	volatile String shareUid;
	final ShareUnsyncHandler handler;

	ShareUnsyncHandler$UnsyncRunnable(ShareUnsyncHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		if (handler.pending.compareAndSet(true, false)) {
			handler.preferences.putLong("data_change_type_share_timestamp", System.currentTimeMillis());
			handler.notifyListeners(shareUid);
			shareUid = null;
		}
	}
}
