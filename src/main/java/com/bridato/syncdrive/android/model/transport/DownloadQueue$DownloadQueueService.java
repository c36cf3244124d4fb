/*
 * An Android service that keeps downloads in the foreground. DownloadQueue starts it when a new
 * queue session opens and stops it when the session ends or is cancelled. Each start posts the
 * notification and, if pause reasons are set, sends them again to the registered callback.
 */
package com.bridato.syncdrive.android.model.transport;

import android.app.Notification;
import android.content.Intent;
import android.os.IBinder;

import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.NotificationUtils;

import javax.inject.Inject;

public class DownloadQueue$DownloadQueueService extends InjectedService {
	@Inject
	DownloadQueue mDownloadQueue;
	@Inject
	NotificationCreator mNotificationCreator;
	@Inject
	Log mLog;

	public DownloadQueue$DownloadQueueService() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.mLog.debug("DownloadQueueService", "onStartCommand");
		Notification notification = this.mNotificationCreator.createNotification(2);
		NotificationUtils.setPublicVisibility(notification);
		this.startForeground(2, notification);
		if(this.mDownloadQueue.callback != null && this.mDownloadQueue.pauseReasons != 0) {
			this.mDownloadQueue.callback.onPauseReasonChange(this.mDownloadQueue.pauseReasons, false);
		}

		// 2 is Service.START_NOT_STICKY, so the system does not recreate the service after killing
		// it unless start intents are pending.
		return 2;
	}

	@Override
	public void onDestroy() {
		this.mLog.debug("DownloadQueueService", "onDestroy");
		this.stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
