package com.torsavio.android.alarm;

/**
 * Provides an interface which a class needs to implement in order to handle the
 * exit event.
 */
public interface AlarmListener {

    /**
     * Handle exit.
     */
    public void onExit();

}
