package com.torsavio.dsp.service.log;

/**
 * A {@code LogService} interfaces provides each DSP with a mechanism
 * to log any desired message at run-time.
 *
 */
public interface LogService {
	/**
	 * Log a message with an optional {@link Throwable} exception at the given
	 * log level.
	 *
	 * @param level The message severity
	 * @param message The descriptive message
	 * @param throwable An Exception, or null if there was not an exception
	 */
	void log(int level, String message, Throwable throwable);
	
	/**
	 * Log a message at the given log level.
	 *
	 * @param level The message level
	 * @param message The descriptive message
	 */
	void log(int level, String message);
}
