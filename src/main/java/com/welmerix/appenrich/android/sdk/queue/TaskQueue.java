/*
 * Wraps any ObjectQueue of tasks, kept in memory or in a file, and forwards every call to it
 * unchanged. Only setListener adds work: it wraps the listener so the callbacks name this
 * TaskQueue rather than the wrapped queue, which lets a listener compare against or act on the
 * queue it registered with.
 */
package com.welmerix.appenrich.android.sdk.queue;

/**
 * A queue of {@link Task}s that hands every call to the queue it wraps, which decides where the
 * tasks are kept.
 *
 * @param <T> the type of the tasks
 */
public class TaskQueue<T extends Task> implements ObjectQueue<T> {

    private final ObjectQueue<T> delegate;

    public TaskQueue(ObjectQueue<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public void add(T entry) {
        delegate.add(entry);
    }

    @Override
    public T peek() {
        return delegate.peek();
    }

    @Override
    public void remove() {
        delegate.remove();
    }

    /**
     * The listener sees this queue, not the one it wraps.
     */
    @Override
    public void setListener(final Listener<T> listener) {
        if (listener == null) {
            // Null is passed through so the wrapped queue drops its listener.
            delegate.setListener(null);
            return;
        }
        final TaskQueue<T> queue = this;
        delegate.setListener(new Listener<T>() {
            @Override
            public void onAdd(ObjectQueue<T> ignored, T entry) {
                listener.onAdd(queue, entry);
            }

            @Override
            public void onRemove(ObjectQueue<T> ignored) {
                listener.onRemove(queue);
            }
        });
    }
}
