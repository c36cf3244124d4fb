package com.bridato.syncdrive.android.model.util;

/**
 * Something that pauses for one or more reasons (bits) and runs again once no reason is left.
 */
public interface Pauseable {

    /** Adds the reason bits; true when this paused a running object. */
    boolean pauseFor(int reason);

    /** Clears the reason bits; true when no reason is left. */
    boolean resumeFor(int reason);
}
