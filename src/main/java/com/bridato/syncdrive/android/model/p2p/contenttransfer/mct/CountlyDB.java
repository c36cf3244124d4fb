/*
 * Keeps events in a plain list guarded by the instance lock. clearEvents empties the list while
 * holding that lock.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import java.util.ArrayList;
import java.util.List;

/**
 * Store of the analytics events not yet drained into a request.
 */
class CountlyDB {

    private final List<Event> events = new ArrayList<Event>();

    final synchronized void clearEvents() {
        events.clear();
    }
}
