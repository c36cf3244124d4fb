package com.torsavio.android.sync.rpc;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Generic operation interface that is implemented by service proxies and clients in order to perform high level 
 * tasks.
 */
public interface IOperation extends IInterface {
	
	/**
	 * Method to start an operation. 
	 */
	public void start();
	
	/**
	 * Cancels an operation. 
	 * @throws RemoteException
	 */
	public void cancel() throws RemoteException;
	
	/**
	 * Provides current state of operation.
	 * @return operation state as int.
	 * @throws RemoteException
	 */
    public int getState() throws RemoteException;
	
	/**
	 * Provides result of operation.
	 * @return {@link OperationResult}
	 * @throws RemoteException
	 */
	public OperationResult getResult() throws RemoteException;
	
	/**
	 * Waits until operation is completed and returns the {@link OperationResult}
	 * @return {@link OperationResult}
	 */
	public OperationResult join();
	
	/**
	 * Sets {@link IOperationObserver} that would listen to operation callbacks.  
	 * @param observer
	 * @see {@link IOperationObserver}
	 */
	public void setObserver(IOperationObserver observer);
}
