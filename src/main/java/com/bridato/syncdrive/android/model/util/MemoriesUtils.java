/*
 * Records the used heap (total minus free), runs pending finalizers and requests a garbage
 * collection. It then logs the used heap before and after, as a debug measure of what the request
 * freed.
 */
package com.bridato.syncdrive.android.model.util;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Gives memory back when a large screen goes away.
 */
@Singleton
public class MemoriesUtils {

    private final Log log;

    @Inject
    public MemoriesUtils(Log log) {
        this.log = log;
    }

    /** Runs pending finalizers and a collection, so bitmaps of the closed screen are freed. */
    public final void clear() {
        Runtime runtime = Runtime.getRuntime();
        long before = runtime.totalMemory() - runtime.freeMemory();
        System.runFinalization();
        runtime.gc();
        log.debug("MemoriesUtils", "clear: used %d -> %d bytes", before, runtime.totalMemory() - runtime.freeMemory());
    }
}
