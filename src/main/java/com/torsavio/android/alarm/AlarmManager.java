package com.torsavio.android.alarm;

/**
 * Provides an interface which a class should implement to manage various tasks
 * scheduled by alarms.
 */
public interface AlarmManager {

    /**
     * Add an alarm event for a task associated with the key.
     * 
     * @param key
     * @param alarmEvents
     */
    public void addAlarm(String key, AlarmEvent alarmEvents);

    /**
     * Remove all alarm events for specified task.
     * 
     * @param key
     */
    public void removeAlarm(String key);

    /**
     * Remove single alarm event for specified task.
     * 
     * @param key
     * @param alarmEvent
     */
    public void removeAlarm(String key, AlarmEvent alarmEvent);

}
