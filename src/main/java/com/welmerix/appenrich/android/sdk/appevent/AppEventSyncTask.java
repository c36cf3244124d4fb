/*
 * Sync task that carries one AppEvent and, when executed, reports it on a new background thread,
 * then signals the callback with success or failure.
 */
package com.welmerix.appenrich.android.sdk.appevent;

import com.welmerix.appenrich.android.sdk.sync.SyncTask;
import com.welmerix.appenrich.android.sdk.utils.Log;

public class AppEventSyncTask extends SyncTask {

    private static final long serialVersionUID = 2451079969064605107L;

    final AppEvent appEvent;

    public AppEventSyncTask(AppEvent appEvent) {
        super();
        this.appEvent = appEvent;
    }

    @Override
    public void execute(final Callback callback) {

        Runnable run = new Runnable() {
            @Override
            public void run() {
                Log.info("Performing AppEvent Sync...");
                try {
                    Log.info("appEvent: " + appEvent);

                    suceess(callback, "Synced AppEvent with server");
                } catch (Exception e) {
                    // Any exception goes to failure with reQueueOnFailure as the requeue flag,
                    // which is true for this task.
                    failure(callback, e, reQueueOnFailure());
                }
            }
        };

        new Thread(run).start();
    }

    @Override
    public boolean reQueueOnFailure() {
        return true;
    }
}
