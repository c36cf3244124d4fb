package com.bridato.syncdrive.android.ui.nab.deviceEligibility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import com.bridato.syncdrive.android.model.application.InjectedIntentService;

/**
 * An intent service that keeps the device awake while it works: sendWakefulWork takes a partial
 * wake lock before starting the service, and the lock is released when doWakefulWork returns.
 * Alarms that wake the device for more work go to {@link AlarmReceiver}, which asks the
 * {@link AlarmListener} for the work to send.
 */
public abstract class WakefulIntentService extends InjectedIntentService {

    static final String NAME = "com.bridato.syncdrive.android.ui.nab.deviceEligibility.WakefulIntentService";
    /** When the last alarm went off, kept in the preferences named NAME. */
    static final String LAST_ALARM = "lastAlarm";

    private static volatile PowerManager.WakeLock lockStatic = null;

    /**
     * Schedules the alarms the service wants and hands the work to run when one goes off.
     */
    public interface AlarmListener {
        void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context context);

        void sendWakefulWork(Context context);

        /** How long, in milliseconds, after the last alarm the alarms count as lost. */
        long getMaxAge();
    }

    public WakefulIntentService(String name) {
        super(name);
        setIntentRedelivery(true);
    }

    protected abstract void doWakefulWork(Intent intent);

    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, NAME);
            lockStatic.setReferenceCounted(true);
        }
        return lockStatic;
    }

    public static void sendWakefulWork(Context context, Intent intent) {
        getLock(context.getApplicationContext()).acquire();
        context.startService(intent);
    }

    public static void scheduleAlarms(AlarmListener listener, Context context) {
        scheduleAlarms(listener, context, true);
    }

    /**
     * Unless forced, the alarms are scheduled again only when none went off yet or the last one is
     * older than the listener's maximum age.
     */
    public static void scheduleAlarms(AlarmListener listener, Context context, boolean force) {
        SharedPreferences prefs = context.getSharedPreferences(NAME, 0);
        long lastAlarm = prefs.getLong(LAST_ALARM, 0);
        long now = System.currentTimeMillis();
        if (lastAlarm == 0 || force || (now > lastAlarm && now - lastAlarm > listener.getMaxAge())) {
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            listener.scheduleAlarms(mgr, alarmIntent(context), context);
        }
    }

    public static void cancelAlarms(Context context) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(alarmIntent(context));
        context.getSharedPreferences(NAME, 0).edit().remove(LAST_ALARM).commit();
    }

    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager.WakeLock lock = getLock(getApplicationContext());
        // A redelivered intent, or one that came without sendWakefulWork, holds no lock yet.
        if (!lock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0) {
            lock.acquire();
        }
        super.onStartCommand(intent, flags, startId);
        return START_REDELIVER_INTENT;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            PowerManager.WakeLock lock = getLock(getApplicationContext());
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }
}
