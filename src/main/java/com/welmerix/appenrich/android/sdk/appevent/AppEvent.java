/*
 * Immutable value object for one app event: a name, a timestamp and an integer weight. It is
 * Serializable so it can travel inside queued sync tasks, and equality compares all three fields.
 */
package com.welmerix.appenrich.android.sdk.appevent;

import com.welmerix.appenrich.android.sdk.utils.DateUtils;

import java.io.Serializable;

public class AppEvent implements Serializable
{
    private static final long serialVersionUID = -3944060101747965831L;

    private final String name;
    private final long time;
    private final int weight; // weight of this event

    public AppEvent(String name, long time, int weight) {
        this.name = name;
        this.time = time;
        this.weight = weight;
    }

    public String getName() {
        return this.name;
    }

    public long getTime() { return this.time; }

    public int getWeight() {
        return this.weight;
    }

    /**
     * Builds name:weight:time with the time rendered as an ISO 8601 string, e.g. an event named
     * share with weight 5 gives share:5: followed by that timestamp.
     */
    public String getDebugString() {
        return String.format("%s:%d:%s", this.name, this.weight, DateUtils.dateToIso8601String(this.time));
    }

    public String toString() {
        return getDebugString();
    }

    public boolean equals(Object o) {
        boolean result = false;
        if(o instanceof AppEvent) {
            AppEvent e = (AppEvent)o;
            if( getName().equals(e.getName()) &&
                getWeight() == e.getWeight() &&
                getTime() == e.getTime() )
            {
                result = true;
            }
        }
        return result;
    }

}
