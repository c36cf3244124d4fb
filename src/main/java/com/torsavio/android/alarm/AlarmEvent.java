/*
 * Holds one alarm entry as a start time, a repeat period in milliseconds and a descriptive text,
 * and compares entries by time and period only.
 */
package com.torsavio.android.alarm;

import java.util.Date;

public class AlarmEvent {

    private Date date;

    private long period;

    private String text;

    public AlarmEvent(Date date, long period, String text) {
        // Copies the milliseconds into a new Date, so later changes to the caller's Date do not
        // move this event.
        this.date = new Date(date.getTime());
        this.period = period;
        this.text = text;
    }

    public AlarmEvent(long date, long period, String text) {
        this.date = new Date(date);
        this.period = period;
        this.text = text;
    }

    public final Date getDate() {
        return date;
    }

    public final long getPeriod() {
        return period;
    }

    public final String getText() {
        return text;
    }

    @Override
    public int hashCode() {
        // Combines the date hash with both 32-bit halves of period, leaving text out so the hash
        // stays consistent with equals.
        int prime = 31;
        int result = 1;
        result = prime * result + ((date == null) ? 0 : date.hashCode());
        result = prime * result + (int) (period ^ (period >>> 32));
        return result;
    }

    /**
     * Text is not compared, so an event with the same date and period as a stored one counts as a
     * duplicate whatever its text; the manager's contains checks depend on this.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AlarmEvent other = (AlarmEvent) obj;
        if (date == null) {
            if (other.date != null)
                return false;
        } else if (!date.equals(other.date))
            return false;
        if (period != other.period)
            return false;
        return true;
    }

}
