/*
 * Keeps entries in a LinkedList guarded by the queue's own monitor, with the same listener
 * contract as the file queue: setListener replays the entries already present, and onAdd and
 * onRemove run after the change, outside the lock.
 */
package com.welmerix.appenrich.android.sdk.queue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * A queue held in memory only; its entries are lost with the process.
 *
 * @param <T> the type of the entries
 */
public class InMemoryObjectQueue<T> implements ObjectQueue<T> {

    private final Queue<T> entries = new LinkedList<T>();
    private Listener<T> listener;

    @Override
    public synchronized int size() {
        return entries.size();
    }

    @Override
    public void add(T entry) {
        synchronized (this) {
            entries.add(entry);
        }
        if (listener != null) {
            listener.onAdd(this, entry);
        }
    }

    @Override
    public synchronized T peek() {
        return entries.peek();
    }

    @Override
    public void remove() {
        synchronized (this) {
            // poll returns null on an empty queue instead of throwing, and onRemove is still
            // called in that case.
            entries.poll();
        }
        if (listener != null) {
            listener.onRemove(this);
        }
    }

    @Override
    public void setListener(Listener<T> listener) {
        if (listener != null) {
            List<T> existing;
            synchronized (this) {
                // The snapshot lets the replay run without the lock while other threads add or
                // remove.
                existing = new ArrayList<T>(entries);
            }
            for (T entry : existing) {
                listener.onAdd(this, entry);
            }
        }
        this.listener = listener;
    }
}
