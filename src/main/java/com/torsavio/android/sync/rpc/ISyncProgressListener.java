package com.torsavio.android.sync.rpc;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Remote callback interface that reports a sync engine's progress to a listener, possibly in
 * another process.
 */
public interface ISyncProgressListener extends IInterface {

	/**
	 * Invoked when the associated sync engine changes state.
	 * 
	 * @param state
	 *            The sync engine new state.
	 * @throws RemoteException
	 */
	void stateChanged(int state) throws RemoteException;

	/**
	 * Invoked when the sync engine sends an item to the server.
	 * 
	 * @param typeName
	 *            The type name (contacts, calendar, etc).
	 * @throws RemoteException
	 */
	void sendingItem(String typeName) throws RemoteException;

	/**
	 * Invoked when the sync engine receives an item from the server.
	 * 
	 * @param typeName
	 *            The type name (contacts, calendar, etc).
	 * @throws RemoteException
	 */
	void receivingItem(String typeName) throws RemoteException;

	/**
	 * Invoked when the sync engine receives an estimation (number of changed
	 * items) of changes from the server.
	 * 
	 * @param typeName
	 *            The type name (contacts, calendar, etc).
	 * @param estimation
	 *            Estimated number of changed items.
	 * @throws RemoteException
	 */
	void receivedChangesEstimation(String typeName, int estimation)
			throws RemoteException;

}
