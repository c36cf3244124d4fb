/*
 * Keeps alarms per task key in memory, saves them and a session time stamp through a settings
 * storage, and keeps one device alarm set to the nearest upcoming event. init loads the stored
 * time stamp, registered alarm time and alarm table, reports occurrences missed since the last
 * session through onAlarm, and reschedules older misses. It then registers the next alarm and
 * saves a new time stamp. Each public add or remove changes the table, saves it only when
 * something changed and re-registers the device alarm. notifyAlarm repeats the report-and-register
 * steps when the device alarm fires. Saving a new time stamp after each report pass keeps the same
 * occurrence from being reported twice.
 */
package com.torsavio.android.alarm;

import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;
import com.torsavio.syncml.sdk.settingsstorage.StorableLong;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * <p>
 * Abstract class which implements a basic logic for scheduling tasks using
 * alarms and keeps track of such alarms.
 * </p>
 * 
 * <p>
 * The following actions are supported: adding/removing alarms, triggering
 * alarms, saving/restoring the alarms data to/from SettingsStorage.
 * </p>
 * 
 * <p>
 * A task should be associated with a unique key. Several alarms may be bound to
 * a single task (key) in the form of {@link AlarmEvent}s. Every
 * {@link AlarmEvent} is specified by notification time and notification period.
 * 
 * <ul>
 * <li>notification time - Time of the first notification.</li>
 * <li>period - Period of repeatable alarms. If value is equal zero then alarm
 * won't be repeated.</li>
 * <li>text - Any description of alarm event.</li>
 * </ul>
 * </p>
 * 
 * <p>
 * For saving/restoring the alarms data to/from SettingsStorage an alternative
 * {@link SettingsStorage} should be specified.
 * </p>
 * 
 * <p>
 * Also following time parameters should be specified: 1)
 * <code>fMaxNotificationTime</code> - maximum value for notification time delay
 * 2) <code>fNextScheduledAlarmTime</code> - maximum time between two
 * consequential alarms, rescheduling should be applied if the actual time
 * exceeds this value 3) <code>fMinRescheduleRandomTime,
 * fMaxRescheduleRandomTime</code> - time range limitations for several
 * consequential alarm rescheduling logic.
 * </p>
 */
public abstract class ScheduleAlarmManager implements AlarmManager {

    /**
     * Name of default {@link SettingsStorage} for storing alarm data.
     */
    public static final String fHashtableStorageName = "AMALARMHT";

    /**
     * Name of default {@link SettingsStorage} for storing time stamp value.
     */
    public static final String fTimeStampStorageName = "AMTIMESTAMP";
    /**
     * Key inside the time stamp storage under which the registered device alarm time is kept.
     */
    private static final String fAlarmTimeKey = "AMAlarmTime";

    /**
     * Task key to its events; a vector can be left empty after removals and is still written out
     * as a key when saving.
     */
    private Hashtable<String, Vector<AlarmEvent>> fAlarms;

    /**
     * Both flags are raised together by setAlarmCollectionModifyed; the first is cleared by a save
     * or load, the second after the device alarm is updated.
     */
    private boolean fIsAlarmCollectionModifyed;
    private boolean fIsRequiredAlarmRegistration;

    /**
     * Epoch milliseconds of the last saved session; overdue checks only count occurrences after
     * this moment.
     */
    private long fAppLastSessionTime;
    /**
     * Epoch milliseconds of the alarm last handed to registerAlarmOnDevice, 0 when none is
     * registered.
     */
    private long fDeviceRegisteredAlarmTime;

    private SettingsStorage fSettingsStorage;

    private long fMaxNotificationTime;
    private long fNextScheduledAlarmTime;

    private long fMaxRescheduleRandomTime;
    private long fMinRescheduleRandomTime;

    /**
     * Read only by init, to decide whether listeners are told to exit when nothing was due.
     */
    private boolean fIsRunningByAlarm;

    private Vector<AlarmListener> fHandlers;

    public ScheduleAlarmManager(SettingsStorage storage) {
        // Defaults in milliseconds: 300,000 (5 min) notification window, 25,200,000 (7 h) gap
        // above which a key gets a rescheduled alarm, and a random reschedule delay between
        // 1,800,000 (30 min) and 23,400,000 (6.5 h).
        this(storage, 5 * 60 * 1000, 7 * 60 * 60 * 1000, 30 * 60 * 1000,
                (long) (6.5 * 60 * 60 * 1000));
    }

    /**
     * Without a storage every load and save step is skipped, so alarms live only in memory until
     * setSettingStorage supplies one.
     */
    public ScheduleAlarmManager() {
        this(null);

    }

    /**
     * All time arguments are milliseconds; the two random bounds may be given in either order or
     * sign.
     */
    public ScheduleAlarmManager(SettingsStorage storage, long maxNotifTime,
            long nextScheduleAlarmTime, long minRandTime, long maxRandTime) {
        fMaxNotificationTime = maxNotifTime;
        fNextScheduledAlarmTime = nextScheduleAlarmTime;
        initRescheduleTimeLimit(minRandTime, maxRandTime);

        fHandlers = new Vector<AlarmListener>();
        fAlarms = new Hashtable<String, Vector<AlarmEvent>>();

        fSettingsStorage = storage;
    }

    /**
     * Takes effect on the next load or save; data already loaded is not reread.
     */
    protected void setSettingStorage(SettingsStorage storage) {
        fSettingsStorage = storage;
    }

    /**
     * Stores the bounds as absolute values in ascending order, so (-5, 3) gives min 3 and max 5
     * and the random range used by rescheduleAlarms is never negative.
     */
    private void initRescheduleTimeLimit(long timeA, long timeB) {
        long a = Math.abs(timeA);
        long b = Math.abs(timeB);
        fMinRescheduleRandomTime = Math.min(a, b);
        fMaxRescheduleRandomTime = Math.max(a, b);
    }

    private void addAlarmToHashtable(String key, AlarmEvent alarmEvent) {
        // One-shot events whose time has passed are dropped, and the flags are raised only when
        // the event is new under AlarmEvent.equals.
        if (!isAlarmInPastAgainstCurrentTime(alarmEvent)
                && addAlarmToSpecificHashtable(fAlarms, key, alarmEvent)) {
            setAlarmCollectionModifyed();
        }
    }

    /**
     * Creates the key's vector on first use and returns true only when the event was appended;
     * used both for the live table and for the temporary overdue tables.
     */
    private boolean addAlarmToSpecificHashtable(
            Hashtable<String, Vector<AlarmEvent>> table, String key,
            AlarmEvent alarmEvent) {
        boolean retValue = false;
        Vector<AlarmEvent> events = null;
        if (table.containsKey(key)) {
            events = table.get(key);
        } else {
            events = new Vector<AlarmEvent>();
            table.put(key, events);
        }
        if (!events.contains(alarmEvent)) {
            events.addElement(alarmEvent);
            retValue = true;
        }
        return retValue;
    }

    /**
     * True only for a one-shot event (period zero or negative) whose start is before now; periodic
     * events never count as past because they keep recurring.
     */
    private boolean isAlarmInPastAgainstCurrentTime(AlarmEvent event) {
        return isSingleTypeAlarmEvent(event)
                && isAlarmInitialTimeLessThenCurrentTime(event);
    }

    private boolean isSingleTypeAlarmEvent(AlarmEvent event) {
        return (event.getPeriod() <= 0);
    }

    private boolean isAlarmInitialTimeLessThenCurrentTime(AlarmEvent event) {
        return (event.getDate().getTime() < getCurrentTime());
    }

    /**
     * An unknown key or an event not equal to a stored one changes nothing, so no flag is raised;
     * an emptied vector stays in the table.
     */
    private void removeAlarmFromHashtable(String key, AlarmEvent alarmEvent) {
        if (fAlarms.containsKey(key)) {
            Vector<AlarmEvent> events = fAlarms.get(key);
            if (events.contains(alarmEvent)) {
                events.removeElement(alarmEvent);
                setAlarmCollectionModifyed();
            }
        }
    }

    private void removeAlarmFromHashtable(String key) {
        if (fAlarms.containsKey(key)) {
            fAlarms.remove(key);
            setAlarmCollectionModifyed();
        }
    }

    /**
     * Initialize AlarmManager. Should be called before any other operations.
     */
    @SuppressWarnings("boxing")
    public void init() {
        // The time stamp and table must be loaded before overdue detection, which measures against
        // the last session time, and saveTimeStamp comes last so the next session's window starts
        // after this report.
        loadLocalData();
        loadAlarmCollection();

        // Reports only occurrences missed by less than fMaxNotificationTime since the last
        // session, with isTimeout false; the result says whether anything was reported.
        boolean checkNextAlarmTime = notifyOverdueAlarms(fMaxNotificationTime,
                false);

        setAlarmOnDevice();
        saveTimeStamp();

        if (!checkNextAlarmTime && fIsRunningByAlarm) {
            notifyExit();
        }
    }

    /**
     * Mark as execution started by alarm manager.
     * 
     * @param isStartedByAlarm
     *            true - application manager is started by alarm mechanism.
     */
    protected void setStartedByAlarm(boolean isStartedByAlarm) {
        fIsRunningByAlarm = isStartedByAlarm;
    }

    @SuppressWarnings("boxing")
    private boolean notifyOverdueAlarms(long maxTime, boolean isTimeout) {
        // The result maps each key to its overdue events; an empty table means no callback and a
        // false return.
        Hashtable overdueTasks = getOverdueAlarmHashtable(0, maxTime);
        notifyAlarms(overdueTasks, isTimeout);
        return overdueTasks.size() > 0;
    }

    private void notifyAlarms(Hashtable tasks, boolean isTimeout) {
        // One onAlarm call per key, carrying the text of that key's first overdue event, however
        // many of its events are overdue.
        for (Enumeration en = tasks.keys(); en.hasMoreElements();) {
            String key = (String) en.nextElement();
            onAlarm(isTimeout, key,
                    ((AlarmEvent) ((Vector) tasks.get(key)).elementAt(0))
                            .getText());
        }
    }

    private void openSettingsStorage(String name)
            throws SettingsStorageException {
        fSettingsStorage.open(name);
    }

    private void closeSettingsStorage() {
        try {
            if (fSettingsStorage != null)
                fSettingsStorage.close();
        } catch (SettingsStorageException e) {
        }
    }

    /**
     * Writes the session time stamp and the registered device alarm time into the time stamp
     * storage; a storage error skips the remaining writes, and the storage is closed in every
     * case.
     */
    private void saveLocalData() {
        try {
            if (fSettingsStorage != null) {
                openSettingsStorage(fTimeStampStorageName);
                storeTimeStamp();
                storeAlarmTime();
            }
        } catch (SettingsStorageException ex) {
        } finally {
            closeSettingsStorage();
        }
    }

    /**
     * Reads both values back, then adjusts the time stamp even when no storage is set.
     */
    private void loadLocalData() {
        try {
            if (fSettingsStorage != null) {
                openSettingsStorage(fTimeStampStorageName);
                restoreTimeStamp();
                restoreAlarmTime();
            }
        } catch (SettingsStorageException ex) {
        } finally {
            closeSettingsStorage();
        }

        adjustTimeStamp();
    }

    private long getStorableLongValue(String key)
            throws SettingsStorageException {
        StorableLong storeAlarmTime = (StorableLong) fSettingsStorage
                .get(key, new StorableLong());
        // A null stored value yields 0, which for the alarm time means no alarm registered.
        return (null == storeAlarmTime.getValue() ? 0 : storeAlarmTime
                .getValue().longValue());
    }

    @SuppressWarnings("boxing")
    private void storeAlarmTime() throws SettingsStorageException {
        fSettingsStorage.set(fAlarmTimeKey, new StorableLong(
                fDeviceRegisteredAlarmTime));
    }

    private void restoreAlarmTime() throws SettingsStorageException {
        fDeviceRegisteredAlarmTime = getStorableLongValue(fAlarmTimeKey);
    }

    /**
     * Records now as the last session time and persists it together with the current registered
     * alarm time.
     */
    private void saveTimeStamp() {
        fAppLastSessionTime = getCurrentTime();
        saveLocalData();
    }

    @SuppressWarnings("boxing")
    private void storeTimeStamp() throws SettingsStorageException {
        fSettingsStorage.set(fTimeStampStorageName, new StorableLong(
                fAppLastSessionTime));
    }

    private void restoreTimeStamp() throws SettingsStorageException {
        fAppLastSessionTime = getStorableLongValue(fTimeStampStorageName);
    }

    /**
     * Keeps the last session time strictly before now: a stored 5,000 with the clock at 4,000
     * becomes 3,999, so at least 1 ms has elapsed since the session and the overdue window is
     * never empty or negative.
     */
    private void adjustTimeStamp() {
        if (getCurrentTime() <= fAppLastSessionTime) {
            fAppLastSessionTime = getCurrentTime() - 1;
        }
    }

    /**
     * All time reads in the class go through this method, so a subclass in the same package can
     * replace the clock for every calculation.
     */
    long getCurrentTime() {
        return System.currentTimeMillis();
    }

    private void setAlarmCollectionModifyed() {
        fIsAlarmCollectionModifyed = true;
        fIsRequiredAlarmRegistration = true;
    }

    /**
     * Writes the table only when something changed since the last load or save.
     */
    private void saveAlarmCollection() {
        if (fIsAlarmCollectionModifyed) {
            saveAlarmCollectionStorage();
            fIsAlarmCollectionModifyed = false;
        }
    }

    private void saveAlarmCollectionStorage() {
        try {
            if (fSettingsStorage != null) {
                openSettingsStorage(fHashtableStorageName);
                fSettingsStorage.set(fHashtableStorageName,
                        alarmCollectionHashtableToByteArray());
            }
        } catch (SettingsStorageException ex) {
        } finally {
            closeSettingsStorage();
        }
    }

    /**
     * Rebuilds the table from stored bytes: an int key count, then for each key an int event
     * count, the key as modified UTF-8, and that many events. The table is cleared first, so null
     * or empty data leaves no alarms, and an IOException partway keeps what was read so far.
     */
    private void byteArrayToAlarmCollectionHashtable(byte[] dataArr) {
        fAlarms.clear();

        if (null != dataArr && dataArr.length > 0) {
            ByteArrayInputStream inStream = null;
            try {
                inStream = new ByteArrayInputStream(dataArr);
                DataInputStream dataInputStream = new DataInputStream(inStream);

                int hashItemCount = readAlarmCollectionStorageCount(dataInputStream);

                for (int i = 0; i < hashItemCount; i++) {
                    int alarmItemCount = readAlarmCollectionSubItemCount(dataInputStream);

                    // A count above the bytes left stops parsing, so a damaged count cannot force
                    // huge allocations or long reads.
                    if (alarmItemCount > inStream.available()) {
                        break;
                    }

                    // The key follows its event count in the stream, matching the writer's order.
                    String key = readAlarmEventItemKeyValue(dataInputStream);
                    Vector<AlarmEvent> alarmCollection = new Vector<AlarmEvent>(
                            alarmItemCount + 5);
                    if (null != key) {
                        fAlarms.put(key, alarmCollection);
                    }

                    for (int j = 0; j < alarmItemCount; j++) {
                        alarmCollection
                                .addElement(readAlarmEventItem(dataInputStream));
                    }
                }
            } catch (IOException e) {
            } finally {
                if (null != inStream) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Serializes the table in the layout byteArrayToAlarmCollectionHashtable reads; keys come in
     * the Hashtable's enumeration order, which the reader does not depend on.
     */
    private byte[] alarmCollectionHashtableToByteArray() {
        ByteArrayOutputStream outStream = null;

        try {
            outStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(outStream);

            writeAlarmCollectionStorageCount(dataOutputStream);

            for (Enumeration<String> e = fAlarms.keys(); e.hasMoreElements();) {
                @SuppressWarnings("boxing")
                String key = e.nextElement();
                Vector<AlarmEvent> alarmCollection = fAlarms.get(key);

                writeAlarmCollectionSubItemCount(dataOutputStream,
                        alarmCollection);
                writeAlarmEventItemKeyValue(dataOutputStream, key);

                for (Enumeration<AlarmEvent> ee = alarmCollection.elements(); ee
                        .hasMoreElements();) {
                    AlarmEvent event = ee.nextElement();
                    writeAlarmEventItem(dataOutputStream, event);
                }
            }
        } catch (IOException ex) {
        } finally {
            if (null != outStream) {
                try {
                    outStream.close();
                } catch (IOException ex) {
                }
            }
        }

        return (null != outStream ? outStream.toByteArray() : null);
    }

    /**
     * Each event is two longs (date millis, period) and a UTF text, at least 18 bytes; arguments
     * are evaluated left to right, matching writeAlarmEventItem.
     */
    private AlarmEvent readAlarmEventItem(DataInputStream inputStream)
            throws IOException {
        return (new AlarmEvent(new Date(inputStream.readLong()), inputStream
                .readLong(), inputStream.readUTF()));
    }

    @SuppressWarnings("boxing")
    private int readAlarmCollectionSubItemCount(DataInputStream inputStream)
            throws IOException {
        return inputStream.readInt();
    }

    private String readAlarmEventItemKeyValue(DataInputStream inputStream)
            throws IOException {
        return inputStream.readUTF();
    }

    @SuppressWarnings("boxing")
    private int readAlarmCollectionStorageCount(DataInputStream inputStream)
            throws IOException {
        return inputStream.readInt();
    }

    private void writeAlarmEventItemKeyValue(DataOutputStream outputStream,
            @SuppressWarnings("boxing") String key) throws IOException {
        outputStream.writeUTF(key);
    }

    private void writeAlarmCollectionSubItemCount(
            DataOutputStream outputStream, Vector alarm) throws IOException {
        outputStream.writeInt(alarm.size());
    }

    @SuppressWarnings("boxing")
    private void writeAlarmCollectionStorageCount(DataOutputStream outputStream)
            throws IOException {
        outputStream.writeInt(fAlarms.size());
    }

    private void writeAlarmEventItem(DataOutputStream outputStream,
            AlarmEvent event) throws IOException {
        outputStream.writeLong(event.getDate().getTime());
        outputStream.writeLong(event.getPeriod());
        outputStream.writeUTF(event.getText());
    }

    /**
     * Clears the save flag because the table now matches storage; the device registration flag is
     * left unchanged.
     */
    private void loadAlarmCollection() {
        loadAlarmCollectionStorage();
        fIsAlarmCollectionModifyed = false;
    }

    private void loadAlarmCollectionStorage() {
        try {
            if (fSettingsStorage != null) {
                openSettingsStorage(fHashtableStorageName);
                byteArrayToAlarmCollectionHashtable(fSettingsStorage
                        .get(fHashtableStorageName));
            }
        } catch (SettingsStorageException ex) {
        } finally {
            closeSettingsStorage();
        }
    }

    @SuppressWarnings("boxing")
    private void updateAlarmOnDevice() {
        // Runs only when a change was flagged; registers the nearest next occurrence among all
        // events, or unregisters and stores 0 when there is none, then persists the new registered
        // time.
        if (fIsRequiredAlarmRegistration) {
            AlarmEvent event = getNearestAlarm();
            if (event != null) {
                fDeviceRegisteredAlarmTime = getAlarmNearestDateInFuture(event);
                registerAlarmOnDevice(new Date(fDeviceRegisteredAlarmTime),
                        event.getText());
            } else {
                unregisterAlarmOnDevice();
                fDeviceRegisteredAlarmTime = 0;
            }

            saveLocalData();

            fIsRequiredAlarmRegistration = false;
        }
    }

    /**
     * Return date of nearest alarm which is registered on device.
     * 
     * @return nearest scheduled alarm event date.
     */
    public Date getRegisteredAlarmDate() {
        // 0 is the no-alarm marker and maps to null; otherwise a new Date is built on each call.
        return (fDeviceRegisteredAlarmTime == 0 ? null : new Date(
                fDeviceRegisteredAlarmTime));
    }

    /**
     * Folds getNearestFutureAlarm over every key's vector; empty vectors are skipped, and the
     * result is null only when no key has any event.
     */
    private AlarmEvent getNearestAlarm() {
        AlarmEvent nearestAlarm = null;

        for (Enumeration<Vector<AlarmEvent>> en = fAlarms.elements(); en
                .hasMoreElements();) {
            Vector<AlarmEvent> events = en.nextElement();
            nearestAlarm = getNearestFutureAlarm(nearestAlarm, events);
        }

        return nearestAlarm;
    }

    /**
     * Starts from the given candidate, or the vector's first event when there is none, and
     * replaces it with any event whose next occurrence is not later.
     */
    private AlarmEvent getNearestFutureAlarm(AlarmEvent currentNearestAlarm,
            Vector alarmEvents) {

        AlarmEvent retAlarm = currentNearestAlarm;
        if (!alarmEvents.isEmpty()) {
            Enumeration en = alarmEvents.elements();

            if (null == retAlarm) {
                retAlarm = (AlarmEvent) en.nextElement();
            }

            while (en.hasMoreElements()) {
                AlarmEvent event = (AlarmEvent) en.nextElement();
                // With >=, a tie goes to the later event in the vector; both next occurrences are
                // recomputed on every comparison.
                if (getAlarmNearestDateInFuture(retAlarm) >= getAlarmNearestDateInFuture(event)) {
                    retAlarm = event;
                }
            }
        }
        return retAlarm;
    }

    /**
     * For a periodic event whose start has passed, steps to the first occurrence strictly after
     * now: start 1,000, period 300 and now 1,700 give 300 - 700 % 300 + 1,700 = 1,900; at now
     * 1,900 the remainder is 0 and the result is 2,200. Future starts and one-shot events return
     * their own time, even if it is in the past.
     */
    private long getAlarmNearestDateInFuture(AlarmEvent event) {
        final long currentTime = getCurrentTime();
        final long eventTime = event.getDate().getTime();
        final long eventPeriod = event.getPeriod();
        long retTime;

        if (eventPeriod > 0 && eventTime <= currentTime) {
            retTime = eventPeriod - (currentTime - eventTime) % eventPeriod
                    + currentTime;
        } else {
            retTime = eventTime;
        }

        return retTime;
    }

    /**
     * The occurrence before the next one: 1,900 - 300 = 1,600 in the example above. For a one-shot
     * event this is its own time; for a periodic event not yet started it is one period before the
     * start.
     */
    private long getAlarmNearestTimeInPast(AlarmEvent event) {
        return (getAlarmNearestDateInFuture(event) - event.getPeriod());
    }

    /**
     * Past one-shot events are removed before overdue events are collected, so only periodic
     * events can be rescheduled here; the registration flag is forced so the device alarm is set
     * even when the table did not change.
     */
    protected final void setAlarmOnDevice() {
        removeOutdatedAlarmFromStorage();
        registerOverdueAlarmsToStorage();
        saveAlarmCollection();

        fIsRequiredAlarmRegistration = true;
        updateAlarmOnDevice();
    }

    private void registerOverdueAlarmsToStorage() {
        // Selects occurrences missed by more than fMaxNotificationTime but after the last session;
        // shorter misses are left to notifyOverdueAlarms.
        rescheduleAlarms(getOverdueAlarmHashtable(fMaxNotificationTime,
                Long.MAX_VALUE));
    }

    private void rescheduleAlarms(Hashtable alarms) {
        // One base time for the whole pass, so every added alarm is offset from the same moment.
        long updatedTime = getCurrentTime();
        Random rand = new Random();
        for (Enumeration en = alarms.keys(); en.hasMoreElements();) {
            String key = (String) en.nextElement();
            Vector vector = (Vector) alarms.get(key);

            for (Enumeration ee = vector.elements(); ee.hasMoreElements();) {
                AlarmEvent event = (AlarmEvent) ee.nextElement();
                String text = event.getText();

                // A replacement is added only while the key's next alarm is more than
                // fNextScheduledAlarmTime away; with the defaults a replacement is under 6.5 h
                // out, below the 7 h limit, so a key gets at most one per pass.
                if (getTimeTillNextAlarm(key) > fNextScheduledAlarmTime) {
                    // With the defaults the range is 21,600,000 ms; nextInt() % range lies
                    // strictly between -range and range, so its absolute value plus the minimum
                    // gives a delay from 30 min up to just under 6.5 h.
                    long range = fMaxRescheduleRandomTime - fMinRescheduleRandomTime;
                    long delay = (range > 0 ? Math.abs(rand.nextInt() % range) : 0)
                            + fMinRescheduleRandomTime;
                    addAlarmToHashtable(key, new AlarmEvent(updatedTime + delay,
                            0, text));
                }
            }
        }
    }

    /**
     * Milliseconds until the key's next occurrence, or -1 when the key has no events, which never
     * exceeds the limit checked in rescheduleAlarms.
     */
    private long getTimeTillNextAlarm(String key) {
        Vector vector = fAlarms.get(key);
        AlarmEvent event = getNearestFutureAlarm(null, vector);
        return (null != event ? (getAlarmNearestDateInFuture(event) - getCurrentTime())
                : -1);
    }

    /**
     * Builds a fresh key-to-events table of the events isAlarmOverdueWithLimit accepts; the live
     * table is only read.
     */
    private Hashtable getOverdueAlarmHashtable(long minTime, long maxTime) {
        Hashtable retTasks = new Hashtable();

        for (Enumeration<String> en = fAlarms.keys(); en.hasMoreElements();) {
            String key = en.nextElement();
            Vector vector = fAlarms.get(key);

            for (Enumeration<AlarmEvent> ee = vector.elements(); ee
                    .hasMoreElements();) {
                AlarmEvent event = ee.nextElement();
                if (isAlarmOverdueWithLimit(event, minTime, maxTime)) {
                    addAlarmToSpecificHashtable(retTasks, key, event);
                }
            }
        }
        return (retTasks);
    }

    @SuppressWarnings("boxing")
    private boolean isAlarmOverdueWithLimit(AlarmEvent event, long minTime,
            long maxTime) {
        // Bounds are taken as absolute values and sorted, as in initRescheduleTimeLimit.
        boolean overdue = false;
        long tA = Math.abs(minTime);
        long tB = Math.abs(maxTime);
        minTime = Math.min(tA, tB);
        maxTime = Math.max(tA, tB);

        long currentTime = getCurrentTime();

        // ignore value of last session if it less then minTime
        if ((currentTime - minTime) >= fAppLastSessionTime) {

            // cut off past time before last session time
            long pastTime = (currentTime - fAppLastSessionTime <= maxTime ? currentTime
                    - fAppLastSessionTime
                    : maxTime);

            // With now 10,000,000, last session 9,000,000 and bounds 0 and 300,000, the cap gives
            // 300,000; a one-shot event at 9,900,000 has delay 100,000 and is overdue, while one
            // at 9,500,000 has delay 500,000 and is not.
            long delayTime = (currentTime - getAlarmNearestTimeInPast(event));
            // Both bounds are exclusive, so an occurrence exactly minTime or pastTime ago does not
            // count.
            overdue = delayTime > minTime && delayTime < pastTime;
        }
        return overdue;
    }

    /**
     * Removes past one-shot events; the index runs backwards so a removal does not shift the
     * elements still to visit.
     */
    private void removeOutdatedAlarmFromStorage() {
        for (Enumeration<Vector<AlarmEvent>> en = fAlarms.elements(); en
                .hasMoreElements();) {
            Vector<AlarmEvent> vector = en.nextElement();

            for (int i = vector.size() - 1; i >= 0; i--) {
                AlarmEvent event = vector.elementAt(i);
                if (isAlarmInPastAgainstCurrentTime(event)) {
                    vector.removeElementAt(i);
                    setAlarmCollectionModifyed();
                }
            }
        }
    }

    /**
     * Add an alarm event for a task associated with the key.
     * 
     * @param key
     * @param alarmEvents
     */
    @Override
    public void addAlarm(String key, AlarmEvent alarmEvents) {
        // The save and device update act only on raised flags, which an event rejected as past or
        // duplicate does not raise.
        addAlarmToHashtable(key, alarmEvents);

        saveAlarmCollection();
        updateAlarmOnDevice();
    }

    /**
     * Add several alarm events for a task associated with the key.
     * 
     * @param key
     * @param alarmEvents
     */
    public void addAlarm(String key, AlarmEvent[] alarmEvents) {
        // A null array does nothing; all events are added before a single save and device update.
        if (alarmEvents != null) {
            for (AlarmEvent alarmEvent : alarmEvents) {
                addAlarmToHashtable(key, alarmEvent);
            }

            saveAlarmCollection();
            updateAlarmOnDevice();
        }
    }

    /**
     * Remove all alarm events for specified task.
     * 
     * @param key
     */
    @Override
    public void removeAlarm(String key) {
        removeAlarmFromHashtable(key);

        saveAlarmCollection();
        updateAlarmOnDevice();
    }

    /**
     * Remove single alarm event for specified task.
     * 
     * @param key
     * @param alarmEvent
     */
    @Override
    public void removeAlarm(String key, AlarmEvent alarmEvent) {
        removeAlarmFromHashtable(key, alarmEvent);

        saveAlarmCollection();
        updateAlarmOnDevice();
    }

    /**
     * Remove several alarm events for specified task.
     * 
     * @param key
     */
    public void removeAlarm(String key, AlarmEvent[] alarmEvents) {
        // A null array does nothing; all removals happen before a single save and device update.
        if (alarmEvents != null) {
            for (AlarmEvent alarmEvent : alarmEvents) {
                removeAlarmFromHashtable(key, alarmEvent);
            }

            saveAlarmCollection();
            updateAlarmOnDevice();
        }
    }

    /**
     * Remove all of the alarms.
     * 
     */
    public void removeAllAlarms() {
        // Unregisters directly instead of through updateAlarmOnDevice, so the registration flag
        // stays raised and the next add, remove or setAlarmOnDevice recomputes the device alarm.
        if (!fAlarms.isEmpty()) {
            fAlarms.clear();
            setAlarmCollectionModifyed();

            saveAlarmCollection();
            unregisterAlarmOnDevice();
        }
    }

    /**
     * Add an alarm listener for handling alarm events.
     * 
     * @param listener
     */
    public void addAlarmListener(AlarmListener listener) {
        // Each listener is kept once, and notifyExit calls them in the order they were added.
        if (!fHandlers.contains(listener)) {
            fHandlers.addElement(listener);
        }
    }

    /**
     * Remove a previously added alarm listener.
     * 
     * @param listener
     */
    public void removeAlarmListener(AlarmListener listener) {
        if (fHandlers.contains(listener)) {
            fHandlers.removeElement(listener);
        }
    }

    /**
     * Handle a triggered alarm: notify overdue alarms and reschedule.
     */
    public final void notifyAlarm() {
        // Reports missed occurrences with isTimeout true, reschedules older ones, re-registers and
        // moves the time stamp forward; unlike init it never notifies exit.
        notifyOverdueAlarms(fMaxNotificationTime, true);
        setAlarmOnDevice();
        saveTimeStamp();
    }

    /**
     * Notify the alarm handlers about the exit event.
     */
    private void notifyExit() {
        for (Enumeration<AlarmListener> en = fHandlers.elements(); en
                .hasMoreElements();) {
            AlarmListener listener = en.nextElement();
            listener.onExit();
        }
    }

    /**
     * Dispose all resources. Should be called at the end.
     */
    public void dispose() {
        // Only the time stamp is saved; the table is cleared in memory alone, so stored alarms
        // remain for the next init.
        saveTimeStamp();

        fHandlers.removeAllElements();
        fAlarms.clear();
    }

    /**
     * Parameter <code>isTimeout</code> is true when the alarm is delivered
     * through {@link #notifyAlarm()} and false when it is found on
     * {@link #init()}.
     * 
     * @param isTimeout
     * @param key
     * @param text
     */
    protected abstract void onAlarm(boolean isTimeout, String key, String text);

    /**
     * Register an alarm event on the device.
     * 
     * @param date
     * @param text
     */
    protected abstract void registerAlarmOnDevice(Date date, String text);

    /**
     * Unregister an alarm event on the device.
     */
    protected abstract void unregisterAlarmOnDevice();

}
