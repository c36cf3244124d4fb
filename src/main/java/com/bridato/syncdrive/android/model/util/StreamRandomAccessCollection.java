/*
 * Keeps weak references to RandomAccessFile instances, registered and later dropped by identity.
 * The synchronized list's own lock guards the unregister loop, since the list iterator is not
 * synchronized by itself.
 */
package com.bridato.syncdrive.android.model.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamRandomAccessCollection {
    List<WeakReference<RandomAccessFile>> files = null;

    @Inject
    public StreamRandomAccessCollection() {
        files = Collections.synchronizedList(new ArrayList<WeakReference<RandomAccessFile>>());
    }

    public final void register(RandomAccessFile file) {
        files.add( new WeakReference<RandomAccessFile>(file));
    }

    public final void unregister(RandomAccessFile file) {
        // removal goes through the iterator so that dropping a cleared reference does not break the iteration
        synchronized (files) {
        Iterator<WeakReference<RandomAccessFile>> iterator = files.iterator();
        while (iterator.hasNext()) {
            WeakReference<RandomAccessFile> w = iterator.next();
            if (w == null) {
                continue;
            }
            RandomAccessFile s = w.get();
            // Removal stops at the first identical file; cleared references passed before it are
            // pruned too.
            if(s != null && file != null && s == file) {
                iterator.remove();
                break;
            } else if(s == null) {
                iterator.remove();
            }
        }
        }
    }
}
