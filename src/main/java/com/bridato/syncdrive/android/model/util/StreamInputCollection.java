/*
 * Keeps weak references to input streams so they can be closed together without the registry
 * keeping them alive. unregister drops one stream by identity and prunes cleared references it
 * passes, while closeAll closes and removes every live entry. Both loops lock the synchronized
 * list itself, which is the lock its add uses.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamInputCollection {
    final List<WeakReference<InputStream>> streams = Collections.synchronizedList(new ArrayList<>());

    @Inject
    public StreamInputCollection() {}

    public final void register(InputStream in) {
        streams.add(new WeakReference<>(in));
    }

    public final void unregister(InputStream stream) {
        synchronized(streams) {
            for (int i=0; i < streams.size(); i++) {
                try {
                    WeakReference<InputStream> w = streams.get(i);
                    if(w != null) {
                        InputStream s = w.get();
                        // Matching is by identity; the loop stops at the first match, so cleared
                        // entries after it stay until a later pass.
                        if(s != null && stream != null && s == stream) {
                            streams.remove(w);
                            break;
                        } else if(s == null) {
                            streams.remove(w);
                            // After a removal the next entry shifts into index i, so i is
                            // decremented to examine it.
                            i--;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final void closeAll() {
        synchronized(streams) {
            for (int i=0; i < streams.size(); i++) {
                try {
                    WeakReference<InputStream> w = streams.get(i);
                    if(w != null) {
                        InputStream s = w.get();
                        if(s != null) {
                            try {
                                // CustomFileInputStream and ObjectInputStream are closed with
                                // closeQuietly, and other streams with close().
                                if(s instanceof CustomFileInputStream) {
                                    ((CustomFileInputStream)s).closeQuietly();
                                } else if(s instanceof ObjectInputStream) {
                                    ((ObjectInputStream)s).closeQuietly();
                                } else {
                                    s.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Cleared and closed entries alike are removed; a failure on one entry is
                        // printed and the loop continues.
                        streams.remove(w);
                        i--;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
