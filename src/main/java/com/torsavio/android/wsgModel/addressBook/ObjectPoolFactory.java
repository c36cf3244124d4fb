/*
 * Keeps a synchronized, capped list of released objects of type T so callers can take one back
 * instead of building a new one; acquire returns null when the list is empty, leaving creation to
 * the caller.
 */
package com.torsavio.android.wsgModel.addressBook;

import com.torsavio.android.dsp.log.Log;

import java.util.ArrayList;

@SuppressWarnings({"ALL"})
public class ObjectPoolFactory<T> {
    private int maxSize;
    private ArrayList<T> pool;
    private int requestCount;
    private int reuseCount;
    String poolName;

    public ObjectPoolFactory(String poolName) {
        this.poolName = poolName;
        maxSize = 20;
        requestCount = 0;
        reuseCount = 0;
        pool = new ArrayList<T>(maxSize);
    }
    public final synchronized void release (T object){
        // When full, the oldest entry at index 0 is dropped, so with the default limit of 20 the
        // 21st release evicts the first.
        if ( pool.size() >= maxSize ){
            pool.remove(0);
        }
        pool.add(object);
    }

    public final synchronized T acquire(Log Log){
        T returnObj;
        requestCount++;
        if ( pool.size() == 0 ){
            returnObj = null;
        } else {
            returnObj = pool.remove(0);
            if ( Log != null ){
                reuseCount++;
                // Counts reuses only when a Log is passed, and logs every 500th, so 500 hits out
                // of 800 requests gives a rate of 0.625.
                if ( reuseCount % 500 == 0 ) {
                    Log.debug("ObjectPoolFactory","%s: {aC: %d, rC: %d, r: %s}",poolName,requestCount,reuseCount,requestCount==0?"N/A":reuseCount/(double)requestCount);
                }
            }
        }
        return returnObj;
    }

    public final synchronized void setMaxSize(int maxSize) {
        // Sets the limit to the value passed in.
        this.maxSize = maxSize;
    }

    public final synchronized void clear(Log Log){
        if ( Log != null )
            Log.debug("ObjectPoolFactory","clear, %s.poolSize: %d",poolName,pool.size());

        pool.clear();
    }
}
