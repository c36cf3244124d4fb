package com.bridato.syncdrive.android.model.application;

/**
 * Interface definition for a callback to be invoked when a timer-job is fired.
 */
public interface TimerManagerListener {

    /**
     * Called when a timer-job has been fired.
     */
    void onTimerFired();
}
