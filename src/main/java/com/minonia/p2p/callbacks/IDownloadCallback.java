/*
 * Download callback that reports completion only; it has no unauthorized or error outcome.
 */
package com.minonia.p2p.callbacks;

public interface IDownloadCallback {
	void onDownloadComplete();
}
