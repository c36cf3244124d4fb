/*
 * Turns an SMS broadcast into a client sync request and, for sync events, records in the account
 * preferences how that sync was started. On sp/broadcast/sms it builds an sp/action/clientSync
 * event typed as an SMS sync, passes on the original progress listener attachment, and sends it
 * through fContext. On sp/action/sync it writes initiator 3 and syncTypeInProgress for SMS-typed
 * syncs, or initiator 1 otherwise.
 */
package com.torsavio.android.handler;

import com.torsavio.android.wsg.Params;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.syncml.sdk.core.ProgressListener;

import java.util.Hashtable;

/**
 * This handler handles APIs related to notification
 * 
 */
public class NotificationHandler extends AbstractHandler implements Params {

	public NotificationHandler() {
		super("com.torsavio.android.sync.extra.SYNC_TYPE");
	}

	@Override
	protected void handleEventInternal(Event event,
			ServiceReference reference) {

		if ("sp/broadcast/sms".equals(event.getName())) {
			// On SMS notification, initiate a sync
			String phone = fPreferences.getString(
					"phoneNumber", null);

			Integer syncType = SYNC_TYPE_SMS;

			ProgressListener progressListener = (ProgressListener) event
					.getAttachment();
			Hashtable<String, Object> params = new Hashtable<String, Object>();

			params.put("com.torsavio.android.sync.extra.SYNC_TYPE", syncType);

			if (syncType.equals(SYNC_TYPE_SMS)) {
				// Tablets receive the stored phone number under deviceUserName, and other devices
				// receive it under the account-name extra key.
				if (fPreferences.getBoolean("device_tablet_type", false)) {
					params.put("deviceUserName", phone);
				} else {
					params.put("com.minonia.android.sync.extra.ACCOUNT_NAME",
							phone);
				}
			}

			Event clientSyncEvent = new Event(
					"sp/action/clientSync", null,
					params, progressListener);
			fContext.sendEvent(clientSyncEvent);
		} else {
			// Record the sync initiator for sync events
			String accountName = (String) event
					.getProperties().get("accountName");

			if ("sp/action/sync"
					.equals(event.getName())) {
				// Integer.equals matches only an Integer property with value 3. A missing
				// property, or a value of any other type, falls to the manual branch.
				if (SYNC_TYPE_SMS.equals(event.getProperty("com.torsavio.android.sync.extra.SYNC_TYPE"))) {
					log.info(TAG, "NotificationHandler|SMS|SYNC: Sync initiator sms");
					writeIntoAccountsPrefs(
							"smSyncInitiatorID",
							3, accountName);
					writeIntoAccountsPrefs(
							"syncTypeInProgress",
							3, accountName);
				} else {
					log.info(TAG, "NotificationHandler|SYNC: Sync initiator manual");
					writeIntoAccountsPrefs(
							"smSyncInitiatorID",
							1,
							accountName);
				}
			}

		}
	}

	private final static String TAG = NotificationHandler.class.getSimpleName();
	private final static Integer SYNC_TYPE_SMS = 3;

}
