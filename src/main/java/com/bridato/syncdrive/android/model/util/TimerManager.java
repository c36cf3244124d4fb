/*
 * Schedules a repeating wake-up broadcast to AlarmReceiver through AlarmManager, using a start
 * delay, a repeat interval and a nightly window given in seconds. The last accepted config is kept
 * both in fields and in preferences, and the constructor reads it back so that a matching config
 * is still recognised after a restart. startTimer returns early when an alarm already exists with
 * the same config or when not yet authenticated, and calls the listener directly when one is
 * present. Otherwise it saves the config, cancels the old alarm, computes the first fire time and
 * sets a new repeating alarm. Whether an alarm exists is judged by looking up the same
 * PendingIntent with FLAG_NO_CREATE, and every scheduling method runs under one lock.
 */
package com.bridato.syncdrive.android.model.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.bridato.syncdrive.android.model.application.TimerManagerListener;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;

import java.util.Calendar;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TimerManager {
    private final Context context;
    private final PreferencesEndPoint preferences;
    private final Log log;
    private final DebugProperties debugProperties;
    private final AlarmManager alarmManager;

    /**
     * Marks an unset value, both in the fields and as the preference default; it also marks "no
     * stored slot" for alarm_msec_of_day.
     */
    private final static int NO_CONFIG = -1;
    /**
     * Guards startTimer, cancelTimer, isTimerSet and isTimerSetWithConfig; startTimer calls
     * cancelTimer and isTimerSet while holding it, which works because Java monitors are
     * reentrant.
     */
    private final Object lock = new Object();
    // values from last set settings
    private int dontStartSecs = NO_CONFIG;
    private int repeatIntervalSecs = NO_CONFIG;
    private int nightlyWindowStart = NO_CONFIG;
    private int nightlyWindowEnd = NO_CONFIG;

    private TimerManagerListener listener;

    @Inject
    public TimerManager(Context context, PreferencesEndPoint preferences,
            Log log,
            DebugProperties debugProperties,
            AlarmManager alarmManager) {
        this.context = context;
        this.preferences = preferences;
        this.log = log;
        this.debugProperties = debugProperties;
        this.alarmManager = alarmManager;
        // Restores the config saved by saveConfig, so isSameConfig compares against the last
        // accepted values even in a new process.
        this.dontStartSecs = this.preferences.getInt("last_bck_dont_start_secs", NO_CONFIG);
        this.repeatIntervalSecs = this.preferences.getInt("last_bck_repeat_interval_secs", NO_CONFIG);
        this.nightlyWindowStart = this.preferences.getInt("last_nightly_bck_window_start", NO_CONFIG);
        this.nightlyWindowEnd = this.preferences.getInt("last_nightly_bck_window_end", NO_CONFIG);
    }

    /**
     * Starts the timer, unless it is already running with the same config
     * 
     * @param dontStartInSecs
     *            Time quantity specifying how long a timer has to wait until the first launch (in seconds)
     * @param repeatIntervalInSecs
     *            Period of time between each alarm (in seconds), -86400 for once at night inside the nightly
     *            window, 86400 for once during the day outside of it
     * @param nightlyWindowStart
     *            Start of the nightly backup allowed launch window (in seconds)
     * @param endBackupAt
     *            Nightly backup launch window end (in seconds)
     */
    public final void startTimer(int dontStartInSecs, int repeatIntervalInSecs,
            int nightlyWindowStart,
            int endBackupAt) {
        log.debug("TimerManager", "startTimer start: %d, %d", dontStartInSecs, repeatIntervalInSecs);
        synchronized (lock) {
            log.debug("TimerManager", "startTimer inside synchronized");

            // The early return needs both conditions, so a config that matches but whose alarm no
            // longer exists is scheduled again.
            if (isTimerSet() && isSameConfig(dontStartInSecs, repeatIntervalInSecs, nightlyWindowStart, endBackupAt)) {
                log.warning("TimerManager", "startTimer - timer already running with the same config - returning");
                return;
            }

            if (!preferences.getBoolean("authenticated_once")) {
                log.warning("TimerManager", "startTimer - application not initialized - returning");
                return;
            }

            // With a listener present it fires at once and returns, without saving the config or
            // setting any alarm.
            if (listener != null) {
                // call directly
                listener.onTimerFired();
                return;
            } else {
                // set the newly entered config
                boolean repeatIntervalIsDifferent = repeatIntervalInSecs != repeatIntervalSecs;
                boolean windowIsDifferent = nightlyWindowStart != this.nightlyWindowStart
                        || endBackupAt != nightlyWindowEnd;

                saveConfig(dontStartInSecs, repeatIntervalInSecs, nightlyWindowStart, endBackupAt);

                // hardcoded values (if specified) overriding settings menu values
                int minInSecs = 60;
                // Debug overrides are given in minutes and turned into seconds, with 0 meaning no
                // override; for example backup.dont.start.in.mins=5 gives 300 s.
                int overridedDontStartInSecs = debugProperties.getInt(
                        "backup.dont.start.in.mins", 0) * minInSecs;
                int overridedrepeatIntervalInSecs = debugProperties.getInt(
                        "backup.repeat.interval.mins", 0) * minInSecs;

                // in milliseconds
                long dontStartInMillisecs = 1000L
                        * (overridedDontStartInSecs != 0 ? overridedDontStartInSecs : dontStartInSecs);
                // The absolute value is taken because -86400 only flags the nightly mode; both
                // -86400 and 86400 give a period of 86,400,000 ms.
                long repeatIntervalInMillisecs = Math.abs(
                        overridedrepeatIntervalInSecs != 0 ? overridedrepeatIntervalInSecs : repeatIntervalInSecs)
                        * 1000L;

                if (overridedDontStartInSecs != 0) {
                    log.debug("TimerManager", "startTimer - Alarm property DONT_START_IN_... is overridden to %d secs!",
                            overridedDontStartInSecs);
                }
                if (overridedrepeatIntervalInSecs != 0) {
                    log.debug("TimerManager", "startTimer - Alarm property REPEAT_INTERVAL_... is overridden to %d secs!",
                            overridedrepeatIntervalInSecs);
                }

                // Removes any earlier alarm and its PendingIntent before a new one is made with
                // the same request code.
                cancelTimer();

                Intent intent = createAlarmIntent();
                // The request code and intent must match getExistingPendingIntent, or isTimerSet
                // and cancelTimer would not find this alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 234324243,
                        intent, PendingIntent.FLAG_IMMUTABLE);

                // The mode is chosen from the effective signed interval, so a debug override of
                // -1440 minutes (-86400 s) also selects the nightly mode.
                boolean isOnceAtNight = ((overridedrepeatIntervalInSecs != 0 ? overridedrepeatIntervalInSecs
                        : repeatIntervalInSecs) == -86400);
                boolean isOnceDuringTheDay = ((overridedrepeatIntervalInSecs != 0 ? overridedrepeatIntervalInSecs
                        : repeatIntervalInSecs) == 86400);
                log.debug("TimerManager", "isOnceAtNight=%b, isOnceDuringTheDay=%b", isOnceAtNight, isOnceDuringTheDay);

                long windowStartMillisecs = nightlyWindowStart * 1000L;
                long windowEndMillisecs = endBackupAt * 1000L;

                int milliSecsInADay = 86400000;
                // Window length in ms, plus a day when the window wraps past midnight, plus 1000
                // ms for the end second; start 82800 and end 18000 give 18,000,000 - 82,800,000 +
                // 86,400,000 + 1000 = 21,601,000.
                long nightLengthMillisecs = windowEndMillisecs - windowStartMillisecs
                        + (nightlyWindowStart > endBackupAt ? milliSecsInADay : 0) + 1000; // so the real window length
                                                                                           // is included

                Calendar rightNow = Calendar.getInstance();
                long currentDateTimeInMillisecs = rightNow.getTimeInMillis(); // current date and time in miliseconds
                int hours = rightNow.get(Calendar.HOUR_OF_DAY);
                int minutes = rightNow.get(Calendar.MINUTE);
                int seconds = rightNow.get(Calendar.SECOND);
                int milliSeconds = rightNow.get(Calendar.MILLISECOND);
                // Milliseconds since local midnight are built from the calendar fields;
                // subtracting them from now gives the start of today.
                long milliSecondOfDay = (hours * 3600L + minutes * 60L + seconds) * 1000L + milliSeconds;
                long dayStartInMillisecs = currentDateTimeInMillisecs - milliSecondOfDay;
                log.debug("TimerManager", "milliSecondOfDay=%d, dayStartInMillis=%d, timeInMillis=%d",
                        milliSecondOfDay, dayStartInMillisecs, currentDateTimeInMillisecs);

                long firstAlarm;

                if (isOnceAtNight || isOnceDuringTheDay) {
                    long alarmMsecOfDay = NO_CONFIG;
                    // The stored time of day is reused only while the interval and the window stay
                    // the same, so repeated calls keep the same random slot instead of picking a new one.
                    if (repeatIntervalIsDifferent == false && windowIsDifferent == false) { // same interval and window as before
                        alarmMsecOfDay = preferences.getLong("alarm_msec_of_day", (long) NO_CONFIG);
                    }

                    if (alarmMsecOfDay == NO_CONFIG) { // it's the first run after rep interval setting has been changed
                        log.debug("TimerManager",
                                "Alarm msec of day not set yet for this interval, calculating one");
                        if (isOnceAtNight) {
                            log.debug("TimerManager", "Once at night");

                            log.debug("TimerManager", "nightLengthMillisecs=%d", nightLengthMillisecs);
                            // Picks a random point in [windowStart, windowStart + length); for a
                            // wrapping window it can pass 86,400,000 (for example 82,800,000 +
                            // 10,000,000), which lands after midnight once added to the day start.
                            alarmMsecOfDay = (long) (Math.random() *
                                    nightLengthMillisecs)
                                    + windowStartMillisecs;
                        } else {
                            log.debug("TimerManager", "Once during the day");

                            // The daytime span is the rest of the 24 hours, starting at the window
                            // end; with the window above it is 64,799,000 ms, so the slot falls
                            // from 05:00 to just before 23:00.
                            long  dayLengthMillisecs = milliSecsInADay - nightLengthMillisecs;
                            log.debug("TimerManager", "dayLengthMillisecs=%d", dayLengthMillisecs);
                            alarmMsecOfDay = (long) (Math.random() *
                                    dayLengthMillisecs)
                                    + windowEndMillisecs;
                        }

                        // Stored so that later calls with the same interval and window reuse this
                        // slot.
                        preferences.putLong("alarm_msec_of_day", alarmMsecOfDay);
                    } else {
                        log.debug("TimerManager",
                                "Alarm msec of day is already set for this interval, using the stored value");
                    }

                    // If the slot plus the start delay is already past today, it moves to
                    // tomorrow; at 10:00 (36,000,000) with no delay and a slot at 03:00
                    // (10,800,000) the slot becomes 97,200,000. The delay only decides this; it
                    // never shifts the slot itself.
                    if (milliSecondOfDay + dontStartInMillisecs >= alarmMsecOfDay) { // has already passed
                        log.debug("TimerManager",
                                "(milliSecondOfDay(%d)+dontStartInMillisecs(%d))>=alarmMsecOfDay(%d), adding one day",
                                milliSecondOfDay, dontStartInMillisecs, alarmMsecOfDay);
                        alarmMsecOfDay += milliSecsInADay;
                    }

                    firstAlarm = dayStartInMillisecs + alarmMsecOfDay;
                    log.debug("TimerManager",
                            "firstAlarm(%d) = dayStartInMillis(%d) + alarmMsecOfDay(%d)",
                            firstAlarm, dayStartInMillisecs, alarmMsecOfDay);
                } else { // any time of the day
                    log.debug("TimerManager", "Any time of the day");
                    // Resets the stored slot while running in the any-time mode.
                    preferences.putLong("alarm_msec_of_day", (long) NO_CONFIG);

                    double rnd = Math.random();
                    // A random offset in [0, interval) spreads the first run; with a 3600 s
                    // interval it fires between the delay and the delay plus one hour from now.
                    long delay = (long) (rnd * repeatIntervalInMillisecs);

                    firstAlarm = (System.currentTimeMillis() + dontStartInMillisecs + delay);
                }

                // RTC_WAKEUP wakes the device at wall-clock time, and the period is the absolute
                // interval computed above.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstAlarm, repeatIntervalInMillisecs,
                        pendingIntent);

                log.info("TimerManager",
                        "startTimer - Repeating alarm set with an interval of %d milliseconds, first alarm will fire at %s",
                        repeatIntervalInMillisecs, new Date(firstAlarm));
            }
        }
        log.debug("TimerManager", "startTimer end");

    }

    /**
     * Compares against the last saved fields, which come from preferences at construction or from
     * saveConfig.
     */
    private boolean isSameConfig(int dontStartInSecs, int repeatIntervalInSecs, int nightlyWindowStart, int endBackupAt) {
        return dontStartSecs == dontStartInSecs
                && repeatIntervalSecs == repeatIntervalInSecs
                && this.nightlyWindowStart == nightlyWindowStart
                && nightlyWindowEnd == endBackupAt;
    }

    /**
     * Writes fields and preferences together so that both agree after any restart.
     */
    private void saveConfig(int dontStartInSecs, int repeatIntervalInSecs, int nightlyWindowStart,
            int endBackupAt) {
        this.dontStartSecs = dontStartInSecs;
        this.repeatIntervalSecs = repeatIntervalInSecs;
        this.nightlyWindowStart = nightlyWindowStart;
        this.nightlyWindowEnd = endBackupAt;
        preferences.putInt("last_bck_dont_start_secs", dontStartSecs);
        preferences.putInt("last_bck_repeat_interval_secs", repeatIntervalSecs);
        preferences.putInt("last_nightly_bck_window_start", this.nightlyWindowStart);
        preferences.putInt("last_nightly_bck_window_end", nightlyWindowEnd);
    }

    /**
     * Leaves any alarm in place; the next startTimer then fails isSameConfig, and a daily mode
     * picks a new slot because its interval now differs from NO_CONFIG.
     */
    public final void clearConfig() {
        saveConfig(NO_CONFIG, NO_CONFIG, NO_CONFIG, NO_CONFIG);
    }

    /**
     * Cancels both the alarm and the PendingIntent itself, so a later FLAG_NO_CREATE lookup
     * returns null and isTimerSet reports false.
     */
    public final void cancelTimer() {
        log.debug("TimerManager", "cancelTimer start");
        synchronized (lock) {
            log.debug("TimerManager", "cancelTimer - inside synchronized");
            PendingIntent pendingIntent = getExistingPendingIntent();
            if (pendingIntent == null) {
                log.debug("TimerManager", "cancelTimer - there is nothing to cancel");
            } else {
                log.debug("TimerManager", "cancelTimer - canceling");
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }
        }
        log.debug("TimerManager", "cancelTimer end");
    }

    /**
     * The presence of the matching PendingIntent stands for a scheduled alarm.
     */
    public final boolean isTimerSet() {
        synchronized (lock) {
            PendingIntent pendingIntent = getExistingPendingIntent();
            boolean result = (pendingIntent != null);
            log.debug("TimerManager", "isTimerSet: %b, pendingIntent: %s", result, pendingIntent);
            return result;
        }
    }

    private PendingIntent getExistingPendingIntent() {
        Intent intent = createAlarmIntent();
        // With PendingIntent.FLAG_NO_CREATE this returns null when no matching
        // PendingIntent exists and never creates one.
        return PendingIntent.getBroadcast(context, 234324243, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * An explicit intent for AlarmReceiver; the creation and lookup sites both build it here, so
     * they match.
     */
    private Intent createAlarmIntent() {
        return new Intent(context, AlarmReceiver.class);
    }

    /**
     * Same test as at the start of startTimer, so its values must be in the same units as those
     * passed to startTimer.
     */
    public final boolean isTimerSetWithConfig(int dontStartInSecs, int repeatIntervalInSecs,
            int nightlyWindowStart, int endBackupAtInMillis) {
        synchronized (lock) {
            return isTimerSet() && isSameConfig(dontStartInSecs, repeatIntervalInSecs, nightlyWindowStart, endBackupAtInMillis);
        }
    }
}
