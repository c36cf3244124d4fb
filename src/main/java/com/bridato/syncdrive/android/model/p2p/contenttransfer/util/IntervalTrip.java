/*
 * Rate limiter that returns true at most once per interval. Because lastTripTime starts at zero,
 * the first call returns true, and each true result restarts the clock.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.util;

public class IntervalTrip {
    private long intervalMillis;
    long lastTripTime = 0;

    public IntervalTrip(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public final boolean isIntervalElapsed() {
        boolean result = false;

        long now = System.currentTimeMillis();
        if (now - lastTripTime >= intervalMillis) {
            lastTripTime = now;
            result = true;
        }

        return result;
    }
}
