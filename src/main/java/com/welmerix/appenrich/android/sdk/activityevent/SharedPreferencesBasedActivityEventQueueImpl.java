/*
 * Stores activity events as one string in a private SharedPreferences file. Each event is written
 * as activity:ACTION:time followed by ";". add appends to the stored text. getAll parses the text
 * back and returns the events newest first. remove rewrites the whole string from getAll's result
 * minus the matched events, reversed back to oldest first. Every write uses commit, so it is
 * finished before the method returns.
 */
package com.welmerix.appenrich.android.sdk.activityevent;

import android.content.Context;
import android.content.SharedPreferences;

import com.welmerix.appenrich.android.sdk.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stores the queued events as a single separated string in SharedPreferences.
 */
public class SharedPreferencesBasedActivityEventQueueImpl implements ActivityEventQueue {
    private static final String PREF_APP_ACTIVITY_STATE_QUEUE = "prefAppActivityStateQueue";
    private static final String PREF_NAME = "appActivityStartQueue";
    private static final String SEPARATOR_EVENTS = ";";
    private static final String SEPARATOR_FIELDS = ":";

    /**
     * The application context is kept so that the queue does not hold on to the caller's activity.
     */
    private final Context context;

    public SharedPreferencesBasedActivityEventQueueImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public int add(ActivityEvent... events) {
        Log.debug("# adding " + events.length + " ActivityEvents to Queue.");
        SharedPreferences prefs = getPrefs();
        // A missing key reads as empty text, so the first add starts a fresh string.
        String rawEvents = prefs.getString(PREF_APP_ACTIVITY_STATE_QUEUE, "");

        // append new ones
        StringBuilder sb = new StringBuilder(rawEvents);
        for (ActivityEvent e : events) {
            Log.debug("adding ActivityEvent: " + e);
            sb.append(marshall(e)).append(SEPARATOR_EVENTS);
        }
        Log.debug("# successfully added " + events.length + " ActivityEvents.");

        prefs.edit()
                .putString(PREF_APP_ACTIVITY_STATE_QUEUE, sb.toString())
                .commit();
        // Every passed event is reported as added; nothing is filtered or deduplicated.
        return events.length;
    }

    @Override
    public int remove(ActivityEvent... events) {
        // we have to load the entire list here, and save it back
        List<ActivityEvent> eventsToRemove = getAll();
        Log.debug("# removing " + events.length + " ActivityEvents from Queue, which has " + eventsToRemove.size() + " events stored.");

        // find events to remove
        int numRemoved = 0;
        for (ActivityEvent e : events) {
            Log.debug("removing ActivityEvent: " + e);
            // List.remove drops only the first equal event, one with the same activity, action and
            // time. So passing one event removes only one of two stored duplicates, the newest
            // one, because the list is newest first.
            if (eventsToRemove.remove(e)) {
                // removed
                numRemoved++;
            }
        }
        Log.debug("saving " + eventsToRemove.size() + " back to the Queue.");
        Log.debug("# successfully removed " + numRemoved + " ActivityEvents.");

        // and save them back to shared preferences, oldest first as stored
        Collections.reverse(eventsToRemove);
        StringBuilder sb = new StringBuilder();
        for (ActivityEvent e : eventsToRemove) {
            sb.append(marshall(e)).append(SEPARATOR_EVENTS);
        }
        getPrefs().edit()
                .putString(PREF_APP_ACTIVITY_STATE_QUEUE, sb.toString())
                .commit();
        return numRemoved;
    }

    @Override
    public void clear() {
        Log.debug("clearing ActivityEventQueue.");
        getPrefs().edit()
                .remove(PREF_APP_ACTIVITY_STATE_QUEUE)
                .commit();
    }

    @Override
    public List<ActivityEvent> getAll() {
        Log.debug("# fetch all events from Queue.");
        List<ActivityEvent> results = new ArrayList<ActivityEvent>();
        String rawEvents = getPrefs().getString(PREF_APP_ACTIVITY_STATE_QUEUE, "");
        // do we have any events?
        if (!"".equals(rawEvents)) {
            // then iterate events
            for (String raw : rawEvents.split(SEPARATOR_EVENTS)) {
                // Skips empty pieces, such as the one a leading ";" produces.
                if (!"".equals(raw)) {
                    ActivityEvent e = unmarshall(raw);
                    Log.debug("get ActivityEvent: " + e);
                    results.add(e);
                }
            }
            Log.debug("# fetched " + results.size() + " ActivityEvents from Queue.");
            // newest events first
            Collections.reverse(results);
        }
        return results;
    }

    @Override
    public String dump() {
        StringBuilder sb = new StringBuilder();
        for (ActivityEvent e : getAll()) {
            sb.append(e.getDebugString()).append("\n");
        }
        return sb.toString();
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private String marshall(ActivityEvent event) {
        // Activity names must not contain ":" or ";", or the stored text cannot be split back into
        // the same event.
        return String.format("%s%s%s%s%s", event.getActivity(), SEPARATOR_FIELDS, event.getAction().name(), SEPARATOR_FIELDS, event.getTime());
    }

    private ActivityEvent unmarshall(String in) {
        String[] fields = in.split(SEPARATOR_FIELDS);
        // An entry without exactly three fields, or with an unknown action or a non-numeric time,
        // throws. That aborts the whole getAll, and with it remove and dump.
        if (fields.length == 3) {
            return new ActivityEvent(fields[0], ActivityEvent.Action.valueOf(fields[1]), Long.parseLong(fields[2]));
        } else {
            throw new RuntimeException("Corrupt ActivityEvent in Queue: " + in);
        }
    }
}
