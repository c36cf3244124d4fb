package com.welmerix.appenrich.android.sdk.activityevent;

import java.util.List;

/**
 * Abstracts how multiple ActivityEvent sequences are buffered.
 */
public interface ActivityEventQueue {

    /**
     * Add given events to Queue.
     *
     * @param events ActivityStates to add
     * @return Number of added events.
     */
    public int add(ActivityEvent... events);

    /**
     * Remove given events from Queue.
     *
     * @param events Events to remove
     * @return Number of removed events.
     */
    public int remove(ActivityEvent... events);

    /**
     * Removes all events from the queue.
     */
    public void clear();

    /**
     * Get all events in the Queue.
     */
    public List<ActivityEvent> getAll();

    /**
     * Dump all events in the Queue to String, separated by "\n".
     *
     * @return printable string of all events in the queue
     */
    public String dump();

}
