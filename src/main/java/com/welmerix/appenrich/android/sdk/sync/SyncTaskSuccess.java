/*
 * Runnable that SyncTask.suceess posts to the main looper; run hands the result string to the
 * callback's onSuccess.
 */
package com.welmerix.appenrich.android.sdk.sync;

/**
 * @see SyncTask#suceess(SyncTask.Callback, String)
 * 
 */
class SyncTaskSuccess implements Runnable {

	final SyncTask task;
	final SyncTask.Callback callback;
	final String result;

	SyncTaskSuccess(SyncTask task, SyncTask.Callback callback, String result) {
		this.task = task;
		this.callback = callback;
		this.result = result;
	}

	@Override
	public void run() {
		callback.onSuccess(result);
	}

}
