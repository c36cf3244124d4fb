/*
 * Takes a ProgressListener and runs a sync for userMsisdn, returning a SyncResult.
 */
package com.torsavio.syncml.sdk.core;

public interface ClientCore 
{
	void setProgressListener(ProgressListener progressListener);
	SyncResult startSync(String userMsisdn);
}
