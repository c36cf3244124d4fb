/*
 * Collects the start event and the stop event of one named activity. The events can arrive in
 * either order, through setEvent or the setters, and isPairComplete reports when both are set.
 */
package com.welmerix.appenrich.android.sdk.activityevent;

import java.util.ArrayList;
import java.util.List;

/**
 * Tuple holding begin and stop ActivityState for a single Activity.
 */
public final class ActivityEventPair {
    private final String activity;
    private ActivityEvent start;
    private ActivityEvent end;

    public ActivityEventPair(String activity) {
        this.activity = activity;
    }

    public final ActivityEvent getStart() {
        return start;
    }

    public final void setStart(ActivityEvent start) {
        this.start = start;
    }

    public final ActivityEvent getEnd() {
        return end;
    }

    public final void setEnd(ActivityEvent end) {
        this.end = end;
    }

    public final void setEvent(ActivityEvent e) {
        // Every event that is not START goes to end. A second event of the same kind replaces the
        // first one.
        if (e.isStartEvent()) {
            this.start = e;
        } else {
            this.end = e;
        }
    }

    public final List<ActivityEvent> getEvents() {
        // An anonymous ArrayList filled in its initializer. It always holds two entries, start
        // then end, and either entry may be null.
        return new ArrayList<ActivityEvent>() {
            private static final long serialVersionUID = -2548106421666618745L;

            {
                add(getStart());
                add(getEnd());
            }
        };
    }

    public final String getActivity() {
        return activity;
    }

    public final boolean isPairComplete() {
        return this.start != null && this.end != null;
    }

    public final String getDebugString() {
        // A missing side prints as _NA_. For example, a pair with only its end set prints "_NA_;"
        // followed by the end event's text.
        return String.format("%s;%s", start != null ? start.getDebugString() : "_NA_", end != null ? end.getDebugString() : "_NA_");
    }

    @Override
    public final boolean equals(Object o) {
        // Pairs compare by activity name only, so two pairs for the same activity are equal
        // whatever events they hold.
        boolean isEqual = false;
        if (o instanceof ActivityEventPair) {
            ActivityEventPair e = (ActivityEventPair) o;
            if (getActivity().equals(e.getActivity())) {
                isEqual = true;
            }
        }
        return isEqual;
    }

}
