package com.torsavio.syncml.sdk.am;

/**
 * Callback that determines if the current operation
 * must be interrupted.
 */
public interface InterruptRequestor {
	/**
	 * Polled after every 250 ms wait cycle of NetworkConnection; true makes transfer throw
	 * OperationCancelledException.
	 */
	boolean isInterrupted();
}
