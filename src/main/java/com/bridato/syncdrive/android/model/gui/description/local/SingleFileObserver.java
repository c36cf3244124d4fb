/*
 * A FileObserver that forwards every event it receives to the owner's onMediaDeleted. It reads the
 * listener at event time, so a listener set later is used.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import android.os.FileObserver;

/**
 * Watches one file or folder for its owner and passes each event on to the owner's listener with
 * the full path: the watched path itself for events on it, the path of the child otherwise. Two
 * observers of the same path are equal.
 */
class SingleFileObserver extends FileObserver {

    private final MediaFileObserver owner;
    private final String path;

    SingleFileObserver(MediaFileObserver owner, String path, int mask) {
        super(path, mask);
        this.owner = owner;
        this.path = path;
    }

    @Override
    public void onEvent(int event, String relativePath) {
        // Read for each event; an event that arrives while no listener is set is dropped.
        MediaFileObserver.OnMediaChangedListener listener = owner.listener;
        if (listener != null) {
            // For a watched path /sdcard/DCIM and a child a.jpg, the listener receives
            // /sdcard/DCIM/a.jpg.
            listener.onMediaDeleted(event, relativePath == null ? path : path + "/" + relativePath);
        }
    }

    @Override
    public boolean equals(Object o) {
        // The mask and the owner are ignored, so a hash-based set holds one observer per path.
        return o instanceof SingleFileObserver && path.equals(((SingleFileObserver) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
