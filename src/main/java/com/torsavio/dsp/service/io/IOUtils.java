package com.torsavio.dsp.service.io;

/**
 * The {@code IOUtils} class contains frequently used I/O operations.
 *
 */
public final class IOUtils {
	/**
	 * Prevents instantiation.
	 */
	private IOUtils() {}
} // End of IOUtils class.
