package com.welmerix.appenrich.android.sdk.queue;

/**
 * A first-in, first-out queue of objects.
 *
 * @param <T> the type of the entries
 */
public interface ObjectQueue<T> {

    /**
     * Returns the number of entries in the queue.
     */
    int size();

    /**
     * Adds an entry to the end of the queue.
     */
    void add(T entry);

    /**
     * Returns the head of the queue, or null if the queue is empty. Does not modify the queue.
     */
    T peek();

    /**
     * Removes the head of the queue; does nothing on an empty queue.
     */
    void remove();

    /**
     * Sets a listener on this queue. Invokes {@link Listener#onAdd} once for each entry that is
     * already in the queue. Null clears the listener.
     */
    void setListener(Listener<T> listener);

    /**
     * Listens for changes to the queue.
     *
     * @param <T> the type of the entries
     */
    interface Listener<T> {

        /**
         * Called after an entry is added.
         */
        void onAdd(ObjectQueue<T> queue, T entry);

        /**
         * Called after an entry is removed.
         */
        void onRemove(ObjectQueue<T> queue);
    }
}
