/*
 * Pools up to seven wrappers around a ReusableByteArrayOutputStream so that image buffers are
 * reused across decodes. obtain takes a wrapper from the pool or creates one. recycle shrinks an
 * oversized buffer, empties it and hands the wrapper back, after which the caller must stop using
 * the array returned by getBuffer.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import com.bridato.syncdrive.android.model.util.ObjectPoolFactory;

public class PoolableOutputStream implements Poolable {

    private static ObjectPoolFactory<PoolableOutputStream> pool = new ObjectPoolFactory<PoolableOutputStream>(
            "POS");

    static {
        pool.setMaxPoolSize(7);
    }

    private ReusableByteArrayOutputStream buffer;

    private PoolableOutputStream() {
        buffer = new ReusableByteArrayOutputStream();
    }

    public static PoolableOutputStream obtain() {

        PoolableOutputStream pos = null;
        // Locks the pool so concurrent callers never receive the same instance.
        synchronized (pool) {
            pos = pool.acquire();
            if (pos == null)
                pos = new PoolableOutputStream();

        }
        return pos;
    }

    public static void releasePool() {

        pool.clear();
    }

    public final ReusableByteArrayOutputStream getBuffer() {
        return buffer;
    }

    @Override
    public final void recycle() {
        buffer.shrinkAndReset();
        pool.release(this);
    }

}
