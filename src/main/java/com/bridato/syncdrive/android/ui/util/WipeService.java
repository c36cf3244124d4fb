/*
 * A service that wipes app data on a background thread and then stops itself. It reads its options
 * from the start intent, then clears or resets the data and releases the thumbnail cache. It then
 * stops the sync service, tells the application the wipe finished and sends code 0 to an optional
 * ResultReceiver.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Intent;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.application.SyncDrive;

import javax.inject.Inject;

public class WipeService extends InjectedService {
	@Inject
	Log mLog;

	@Override
	public IBinder onBind(Intent intent) {
		// The service cannot be bound; it only runs when started.
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// A null intent gives the defaults: the hash table is kept, there is no receiver, and a
		// full reset runs.
		final boolean bDumpHashTable = intent == null ? false : intent.getBooleanExtra("clear_hash_table", false);
        final ResultReceiver receiver = intent == null ? null : (ResultReceiver) intent.getParcelableExtra("result_receiver");
        final boolean noNabReset = intent == null ? false : intent.getBooleanExtra("no_nab_reset_app", false);
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                SyncDrive app = (SyncDrive) getApplication();
                mLog.debug("WipeService", "WipeService: clearApplicationData beg");
                // no_nab_reset_app chooses clearAppData, with false as its second argument,
                // instead of resetAppData.
                if(noNabReset) {
                    app.clearAppData(bDumpHashTable, false);
                } else {
                    app.resetAppData(bDumpHashTable);
                }
                mLog.debug("WipeService", "WipeService: clearApplicationData end");
                mLog.debug("WipeService", "WipeService: shutdownCacheManager beg");
                app.releaseThumbnailCache(true);
                mLog.debug("WipeService", "WipeService: shutdownCacheManager end");
                SyncDrive.stopNabService(WipeService.this);
                app.onWipeComplete();
                if (receiver != null) {
                    receiver.send(0, null);
                }
                // stopSelf runs last, after the receiver has been notified.
                stopSelf();
            }
        }).start();
        
		// The system does not recreate this service after killing it unless new start intents are
		// pending.
		return START_NOT_STICKY;
	}
}
