/*
 * Runs queued sync tasks one at a time as an Android service. Each start request checks that an
 * API key is set and calls executeNext, which peeks at the head of the shared SyncTaskQueue and
 * runs it. The task reports back through onSuccess or onFailure on the main thread; these clear
 * the running flag, remove the head unless a requeue was asked for, and continue with the next
 * task. A task leaves the queue only after it finishes, so an unfinished task stays stored. The
 * service stops itself when the queue is empty, the device is offline or a task throws.
 */
package com.welmerix.appenrich.android.sdk.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welmerix.appenrich.android.sdk.GlobalInfo;
import com.welmerix.appenrich.android.sdk.queue.TaskQueue;
import com.welmerix.appenrich.android.sdk.utils.Log;
import com.welmerix.appenrich.android.sdk.utils.Utilities;

public class SyncService extends Service implements SyncTask.Callback {

	private TaskQueue<SyncTask> queue;

	/**
	 * Indicated whether a {@link SyncTask} is being performed.
	 */
	private boolean running;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until SyncTaskQueue.init has run, so init must come before this
		// service is started.
		queue = SyncTaskQueue.getInstance();
		Log.debug("SyncService: onCreate()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.debug("SyncService: onDestroy()");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.debug("SyncService: onStartCommand: intent = " + intent);
		if (GlobalInfo.getInstance().getApiKey() != null
				&& !"".equals(GlobalInfo.getInstance().getApiKey())) {
			executeNext();
		} else {
			Log.error("Please set API KEY (Appenrich.setApiKey()) before trying to sync with the server.");
		}
		// START_STICKY asks the system to recreate the service after it is killed, in which case
		// the intent may be null.
		return START_STICKY;
	}

	/**
	 * tries to execute the next task in the queue. Stops itself (stopSelf()) if
	 * something goes wrong or if there are no more items in the queue.
	 */
	public void executeNext() {
		// Keeps a single task in flight: start requests that arrive while one runs, for example
		// from queue adds, do not launch a second one.
		if (running) {
			Log.debug("SyncService is already running a task! You are in the Queue.");
		} else {
			SyncTask task = null;
			try {
				// peek leaves the task in the queue; it is removed only from a callback or after
				// it throws.
				task = queue.peek();
				Log.debug("SyncService: peek: task = " + task);
				if (task != null) {
					running = true;
					if (Utilities.isConnected(this)) {
						// execute returns at once and its result arrives later through onSuccess
						// or onFailure, so the service must not stop here.
						task.execute(this);
						return;
					} else {
						Log.error("There is no internet connectivity.");
					}
				}
			} catch (Exception exception) {
				Log.error("executeNext: ", exception);
				running = false;
				// A task that throws is dropped so it cannot block the queue, and the recursive
				// call moves on to the next one.
				if (queue.size() != 0) {
					queue.remove();
					executeNext();
				}
			}
			Log.debug("Stopping SyncService, its time on earth is over.");
			stopSelf();
		}
	}

	@Override
	public void onSuccess(String result) {
		Log.debug("SyncService: onSuccess: " + result);
		running = false;
		queue.remove();
		executeNext();
	}

	@Override
	public void onFailure(Exception exception, boolean requeue) {
		Log.error("onFailure: ", exception);
		running = false;
		if (!requeue) {
			queue.remove();
			executeNext();
		}
	}

}
