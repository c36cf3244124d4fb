/*
 * Callback run on the looper thread when a code-240 message names this listener.
 */
package com.bridato.syncdrive.android.model.util;

public interface MessageLooperThread$RefreshListener extends MessageLooperThread$MessageLooperListener {
    void refresh();
}
