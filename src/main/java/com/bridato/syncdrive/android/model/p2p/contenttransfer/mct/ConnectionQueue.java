/*
 * Collects analytics requests as query strings in a queue that many threads can add to. Each
 * request is stamped with the current time in whole seconds.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Analytics requests waiting to be sent, each as the query string of one request.
 */
class ConnectionQueue {

    private final ConcurrentLinkedQueue<String> requests = new ConcurrentLinkedQueue<String>();

    final void recordDuration(int duration) {
        // For example, a duration of 42 at 5999 ms gives session_duration=42&timestamp=5.
        requests.add("session_duration=" + duration + "&timestamp=" + currentTimestamp());
    }

    /**
     * The events come URL-encoded from EventQueue.drainToEncodedJson.
     */
    final void recordEvents(String events) {
        requests.add("events=" + events + "&timestamp=" + currentTimestamp());
    }

    private static long currentTimestamp() {
        // Integer division truncates the result, so 5999 ms becomes 5 seconds, not 6.
        return System.currentTimeMillis() / 1000L;
    }
}
