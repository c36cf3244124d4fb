/*
 * Immutable record of one named activity starting or stopping at a given time value. The queue
 * stores these events and compares them with equals when removing.
 */
package com.welmerix.appenrich.android.sdk.activityevent;

import com.welmerix.appenrich.android.sdk.utils.DateUtils;

/**
 * Represents that the specified Activity started or stopped at the given time.
 */
public final class ActivityEvent {
    public enum Action {START, STOP}

    private final String activity;
    private final Action action;
    private final long time;

    public ActivityEvent(String activity, Action action, long time) {
        this.activity = activity;
        this.action = action;
        this.time = time;
    }

    public final long getTime() {
        return time;
    }

    public final Action getAction() {
        return action;
    }

    public final String getActivity() {
        return activity;
    }

    public final boolean isStartEvent() {
        return action == Action.START;
    }

    public final boolean isStopEvent() {
        return action == Action.STOP;
    }

    public final String getDebugString() {
        // For example, an activity named Main with action START prints as "Main:START:" followed
        // by the ISO 8601 text that DateUtils makes from time.
        return String.format("%s:%s:%s", activity, action.name(), DateUtils.dateToIso8601String(time));
    }

    @Override
    public final String toString() {
        return getDebugString();
    }

    @Override
    public final boolean equals(Object o) {
        // Two events are equal only when action, activity name and time all match. A null activity
        // name on this side throws.
        boolean isEqual = false;
        if (o instanceof ActivityEvent) {
            ActivityEvent e = (ActivityEvent) o;
            if (getAction() == e.getAction()) {
                if (getActivity().equals(e.getActivity())) {
                    isEqual = getTime() == e.getTime();
                }
            }
        }
        return isEqual;
    }

}
