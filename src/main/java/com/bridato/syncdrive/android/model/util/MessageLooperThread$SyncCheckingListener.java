/*
 * Two no-argument callbacks marking the start and the end of the local media check, extending the
 * common looper listener base.
 */
package com.bridato.syncdrive.android.model.util;

/**
 * Listener for messages 1 and 2, sent when a backup starts and ends checking the local media.
 */
public interface MessageLooperThread$SyncCheckingListener extends MessageLooperThread$MessageLooperListener {
    void onSyncCheckingStarted();

    void onSyncCheckingFinished();
}
