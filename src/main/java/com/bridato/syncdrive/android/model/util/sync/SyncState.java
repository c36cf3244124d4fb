/*
 * Keeps app-wide sync control state in one injected singleton: whether sync is paused, cancelled
 * or active, and the FutureTask running message work. Setting the cancel flag also copies it to
 * HashtableWrapper, and a true value cancels the registered message task with interruption.
 */
package com.bridato.syncdrive.android.model.util.sync;

import com.bridato.syncdrive.android.model.util.HashtableWrapper;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SyncState {

    private final HashtableWrapper hashtableWrapper;
    private final Log log;
    private boolean paused;
    private boolean cancelled;
    /**
     * Set by setMessageFuture and dropped once setCancelled(true) has cancelled it.
     */
    private FutureTask<Boolean> messageFuture;
    private boolean active;

    @Inject
    public SyncState(HashtableWrapper hashtableWrapper, Log log) {
        this.hashtableWrapper = hashtableWrapper;
        this.log = log;
    }

    public final synchronized boolean isCancelled() {
        return cancelled;
    }

    public final synchronized boolean isPaused() {
        return paused;
    }

    public final synchronized void setPaused(boolean p) {
        paused = p;
    }

    /**
     * Synchronized, like isCancelled. Cancelling also interrupts and forgets any pending
     * message task, so it runs at most once per future.
     */
    public final synchronized void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
        hashtableWrapper.setCancelledByUser(cancelled);
        // Passing false only clears the two flags and leaves a registered task in place.
        if (cancelled && messageFuture != null) {
            final boolean cancelResult = messageFuture.cancel(true);
            log.debug("SyncState", "messageOperation canceled = %b", cancelResult);
            messageFuture = null;
        }
    }

    /**
     * Replaces any earlier task without cancelling it.
     */
    public final synchronized void setMessageFuture(FutureTask<Boolean> messageFuture) {
        this.messageFuture = messageFuture;
    }

    public final synchronized void setActive(boolean active) {
    	this.active = active;
    }

	public final boolean isActive() {
		return active;
	}
}
