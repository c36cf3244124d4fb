/*
 * Turns activity start and stop callbacks into session and crash signals. activityStopped only
 * appends a STOP event to the queue. activityStarted first trims the queue to at most one complete
 * start/stop pair, then sorts the new start by how many complete pairs and START events remain.
 * For a first start or an expired session it emits a launch event through Appenrich; when extra
 * unmatched starts show that an earlier run never reported its stops, it emits a crash event and
 * then a launch event. The queue is the only state the two callbacks share.
 */
package com.welmerix.appenrich.android.sdk;

import android.app.Activity;
import android.content.Context;

import com.welmerix.appenrich.android.sdk.activityevent.ActivityEvent;
import com.welmerix.appenrich.android.sdk.activityevent.ActivityEventPair;
import com.welmerix.appenrich.android.sdk.activityevent.ActivityEventQueue;
import com.welmerix.appenrich.android.sdk.activityevent.CachedActivityEventQueueImpl;
import com.welmerix.appenrich.android.sdk.utils.DateUtils;
import com.welmerix.appenrich.android.sdk.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks activity start/stop events to detect sessions and crashes.
 */
public final class AppenrichActivityLifecycleManager {

    /**
     * Holds every START and STOP event across calls; how activityStarted classifies a start
     * depends entirely on what is left in it.
     */
    private final ActivityEventQueue queue;

    /**
     * A new start more than 10 seconds (10,000 ms) after the remembered STOP opens a new session;
     * see the expiry check in activityStarted.
     */
    private static final int SESSION_TIMEOUT_IN_SECONDS = 10;

    /**
     * @param context Context
     */
    public AppenrichActivityLifecycleManager(Context context) {
        this.queue = new CachedActivityEventQueueImpl(context);
    }

    /**
     * @param activity Activity
     */
    protected final void activityStarted(Activity activity) {
        Log.info("Starting Appenrich Activity: " + activity);
        try {
            ActivityEvent newEvent
                    = new ActivityEvent(
                        activityAsString(activity),
                        ActivityEvent.Action.START,
                        DateUtils.now());

	    // Both lookups run before purgeQueue, so they can return events that the purge then
	    // removes; each yields the first matching event in queue.getAll() order.
	    ActivityEvent lastEvent = getLastEvent(ActivityEvent.Action.START);
            ActivityEvent lastStopEvent = getLastEvent(ActivityEvent.Action.STOP);

            // After the purge at most one complete pair remains, so the counts below fall into a
            // small set of cases.
            purgeQueue();

            int startEventCount = getCountOfEvents(ActivityEvent.Action.START);
            int pairsCount = getEventPairs().size();

            // An empty queue means nothing has been recorded yet, so this start opens the first
            // session and emits a SESSION event.
            if ((pairsCount == 0 && startEventCount == 0)) {
                Log.debug("Pairs = " + pairsCount + ", Starts = " + startEventCount + "; ==>> First Start!");
                // first start?
                queue.add(newEvent);
                Appenrich.addAppLaunchEvent();
                processEvent(activity, newEvent);

            } else if ((pairsCount == 1 && startEventCount == 2)
                    || (pairsCount == 0 && startEventCount == 1)) {
                // One unmatched start is already waiting, with or without a kept pair, so another
                // activity is starting inside the running session and the event is only queued.
                Log.debug("Pairs = " + pairsCount + ", Starts = " + startEventCount + "; ==>> Continuation Start!");
                // continuation of session or first start after crash?
                queue.add(newEvent);

            } else if ((pairsCount == 1 && startEventCount == 1)) {
                // if expired time add to queue and create a new session
                queue.add(newEvent);

                // Example: a STOP at 1,000,000 ms and a START at 1,012,000 ms give 1,010,000 <
                // 1,012,000, so the session is expired; a START at 1,008,000 ms is not. With no
                // STOP in the queue the session never counts as expired.
                boolean sessionExpired = lastStopEvent != null
                        && lastStopEvent.getTime() + (SESSION_TIMEOUT_IN_SECONDS * 1000L)
                        < newEvent.getTime();

                if (sessionExpired) {
                    Log.debug("Pairs = " + pairsCount + ", Starts = " + startEventCount + "; ==>> Session Expired!");
                    Appenrich.addAppLaunchEvent();
		    processEvent(activity, lastStopEvent);
		    processEvent(activity, newEvent);
                } else {
                    Log.debug("Pairs = " + pairsCount + ", Starts = " + startEventCount + "; ==>> Continuation Start!");
                    // next event in the session
                }
            } else if ((pairsCount == 0 && startEventCount == 2)
                    || (pairsCount == 1 && startEventCount == 3)) {
                // Two starts without stops beyond the kept pair mean the previous run ended
                // without its STOP callbacks. The queue is rebuilt from the earlier START and this
                // one, and a CRASH event then a SESSION event are emitted.
                Log.debug("Pairs = " + pairsCount + ", Starts = " + startEventCount + "; ==>> There was a crash/restart!");
                // there was a crash or restart
                queue.clear();
                queue.add(lastEvent, newEvent);
                Appenrich.addAppCrashEvent();
                Appenrich.addAppLaunchEvent();
                processEvent(activity, lastEvent == null ? newEvent : lastEvent);

            } else {
                // Any other mix, such as three unmatched starts and no pair, is only logged with a
                // queue dump, and the new event is not queued.
                Log.error("Pairs = " + pairsCount + ", Starts = " + startEventCount + "; ==>> Unexpected state in LifecycleManager! Queue Dump: \n" + queue.dump());
            }
        } catch (Exception ex) { //NOSONAR
            // Errors are logged and swallowed so that a failure here never reaches the activity's
            // onStart.
            Log.error("Error while handling activity start", ex);
        }

    }

    private void processEvent(Context context, ActivityEvent event) {
        // intentionally does nothing
    }

    /**
     * @param activity Activity
     */
    protected final void activityStopped(Activity activity) {
        Log.info("Stopping Appenrich Activity: " + activity);
        try {
            // This only appends; pairing and purging of STOP events wait for the next
            // activityStarted.
            queue.add(new ActivityEvent(
                activityAsString(activity), ActivityEvent.Action.STOP, DateUtils.now()));
        } catch (Exception ex) { //NOSONAR
            Log.error("Error while handling activity stop", ex);

        }
    }

    /**
     * Removes the events of all complete pairs but one, and keepCount holds the number of pairs to
     * remove. Example: 3 pairs give keepCount 2, so two pairs are removed and one remains; with 0
     * or 1 pair nothing is removed. Which pair survives follows HashMap iteration order, not time.
     */
    private void purgeQueue() {
        Log.debug("purge all except 1 ActivityEvent pairs from Queue.");
        List<ActivityEventPair> pairs = getEventPairs();
        int keepCount = pairs.size();
        keepCount = Math.max(keepCount - 1, 0);

        if (keepCount != 0) {
            List<ActivityEvent> toPurge = new ArrayList<ActivityEvent>();
            for (ActivityEventPair pair : pairs) {
                toPurge.addAll(pair.getEvents());
                keepCount--;
                if (keepCount == 0) {
                    break;
                }
            }

            Log.debug("Purge candidates: \n", toPurge);
            queue.remove(toPurge.toArray(new ActivityEvent[toPurge.size()]));
        }

    }

    /**
     * Get pairs of {@link ActivityEvent}s for all {@link Activity}s active.
     * For every {@link Activity} started there should be a {@link ActivityEvent.Action#STOP} event
     * with the same {@link ActivityEvent#activity} name.
     *
     * @return List of pairs of {@link ActivityEvent}
     */
    private List<ActivityEventPair> getEventPairs() {
        // Events are grouped by activity string, and each activity's ActivityEventPair is fed
        // every one of its events in queue order. Only pairs that report complete are returned, in
        // HashMap order.
        List<ActivityEvent> items = queue.getAll();
        Map<String, ActivityEventPair> activityEventPairs
            = new HashMap<String, ActivityEventPair>();
        for (ActivityEvent item : items) {
            String activity = item.getActivity();

            ActivityEventPair pair = activityEventPairs.get(activity);
            if (pair == null) {
                pair = new ActivityEventPair(activity);
            }
            pair.setEvent(item);
            activityEventPairs.put(activity, pair);
        }

        List<ActivityEventPair> result = new ArrayList<ActivityEventPair>();

        for (Map.Entry<String, ActivityEventPair> entry : activityEventPairs.entrySet()) {
            ActivityEventPair pair = entry.getValue();

            Log.debug("SessionEventPair: " + pair.getDebugString());

            if (pair.isPairComplete()) {
                result.add(pair);
            }
        }

        Log.debug("found " + result.size() + " ActivityEvent pairs.");

        return result;
    }

    /**
     * Return the first Event in the Queue with the given action.
     *
     * @param action {@link ActivityEvent.Action#START} or {@link ActivityEvent.Action#STOP}
     * @return {@link ActivityEvent}
     */
    private ActivityEvent getLastEvent(ActivityEvent.Action action) {

        // Returns the first match in queue.getAll() order, or null when no event has that action.
        ActivityEvent lastMatched = null;

        List<ActivityEvent> items = queue.getAll();
        for (ActivityEvent item : items) {
            if (item.getAction() == action) {
                lastMatched = item;
                break;
            }
        }

        Log.debug("getLastEvents: " + action + ": " + lastMatched);

        return lastMatched;
    }

    /**
     * Count the {@link ActivityEvent}s in the Queue with the given action.
     *
     * @param action {@link ActivityEvent.Action#START} or {@link ActivityEvent.Action#STOP}
     * @return count of matching {@link ActivityEvent}s
     */
    private int getCountOfEvents(ActivityEvent.Action action) {
        int count = 0;
        List<ActivityEvent> items = queue.getAll();
        for (ActivityEvent item : items) {
            if (item.getAction() == action) {
                count++;
            }
        }
        Log.debug("getCountOfEvents: " + action + ": " + count);

        return count;
    }

    /**
     * Object.toString gives class name plus hash code, so separate instances of one Activity class
     * normally get separate keys unless toString is overridden.
     */
    private String activityAsString(Activity activity) {
        return activity.toString();
    }

}
