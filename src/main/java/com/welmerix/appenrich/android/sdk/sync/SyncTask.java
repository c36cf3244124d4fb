/*
 * Base for queued sync jobs, serializable so the file-backed queue can store them. Subclasses
 * report results through suceess or failure, which post to the main looper so the Callback runs on
 * the service's thread.
 */
package com.welmerix.appenrich.android.sdk.sync;

import android.os.Handler;
import android.os.Looper;

import com.welmerix.appenrich.android.sdk.queue.Task;

public abstract class SyncTask implements Task<SyncTask.Callback> {

	private static final long serialVersionUID = 126142781146165256L;

	/**
	 * Bound to the main looper, so callbacks run on the same thread as the service's lifecycle
	 * methods, which touch the queue and running flag without locking.
	 */
	private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());

	/**
	 * indicates whether this task should be re-queued in case of failure (due
	 * to network error or something else).
	 */
	public abstract boolean reQueueOnFailure();

	public void suceess(Callback callback, String result) {
		MAIN_THREAD.post(new SyncTaskSuccess(this, callback, result));
	}

	public void failure(Callback callback, Exception exception, boolean requeue) {
		MAIN_THREAD.post(new SyncTaskFailure(this, callback, exception, requeue));
	}

	public interface Callback {

		public void onSuccess(String result);

		public void onFailure(Exception exception, boolean requeue);

	}

}
