/*
 * Runs on the looper thread of MessageLooperThread and turns integer message codes into listener
 * callbacks. Codes 1 to 4 walk the thread's shared listener list under the same lock that
 * addListener and removeListener take, and call only the listeners whose type supports that event.
 * Code 240 looks up one listener by the name carried in msg.obj, and code 65535 stops the looper
 * so that run() can return. Listeners are held through weak references, so each lookup first
 * checks that the referent still exists.
 */
package com.bridato.syncdrive.android.model.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class MessageLooperThread$MessageLooperHandler extends Handler {

    /**
     * The owning thread, read for its listener collections and its log; the handler keeps no
     * listener state of its own.
     */
    private final MessageLooperThread thread;

    public MessageLooperThread$MessageLooperHandler(MessageLooperThread thread) {
        this.thread = thread;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // sync checking and restore events, dispatched to all registered listeners
            case 1:
            case 2:
            case 3:
            case 4:
                // Callbacks run while the list's lock is held, so registration from other threads
                // waits until the dispatch ends.
                synchronized (thread.listeners) {
                    for (WeakReference<MessageLooperThread$MessageLooperListener> listenerRef : thread.listeners) {
                        MessageLooperThread$MessageLooperListener listener = listenerRef.get();
                        if (listener != null) {
                            // A listener that does not implement the matching interface is
                            // skipped; for code 3, for example, only RestoreActionListener
                            // instances are called.
                            switch (msg.what) {
                                case 1:
                                    if (listener instanceof MessageLooperThread$SyncCheckingListener) {
                                        ((MessageLooperThread$SyncCheckingListener) listener).onSyncCheckingStarted();
                                    }
                                    break;
                                case 2:
                                    if (listener instanceof MessageLooperThread$SyncCheckingListener) {
                                        ((MessageLooperThread$SyncCheckingListener) listener).onSyncCheckingFinished();
                                    }
                                    break;
                                case 3:
                                    if (listener instanceof MessageLooperThread$RestoreActionListener) {
                                        ((MessageLooperThread$RestoreActionListener) listener).onRestoreCancelled();
                                    }
                                    break;
                                case 4:
                                    if (listener instanceof MessageLooperThread$RestoreActionListener) {
                                        ((MessageLooperThread$RestoreActionListener) listener).onRestoreCompleted();
                                    }
                                    break;
                            }
                        } else {
                            // A collected listener is only logged, and its cleared reference stays
                            // in the list.
                            thread.log.debug("MessageLooperThread", "listener is null");
                        }
                    }
                }
                break;
            case 65535:
                // After the looper quits, messages still queued are not handled, and Looper.loop()
                // in run() returns.
                getLooper().quit();
                break;
            // refresh event for the listener registered under the name in msg.obj
            case 240:
                synchronized (thread.namedListeners) {
                    // msg.obj must be the String name used with addNamedListener; an unknown name
                    // or a collected referent is ignored.
                    WeakReference<MessageLooperThread$MessageLooperListener> r = thread.namedListeners.get((String) msg.obj);
                    if (r != null && r.get() != null) {
                        switch (msg.what) {
                            case 240:
                                ((MessageLooperThread$RefreshListener) r.get()).refresh();
                                break;
                        }
                    }
                }
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
