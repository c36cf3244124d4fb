/*
 * Bounded FIFO pool of reusable objects. release() appends an object, evicting the oldest entry
 * when the pool is full, and acquire() removes the oldest entry or returns null when the pool is
 * empty, leaving creation to the caller. All pool methods are synchronized on the instance. When a
 * log is set, hits are counted and the hit rate is logged every 500 hits.
 */
package com.bridato.syncdrive.android.model.util;

import java.util.ArrayList;

public class ObjectPoolFactory<T> {

    private int maxPoolSize = 20;

    private int requestCount = 0;
    private int hitCount = 0;

    private Log log;

    private ArrayList<T> pool = new ArrayList<T>(maxPoolSize);

    String name;

    public ObjectPoolFactory() {
        super();
    }

    public ObjectPoolFactory(String name) {
        this.name = name;
    }

    public final void setLog(Log log) {
        this.log = log;
    }

    public final synchronized void release(T o) {
        // Duplicates are not checked, so releasing the same object twice pools it twice.
        if (pool.size() >= maxPoolSize) {
            pool.remove(0);
        }
        pool.add(o);
    }

    public final synchronized T acquire() {
        requestCount++;
        T entry;
        if (pool.size() == 0) {
            entry = null;
        } else {
            entry = pool.remove(0);
            if (log != null) {
                hitCount++;
                // For example, at hitCount 500 and requestCount 800 the logged rate is 0.625.
                if (hitCount % 500 == 0) {
                    Object hitRate;
                    if (requestCount != 0) {
                        hitRate = (double) hitCount / requestCount;
                    } else {
                        hitRate = "N/A";
                    }
                    log.debug("ObjectPoolFactory", "%s: {aC: %d, rC: %d, r: %s}", name, requestCount, hitCount, hitRate);
                }
            }
        }
        return entry;
    }

    public final synchronized void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public final synchronized void clear() {
        if (log != null) {
            log.debug("ObjectPoolFactory", "clear, %s.poolSize: %d", name, pool.size());
        }
        pool.clear();
    }
}
