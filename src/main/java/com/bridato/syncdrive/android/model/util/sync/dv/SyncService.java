/*
 * Android service that logs its creation and destruction, and on bind returns the binder of the
 * injected sync adapter so the system can reach it.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import android.content.Intent;
import android.os.IBinder;

import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;

public class SyncService extends InjectedService {
	@Inject
	Log mLog;

	@Inject
	SyncAdapter mSyncAdapter;

	@Override
	public void onCreate() {
		super.onCreate();
		mLog.info("SyncService", "Service created");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mLog.info("SyncService", "Service destroyed");
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind gets the same adapter's binder, whatever the intent holds.
		return mSyncAdapter.getSyncAdapterBinder();
	}
}
