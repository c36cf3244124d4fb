/*
 * Callback that exchangeWithServer runs on its own thread. It builds the next outbound document
 * (new body, header, then sync commands) while the previous message is still being exchanged.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.database.DatabaseException;

/**
 * Asynchronous callback which implements the send changes logic
 */
class ClientCoreImpl$1 extends ClientCoreImpl$AsynchronousCallback{
    final ClientCoreImpl owner;

    ClientCoreImpl$1 (ClientCoreImpl impl){
        super(impl);
        owner = impl;
    }

	@Override
	public final void execute() throws OperationCancelledException, SynchronizationException, DatabaseException {
		owner.startDocument();
		owner.addHeader();
		owner.sendSyncCommands();
	}
}
