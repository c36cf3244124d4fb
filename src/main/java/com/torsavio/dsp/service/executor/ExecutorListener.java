package com.torsavio.dsp.service.executor;

/**
 * Callbacks from the executor about one task it runs.
 */
public interface ExecutorListener {

	/**
	 * The task has been taken by a worker and is about to run.
	 */
	void taskStarted();

	/**
	 * The task ran to its end.
	 */
	void taskExecuted();

	/**
	 * The task ended with an exception.
	 *
	 * @param e the exception thrown by the task
	 */
	void taskFailed(Exception e);
}
