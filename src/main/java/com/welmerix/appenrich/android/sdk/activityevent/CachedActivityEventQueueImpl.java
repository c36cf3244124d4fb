/*
 * Wraps a SharedPreferences-backed queue. It keeps the list from the last getAll until the next
 * add, remove or clear drops it.
 */
package com.welmerix.appenrich.android.sdk.activityevent;

import android.content.Context;

import java.util.List;

/**
 * Caches the read data until any change is performed on collection. This reduces disk io.
 */
public class CachedActivityEventQueueImpl implements ActivityEventQueue {

    private List<ActivityEvent> cache = null;
    private ActivityEventQueue delegate;

    public CachedActivityEventQueueImpl(Context context) {
        this.delegate = new SharedPreferencesBasedActivityEventQueueImpl(context);
    }

    @Override
    public int add(ActivityEvent... events) {
        int added = delegate.add(events);
        // The cache is cleared after the write so that the next getAll reads the stored events
        // again.
        cache = null;
        return added;
    }

    @Override
    public int remove(ActivityEvent... events) {
        int removed = delegate.remove(events);
        cache = null;
        return removed;
    }

    @Override
    public void clear() {
        delegate.clear();
        cache = null;
    }

    @Override
    public List<ActivityEvent> getAll() {
        List<ActivityEvent> result;
        if (cache != null) {
            // The same list instance goes to every caller until it is cleared, so a change one
            // caller makes to it shows up in later reads.
            result = cache;
        } else {
            cache = delegate.getAll();
            result = cache;
        }
        return result;
    }

    @Override
    public String dump() {
        // dump reads through the delegate and neither uses nor fills the cache.
        return delegate.dump();
    }
}
