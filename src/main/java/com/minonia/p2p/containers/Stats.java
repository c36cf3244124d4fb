/*
 * A mutable, serializable pair of counts with public fields.
 */
package com.minonia.p2p.containers;

import java.io.Serializable;

/**
 * A file count and a byte count.
 */
public class Stats implements Serializable {
	public int files;
	public long bytes;
}
