package com.welmerix.appenrich.android.sdk.queue;

import java.io.Serializable;

/**
 * A unit of work that can be kept in a queue, in a file as well, and run later.
 *
 * @param <T> the type of the callback the task reports to
 */
public interface Task<T> extends Serializable {

    /**
     * Runs the task; the task reports its outcome to the callback.
     */
    void execute(T callback);
}
