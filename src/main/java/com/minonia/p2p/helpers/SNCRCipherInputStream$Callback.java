/*
 * One no-argument notification method, with no byte count passed along.
 */
package com.minonia.p2p.helpers;

/**
 * Told each time the stream has read another interval of bytes.
 */
public interface SNCRCipherInputStream$Callback {
	void onChunkRead();
}
