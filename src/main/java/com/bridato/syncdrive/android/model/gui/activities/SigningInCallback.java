/*
 * Contract with a capability check plus pause and resume requests keyed by an int reason, each
 * answered with a boolean.
 */
package com.bridato.syncdrive.android.model.gui.activities;

/**
 * A transport that sign-in pauses while authentication fails and resumes once it succeeds (pause
 * reason 4), when the transport checks networks at all.
 */
public interface SigningInCallback {

    boolean shouldCheckNetworks();

    boolean pauseFor(int reason);

    boolean resumeFor(int reason);
}
