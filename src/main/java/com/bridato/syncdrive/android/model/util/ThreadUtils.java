/*
 * Wraps Thread.sleep in an injectable singleton. The sleep throws InterruptedException when the
 * calling thread is interrupted, and callers must handle it.
 */
package com.bridato.syncdrive.android.model.util;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Thread operations behind an injectable object, so that waits can be replaced in tests.
 */
@Singleton
public class ThreadUtils {

    @Inject
    public ThreadUtils() {
    }

    public final void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }
}
