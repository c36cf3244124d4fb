/*
 * Background thread that owns an Android Looper and the listener registries that its
 * MessageLooperThread$MessageLooperHandler dispatches to. Callers start the thread, wait until
 * getHandler() returns non-null, and then post message codes to it; quit() posts the stop code.
 * Both registries hold weak references, so registering a listener does not keep it alive.
 */
package com.bridato.syncdrive.android.model.util;

import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;

@Singleton
public class MessageLooperThread extends Thread {

    final Log log;

    /**
     * Guarded by its own monitor, both here and in the handler.
     */
    final List<WeakReference<MessageLooperThread$MessageLooperListener>> listeners = new ArrayList<>();

    final Map<String, WeakReference<MessageLooperThread$MessageLooperListener>> namedListeners = new HashMap<String, WeakReference<MessageLooperThread$MessageLooperListener>>();

    /**
     * Written by run() on the new thread; it stays null until the thread has prepared its looper.
     */
    private MessageLooperThread$MessageLooperHandler handler;

    public MessageLooperThread(Log log) {
        this.log = log;
    }

    public final void addListener(MessageLooperThread$MessageLooperListener listener) {
        synchronized (listeners) {
            for (WeakReference<MessageLooperThread$MessageLooperListener> listenerRef : listeners) {
                // Duplicates are detected by identity, so adding the same instance twice keeps one
                // entry.
                if (listener == listenerRef.get()) {
                    return;
                }
            }
            listeners.add(new WeakReference<MessageLooperThread$MessageLooperListener>(listener));
        }
    }

    public final void addNamedListener(String name, MessageLooperThread$MessageLooperListener listener) {
        synchronized (namedListeners) {
            // A second registration under the same name replaces the first.
            namedListeners.put(name, new WeakReference<MessageLooperThread$MessageLooperListener>(listener));
        }
    }

    public final void removeNamedListener(String name) {
        synchronized (namedListeners) {
            namedListeners.remove(name);
        }
    }

    public final void removeListener(MessageLooperThread$MessageLooperListener listener) {
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                if (listener == listeners.get(i).get()) {
                    listeners.remove(i);
                }
            }
        }
    }

    public final void quit() {
        if (handler != null) {
            // the handler quits its looper on this message
            this.handler.sendEmptyMessage(65535);
        }
        // Clears only the broadcast list; named listeners stay registered.
        this.listeners.clear();
    }

    @Override
    public void run() {
        try {
            Looper.prepare();
            // The handler is created after Looper.prepare() so that it binds to this thread's
            // looper; Looper.loop() then blocks until code 65535 makes it quit.
            handler = new MessageLooperThread$MessageLooperHandler(this);
            Looper.loop();
        } catch (Exception exc) {
            log.debug("MessageLooperThread", "Exc: %s", exc);
        }
    }

    public final MessageLooperThread$MessageLooperHandler getHandler() {
        return handler;
    }
}
