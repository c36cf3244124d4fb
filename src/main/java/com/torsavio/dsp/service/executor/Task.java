package com.torsavio.dsp.service.executor;

/**
 * A {@code Task} represents a computation of some kind.
 */
public interface Task {
	/**
	 * The executor facility calls {@code run} to execute the task.
	 */
    public void run();
}
