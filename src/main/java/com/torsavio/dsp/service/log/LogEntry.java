package com.torsavio.dsp.service.log;

/**
 * The objects implementing the {@code LogEntry} interfaces represent
 * an item in a log. Each log entry can contain information about a
 * message, the level of the message, and any associated {@code 
 * Throwable} object.
 *
 */
public interface LogEntry {
	/**
	 * Return the {@link Throwable} object associated with the log
	 * entry.
	 *
	 * @return The {@link Throwable} object
	 */
	Throwable getThrowable();

	/**
	 * Return the message level for the log entry. 
	 *
	 * @return The message level for the log entry.
	 */
	int getLevel();

	/**
	 * Return the logged message.
	 *
	 * @return The logged message.
	 */
	String getMessage();
}
