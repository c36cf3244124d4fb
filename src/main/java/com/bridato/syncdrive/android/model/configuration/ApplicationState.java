/*
 * Enumerates the application's run states, from starting to exiting or crashed.
 */
package com.bridato.syncdrive.android.model.configuration;

public enum ApplicationState {
    STARTING,
    RUNNING,
    EXITING,
    CRASHED
}
