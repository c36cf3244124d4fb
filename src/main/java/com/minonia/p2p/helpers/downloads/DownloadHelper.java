/*
 * Package-visible per-download state; each instance allocates its own 64 KiB copy buffer.
 */
package com.minonia.p2p.helpers.downloads;

import com.minonia.p2p.containers.Item;

import java.io.OutputStream;

/**
 * What a download of one item works with: the item, where its bytes go, a copy buffer and the
 * error that ended it, if any.
 */
public abstract class DownloadHelper {
	Item item;
	OutputStream output;
	byte[] buffer = new byte[65536];
	Exception error;
}
