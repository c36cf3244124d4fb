/*
 * A single no-argument notification, with no result or error passed.
 */
package com.minonia.p2p.callbacks;

/**
 * Told when a single item download has ended.
 */
public interface ISingleDownloadCallback {
	void onSuccess();
}
