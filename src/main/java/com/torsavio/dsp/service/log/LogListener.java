package com.torsavio.dsp.service.log;

/**
 * The objects implementing the {@code LogListener} interfaces track
 * the logged events.
 *
 */
public interface LogListener {
	/**
	 * Called whenever something has been logged.
	 *
	 * @param entry An entry in the system log
	 */
	void onLogEntry(LogEntry entry);
}
