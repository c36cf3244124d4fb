/*
 * Runnable that SyncTask.failure posts to the main looper; run hands the exception and the requeue
 * flag to the callback's onFailure. The task field is kept but not read.
 */
package com.welmerix.appenrich.android.sdk.sync;

/**
 * @see SyncTask#failure(SyncTask.Callback, Exception, boolean)
 * 
 */
class SyncTaskFailure implements Runnable {

	final SyncTask task;
	final SyncTask.Callback callback;
	final Exception exception;
	final boolean requeue;

	SyncTaskFailure(SyncTask task, SyncTask.Callback callback, Exception exception, boolean requeue) {
		this.task = task;
		this.callback = callback;
		this.exception = exception;
		this.requeue = requeue;
	}

	@Override
	public void run() {
		callback.onFailure(exception, requeue);
	}

}
