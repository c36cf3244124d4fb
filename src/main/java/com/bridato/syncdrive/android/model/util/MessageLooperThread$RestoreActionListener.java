/*
 * Two no-argument callbacks, one for each restore outcome, extending the common looper listener
 * base.
 */
package com.bridato.syncdrive.android.model.util;

/**
 * Listener for messages 3 (a restore was cancelled) and 4 (a restore completed).
 */
public interface MessageLooperThread$RestoreActionListener extends MessageLooperThread$MessageLooperListener {
    void onRestoreCancelled();

    void onRestoreCompleted();
}
