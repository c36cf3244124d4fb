/*
 * Keeps weak references to output streams so they can be closed together or dropped by identity.
 * Both loops lock the synchronized list, which is the lock register's add also takes.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamOutputCollection {
	List<WeakReference<OutputStream>> streams = null;

	@Inject
	public StreamOutputCollection() {
		streams = Collections.synchronizedList(new ArrayList<>());
	}

	public final void register(OutputStream out) {
		streams.add(new WeakReference<>(out));
	}

	public final void unregister(OutputStream stream) {
		synchronized (streams) {
			for (int i = 0; i < streams.size(); i++) {
				WeakReference<OutputStream> w = streams.get(i);
				if (w != null) {
					OutputStream s = w.get();
					// Identity match; the first match ends the loop, and cleared references met
					// before it are pruned.
					if (s != null && stream != null && s == stream) {
						streams.remove(w);
						break;
					} else if (s == null) {
						streams.remove(w);
						i--;
					}
				}
			}
		}

	}

	public final void closeAll() {
		synchronized (streams) {
			for (int i = 0; i < streams.size(); i++) {
				WeakReference<OutputStream> w = streams.get(i);
				if (w != null) {
					OutputStream s = w.get();
					if (s != null) {
						try {
							// FileOutputStream and ObjectOutputStream are closed with
							// closeQuietly, and other streams with close().
							if (s instanceof FileOutputStream) {
								((FileOutputStream) s).closeQuietly();
							} else if (s instanceof ObjectOutputStream) {
								((ObjectOutputStream) s).closeQuietly();
							} else {
								s.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					streams.remove(w);
					// The removal shifts the next entry into index i, so i is decremented to keep
					// it.
					i--;
				}
			}
		}
	}
}
