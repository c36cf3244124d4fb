/*
 * The one-minute timer starts in the constructor, so the limit counts from construction, not from
 * registration. The first content change and the timer then race; an AtomicBoolean picks the
 * winner, so only one callback runs even when both happen at the same moment.
 */
package com.bridato.syncdrive.android.model.nab;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Observer for one statistics refresh: the first change notification calls changed(); when none
 * arrives within the time limit, timedOut() is called instead. Only one of the two is called, and
 * the one who registered the observer unregisters it.
 */
public abstract class Refresh extends ContentObserver {

    static final long TIMEOUT_MS = 60000L;

    private final AtomicBoolean mDone = new AtomicBoolean(false);

    /**
     * Bound to the main Looper, so timedOut always runs on the main thread, whatever thread
     * created the observer.
     */
    private final Handler mTimeoutHandler = new Handler(Looper.getMainLooper());

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            if (mDone.compareAndSet(false, true)) {
                timedOut();
            }
        }
    };

    public Refresh() {
        // A null Handler makes onChange run on whichever thread delivers the notification, which
        // is why the done flag has to be atomic.
        super(null);
        mTimeoutHandler.postDelayed(mTimeout, TIMEOUT_MS);
    }

    @Override
    public void onChange(boolean selfChange) {
        if (mDone.compareAndSet(false, true)) {
            // Removing the pending timeout only frees it early; the compareAndSet in mTimeout
            // already keeps timedOut from running once a change has won.
            mTimeoutHandler.removeCallbacks(mTimeout);
            changed();
        }
    }

    public abstract void changed();

    public abstract void timedOut();
}
