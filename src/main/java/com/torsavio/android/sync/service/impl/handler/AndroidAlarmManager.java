/*
 * Connects the schedule alarm logic of its superclass to the Android AlarmManager by setting and
 * cancelling one broadcast PendingIntent. start must run first, since it stores the bundle
 * context, the Android Context and the log, and every device call is skipped while the Context is
 * null. An "sp/action/init" event passes the SettingsStorage service to the superclass and calls
 * init, and an "sp/broadcast/alarm" event calls notifyAlarm. onAlarm sends an
 * "sp/broadcast/alarmNotification" event carrying the account name, but only while contacts sync
 * is enabled.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.torsavio.android.alarm.ScheduleAlarmManager;
import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.android.sync.utils.SyncServiceConstants;
import com.torsavio.android.wsg.Params;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;

import java.util.Date;
import java.util.Hashtable;

/**
 * Schedule alarm manager backed by the Android AlarmManager. Receives the alarm broadcast,
 * notifies the schedule and, when contacts sync is enabled, sends an alarm notification event.
 */
public class AndroidAlarmManager extends ScheduleAlarmManager implements SyncServiceConstants, Params, BundleActivator, EventHandler {
    private static final String LOG_TAG = AndroidAlarmManager.class.getSimpleName();
    private Context androidContext;
    private BundleContext fContext;
    Log log;
    @Override
    public void start(BundleContext context) {
        fContext = context;
        // The register and unregister methods do nothing while this Context is null, so alarms
        // can't be set or cancelled before start has run.
        androidContext = (Context) fContext.getService(Context.class.getName());
        log = LogImpl.getInstance();
    }
	@Override
	protected void unregisterAlarmOnDevice() {
        if (androidContext != null) {
            // The action, package and request code 0 match the ones in registerAlarmOnDevice, and
            // PendingIntent matching ignores extras, so cancel removes the alarm set there
            // whatever account it carried.
            Intent alarmIntent = new Intent("com.minonia.android.sync.service.impl.handler.ALARM_RECEIVED")
                    .setPackage(androidContext.getPackageName());
            PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(this.androidContext, 0,
                    alarmIntent, PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarmManager = (AlarmManager) this.androidContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingAlarmIntent);
            log.debug(LOG_TAG, "AndroidAlarmManager|SCHEDULE: Alarm unregistered! for ");
        }
	}
	@Override
	protected void registerAlarmOnDevice(Date alarmTime, String mdn) {
        if (this.androidContext != null) {
            Intent alarmIntent = new Intent("com.minonia.android.sync.service.impl.handler.ALARM_RECEIVED")
                    .setPackage(androidContext.getPackageName());
            alarmIntent.putExtra("accountName", mdn);
            // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so at
            // most one alarm exists at a time and it carries the latest account name.
            PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(this.androidContext, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) this.androidContext.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device; setting it again with
            // the same PendingIntent replaces the earlier alarm.
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime.getTime(), pendingAlarmIntent);
        }
	}

	@Override
	public void stop(BundleContext bundlecontext) {
	}

	/**
     * Handles the alarm broadcast and the init action.
     *
     * @param event
     *            event occurred
     */
    @Override
    public void handleEvent(Event event, ServiceReference ref) {
        if ("sp/broadcast/alarm".equals(event.getName())) {
              log.debug(LOG_TAG, "AndroidAlarmManager|SCHEDULE: pending alarm action received");
              this.notifyAlarm();

        } else if ("sp/action/init".equals(event.getName())) {
        	SettingsStorage settingsStorage = (SettingsStorage) fContext.getService(SettingsStorage.class.getName());
               this.setSettingStorage(settingsStorage);
               this.init();
        }
        // Every event, whatever its name, gets a new parent event built from the same name.
        event.setParent(new Event(event.getName(), null, null, 0, null));
    }
	@Override
	protected void onAlarm(boolean alarmAccepted, String alarmId,
			String accountName) {
		// When contacts sync is disabled the alarm is dropped with no event and no log.
		if (ContentProviderUtils.isContactsSyncEnabled(androidContext)) {
			log.debug(LOG_TAG, "AndroidAlarmManager|SCHEDULE: Alarm occured, id = %s" + alarmId);
			Event event = null;
			Hashtable<String, Object> properties = new Hashtable<String, Object>();
			properties.put("alarmId",  accountName);
			properties.put("accountName", accountName);
			// The account name is sent under both the alarmId and accountName keys.
			event = new Event("sp/broadcast/alarmNotification", null, properties, null);
			fContext.sendEvent(event);
		}

	}

}
