/*
 * Callback interface for per-database sync progress, events and errors. Every method except
 * setTotal declares OperationCancelledException, so the listener can end the caller's work by
 * throwing it from any of those callbacks.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.OperationCancelledException;

public interface ProgressListener 
{
	void checkCancelled()
			throws OperationCancelledException;

	void setPercent(int percent)
			throws OperationCancelledException;

	void setTotal(int total);
	
		void onError(String databaseName, String message, int state)
				throws OperationCancelledException;
		
		void onSyncEvent(String databaseName, String message, int state) throws OperationCancelledException;
		
	void onItemProgress(String databaseName, int inserts, int updates, int deletes, int clientAddFailed, int clientAlterFailed)
			throws OperationCancelledException;
}
