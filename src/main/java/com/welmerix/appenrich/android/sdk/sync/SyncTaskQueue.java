/*
 * Process-wide queue of SyncTask objects, stored in a file in the app's private files directory,
 * with an in-memory queue used when the file queue cannot be opened. init builds it once, attaches
 * a listener that starts the sync service on every add, and registers a receiver that restarts the
 * service when connectivity returns. getInstance returns null until init has run.
 */
package com.welmerix.appenrich.android.sdk.sync;

import android.content.Context;

import com.welmerix.appenrich.android.sdk.queue.FileObjectQueue;
import com.welmerix.appenrich.android.sdk.queue.InMemoryObjectQueue;
import com.welmerix.appenrich.android.sdk.queue.ObjectQueue;
import com.welmerix.appenrich.android.sdk.queue.SerializedConverter;
import com.welmerix.appenrich.android.sdk.queue.TaskQueue;
import com.welmerix.appenrich.android.sdk.utils.Log;

import java.io.File;

public class SyncTaskQueue extends TaskQueue<SyncTask> {

	private static final String FILENAME = "sync_task_queue";

	private static SyncTaskQueue instance;

	private SyncTaskQueue(ObjectQueue<SyncTask> queue) {
		super(queue);
	}

	public static void init(Context context) {
		if (instance == null) {
			try {
				File file = new File(context.getFilesDir(), FILENAME);
				instance = new SyncTaskQueue(new FileObjectQueue<SyncTask>(file,
						new SerializedConverter<SyncTask>()));
				Log.info("Started SyncTaskQueue with file = " + file.getAbsolutePath());
			} catch (Exception e) {
				Log.error("Error in starting SyncTaskQueue with file = " + FILENAME);
				Log.error(e);
				Log.info("Started SyncTaskQueue with InMemory queue.");
				// Tasks held in this fallback queue are lost when the process ends.
				instance = new SyncTaskQueue(new InMemoryObjectQueue<SyncTask>());
			}

			try {
				// If file got corrupted then this could throw exception!
				instance.setListener(new SyncTaskQueueListener(context));
			} catch (Exception e) {
				Log.error("Queue file got corrupted: exception = " + e);
			}

			// The whole block runs only while instance is null, so the listener and receiver are
			// registered once per process.
			NetworkStateChangeReceiver.addListener(new SyncTaskConnectivityListener(context));
			context.registerReceiver(new NetworkStateChangeReceiver(),
					new SyncTaskConnectivityFilter());
		}
	}

	public static SyncTaskQueue getInstance() {
		return instance;
	}

}
