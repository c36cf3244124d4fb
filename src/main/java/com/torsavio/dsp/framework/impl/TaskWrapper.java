/*
 * Holds one queued task together with its listener and a key. The executor uses the key to keep
 * tasks that share it from running at once.
 */
package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.service.executor.ExecutorListener;

class TaskWrapper {

	private Object			task;
	private ExecutorListener	listener;
	/**
	 * dispatchTask skips a queued task while a busy worker holds a task with an equal non-null
	 * key.
	 */
	private String			key;
	private int				priority;

	public final Object getTask() {
		return task;
	}

	public final void setTask(Object task) {
		this.task = task;
	}

	public final ExecutorListener getListener() {
		return listener;
	}

	public final void setListener(ExecutorListener listener) {
		this.listener = listener;
	}

	public final int getPriority() {
		return priority;
	}

	public final String getKey() {
		return key;
	}

	public final void setKey(String key) {
		this.key = key;
	}

}
