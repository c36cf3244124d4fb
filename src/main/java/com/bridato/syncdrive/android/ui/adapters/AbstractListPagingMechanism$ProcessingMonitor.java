/*
 * All four methods synchronize on the monitor, so a loading thread and the UI thread see the same
 * flag and start time.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.os.SystemClock;

/**
 * Marks a load as under way, so the paging mechanism does not fire the same requests again
 * meanwhile. A load counts as running from begin() to stop(); it counts as processing only for the
 * monitor's interval after begin(), so a lost answer blocks new requests for no longer than that.
 */
public class AbstractListPagingMechanism$ProcessingMonitor {

    final AbstractListPagingMechanism<?> mechanism;
    private final long interval;
    private long startedAt;
    private boolean running;

    public AbstractListPagingMechanism$ProcessingMonitor(final AbstractListPagingMechanism<?> mechanism,
            final long interval) {
        this.mechanism = mechanism;
        this.interval = interval;
    }

    public final synchronized void begin() {
        this.running = true;
        this.startedAt = SystemClock.uptimeMillis();
    }

    public final synchronized void stop() {
        this.running = false;
    }

    public final synchronized boolean isRunning() {
        return this.running;
    }

    /**
     * Example: with an interval of 5000 and begin() at uptime 1000, this is true at 4000 and false
     * at 7000, although isRunning() stays true until stop(). Uptime is not moved by wall-clock
     * changes.
     */
    public final synchronized boolean isProcessing() {
        return this.running && SystemClock.uptimeMillis() - this.startedAt < this.interval;
    }
}
