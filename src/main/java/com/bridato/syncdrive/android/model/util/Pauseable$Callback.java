/*
 * Receives the pause reason bits now in effect and whether the object is now running.
 */
package com.bridato.syncdrive.android.model.util;

/**
 * Told when the pause reasons of a Pauseable change.
 */
public interface Pauseable$Callback {
    void onPauseChanged(int pauseReasons, boolean running);
}
