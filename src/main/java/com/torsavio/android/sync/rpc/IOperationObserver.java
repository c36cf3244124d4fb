package com.torsavio.android.sync.rpc;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * A remote interface for a {@link IOperation} observer.
 */
public interface IOperationObserver extends IInterface {

	/**
	 * Called when an observed operation first performed a network operation,
	 * thereby begin communication.
	 * 
	 * @param operation
	 *            The observed operation's stub.
	 * @throws RemoteException
	 */
	void communicating(IOperation operation) throws RemoteException;

	/**
	 * Called when an observed operation performed a retry to a network
	 * operation.
	 * 
	 * @param operation
	 *            The observed operation's stub.
	 * @param remaining
	 *            Remaining num. of retries.
	 * @throws RemoteException
	 */
	void retryCommunicating(IOperation operation, int remaining)
			throws RemoteException;

	/**
	 * Called when an observed operation has completed and all processing work
	 * was done.
	 * 
	 * @param operation
	 *            The observed operation's stub.
	 * @throws RemoteException
	 */
	void completed(IOperation operation) throws RemoteException;

}
