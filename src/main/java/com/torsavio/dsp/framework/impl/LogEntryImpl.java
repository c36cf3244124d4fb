package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.service.log.LogEntry;

/**
 * Immutable log record. The timestamp is taken when the entry is created.
 */
public class LogEntryImpl implements LogEntry {
	private long timestamp = System.currentTimeMillis();
	private int level;
	private String message; 
	private Throwable throwable;

	/**
	 * Constructs a new wrapper to pass to listeners.
	 * @param level the numeric level
	 * @param message text message
	 * @param throwable the optional exception
	 */
	public LogEntryImpl(int level, String message, Throwable throwable) {
		this.level = level;
		this.message = message;
		this.throwable = throwable;
	}
	
	@Override
	public final Throwable getThrowable() {
		return throwable;
	}
	
	@Override
	public final int getLevel() {
		return level;
	}
	
	@Override
	public final String getMessage() {
		return message;
	}
}
