/*
 * Handles retrying a sync, controlled by the "NeedRetry" preference. An init event, or any event
 * while that flag is false, only writes false to it and returns. With the flag set, a sync request
 * schedules a retry alarm ten minutes from now unless the parent event carries RETRY_AFTER_TIME. A
 * network broadcast, when "NetworkLostNeedRetry" is set, runs a retry for each comma-separated
 * account in "retryPendingAccountName". A retry either broadcasts ACTION_RETRY_PENDING and cancels
 * the alarm, or registers a later alarm. start must run first to obtain the alarm manager and the
 * Android Context.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.torsavio.android.alarm.AlarmEvent;
import com.torsavio.android.alarm.AlarmManager;
import com.torsavio.android.handler.AbstractHandler;
import com.torsavio.android.wsg.Params;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

/**
 * Handles network notifications coming in from Android
 */
public class AndroidNetworkNotificationHandler extends AbstractHandler implements
        Params {

    private static final String LOG_TAG = AndroidNetworkNotificationHandler.class
            .getSimpleName();

    private static final boolean IS_DELAYED_RETRY_ENABLED = true;

    /*
     * Time to wait in between retry attempts
     */
    private static final int RETRY_INTERVAL_TIME = 2 * 60 * 1000;
    /*
    * 10 minutes for the delayed retry alarm.
    */
    private static final int RETRY_ALARM_TIME = 10 * 60 * 1000;

    private AlarmManager fAlarmManager;

    private Context fAndroidContext;

    public AndroidNetworkNotificationHandler() {
        super(null);
    }

    @Override
    public void handleEventInternal(Event event, ServiceReference ref) {
        if (!fPreferences.getBoolean("NeedRetry", false)
                || "sp/action/init".equals(event.getName())) {
            fPreferences.putBoolean("NeedRetry",
                    false);
            return;
        }

        // on a sync request register a retry alarm after RETRY_ALARM_TIME, unless a retry after time is set
        if ("sp/action/sync".equals(event.getName())) {
            // A missing parent counts the same as a missing RETRY_AFTER_TIME. For example, a sync
            // at time T registers an alarm for T + 600000.
            if (event.getParent() == null || event.getParent().getProperty("RETRY_AFTER_TIME")==null){
                registerAlarm(RETRY_ALARM_TIME, System.currentTimeMillis(), 
                        (String) event.getProperty("accountName"));
            } else {
                log.error(LOG_TAG, "devuser: handleEventInternal : retry after time is set");
            }
        }

        if ("sp/broadcast/network".equals(event.getName())) {
            if (fPreferences.getBoolean("NetworkLostNeedRetry", false)) {
                // "none" is the marker for no pending accounts, and requestClientRetry writes it
                // back.
                String retryPendingAccountName = fPreferences.getString("retryPendingAccountName","none");
                if (retryPendingAccountName != null && !retryPendingAccountName.equals("none")) {
                    // For example, "A,B" runs performRetryAction for A and then for B.
                    String[] retryPendingAccountsName = retryPendingAccountName.split(",");
                    for (final String mdn : retryPendingAccountsName) {
                        performRetryAction(mdn);
                    }
                }
            }
        }
    }

    private void performRetryAction(final String accountName) {
        // verify if the retry interval has passed and the network is on
        boolean syncDelayDone = isLastSyncInPast(RETRY_INTERVAL_TIME);
        boolean networkIsOn = isNetworkIsOn();
       
        log.info(
                LOG_TAG,"AndroidNetworkNotificationHandler|RETRY: performRetryAction " +
                "syncDelayDone lastSyncInPast is %b, networkIsOn is  ", syncDelayDone  , networkIsOn);
    
        // If the network is on and the interval has passed, the client is told to retry and the
        // alarm is cancelled. If only the interval has passed, the alarm moves to ten minutes from
        // now. Otherwise it is set to lastSyncTime + 120000.
        if (networkIsOn && syncDelayDone) {
            // broadcast the retry request to the client
            requestClientRetry(accountName);
            registerAlarm(0, 0,accountName);
        } else { // otherwise register another retry alarm
            if (syncDelayDone) {
                registerAlarm(RETRY_ALARM_TIME, System.currentTimeMillis(),accountName);
            } else {
                // This branch is reached only when a recent lastSyncTime is stored, so the default
                // here is not used.
                registerAlarm(RETRY_INTERVAL_TIME, fPreferences.getLong("SyncHandler/lastSyncTime", System.currentTimeMillis()),accountName);
            }
        }
    }

    private void requestClientRetry(String accountName) {
        Intent broadcastIntent = new Intent("com.torsavio.android.sync.notifications.ACTION_RETRY_PENDING");
        // set retryEnabled flag and add accountName on Bundle
        broadcastIntent.putExtra("retryEnabled", true);
        broadcastIntent.putExtra("retryPendingAccountName",accountName);
        log.debug(LOG_TAG, "AndroidNetworkNotificationHandler|RETRY: network is available, broadcasting Intent " + broadcastIntent);
        Context context = (Context) fContext.getService(Context.class.getName());
        broadcastIntent.setPackage(context.getPackageName());
        // The broadcast stays inside the app's package and reaches only receivers holding the
        // notifications permission.
        context.sendBroadcast(broadcastIntent, "com.minonia.android.sync.permission.RECEIVE_NOTIFICATIONS");

        // Clearing NeedRetry makes later events return early until the flag is set again. The
        // pending list is reset to "none" after the first account, but the loop in
        // handleEventInternal still works through the names it has already split.
        fPreferences.putBoolean("NeedRetry", false);
        fPreferences.remove("RetryHandler/registeredAlarmTime");
        fPreferences.putString("retryPendingAccountName", "none");
    }

    private void registerAlarm(final long delay, long startTime, String accountName) {
        // Nothing is scheduled or cancelled until start has found an alarm manager.
        if (fAlarmManager != null) {
            if (delay > 0) {
                final long newAlarmTime = startTime + delay;
                // Skips re-registering when the time and account equal the stored ones.
                if (newAlarmTime != registeredAlarmTime()
                        || !accountName.equals(fPreferences.getString("RetryHandler/registeredAlarmAccount", null))) {
                    // Removing before adding keeps at most one alarm per account name.
                    fAlarmManager.removeAlarm(accountName);
                    fPreferences.putLong("RetryHandler/registeredAlarmTime", newAlarmTime);
                    fPreferences.putString("RetryHandler/registeredAlarmAccount", accountName);
                    fAlarmManager.addAlarm(accountName, new AlarmEvent(newAlarmTime, 0, accountName));
                }
            } else { // delay is 0 when syncDelayDone and networkIsOn is true
                // A zero delay cancels the alarm and clears the stored time but keeps the stored
                // account.
                fPreferences.remove("RetryHandler/registeredAlarmTime");
                fAlarmManager.removeAlarm(accountName);
            }
        }
    }

    private long registeredAlarmTime() {
        // Returns 0 when no alarm time is stored.
        return fPreferences.getLong("RetryHandler/registeredAlarmTime",0);
    }

    private boolean isLastSyncInPast(long delay) {
        long lastSyncTime = fPreferences.getLong("SyncHandler/lastSyncTime", 0);
        return isLastSyncInPast(delay, lastSyncTime);
    }

    private boolean isLastSyncInPast(long delay, long lastSyncTime) {
        // For example, now 1000000, delay 120000 and lastSync 850000 give 880000 > 850000, which
        // is true.
        return (System.currentTimeMillis() - delay) > lastSyncTime;
    }

    public boolean isNetworkIsOn() {
        TelephonyManager manager = (TelephonyManager) fAndroidContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // 2 is the value of TelephonyManager.DATA_CONNECTED.
        if (2 == manager.getDataState()) {
            return true;
        }
        ConnectivityManager conMan = (ConnectivityManager) fAndroidContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is checked only when mobile data is not connected, and other network types count
        // as off.
        NetworkInfo info = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (info != null && info.isConnected());
    }

    @Override
    public void start(BundleContext context) {
        // super.start runs first so that fContext is set before the services are looked up.
        super.start(context);
        this.fAlarmManager = (AlarmManager) this.fContext
                .getService(AlarmManager.class.getName());
        this.fAndroidContext = (Context) this.fContext
                .getService(Context.class.getName());
    }

}
