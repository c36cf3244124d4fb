/*
 * Sends observer callbacks for an operation across a process boundary by packing each call into a
 * Parcel and handing it to a remote binder. Each method writes the interface token and its
 * arguments, then calls transact with a method code taken from IOperationObserver$Stub, whose
 * onTransact reads them back in the same order. The code and the argument order must stay in step
 * on both sides. Calls block until the remote side returns, and any exception it reported is
 * rethrown from readException.
 */
package com.torsavio.android.sync.rpc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class IOperationObserver$Stub$Proxy implements IOperationObserver {
    /**
     * Remote end of the connection; asBinder returns it so the proxy can itself be passed on as a
     * binder.
     */
    private IBinder binder;

    IOperationObserver$Stub$Proxy(IBinder binder) {
        this.binder = binder;
    }

    public IBinder asBinder() {
        return binder;
    }

    /**
     * Passing 0 as the transact flags makes this a two-way call, so the caller waits for the
     * observer to finish; a null operation is sent as a null binder.
     */
    public void communicating(IOperation operation) throws RemoteException {
        // Initialize.
        Parcel parcelData = Parcel.obtain();
        Parcel parcelReply = Parcel.obtain();

        // The finally block recycles both pooled parcels even when transact or readException
        // throws.
        try {
            // Write the interface token.
            parcelData.writeInterfaceToken("com.torsavio.android.sync.rpc.IOperationObserver");

            // Write arguments.
            parcelData.writeStrongBinder(operation != null ? operation.asBinder() : null);

            // Dispatch method.
            binder.transact(IOperationObserver$Stub.TRANSACTION_communicating, parcelData, parcelReply, 0);

            // Check for exception.
            parcelReply.readException();
        }
        finally {
            // Clean up.
            parcelReply.recycle();
            parcelData.recycle();
        }
    }

    public void completed(IOperation operation) throws RemoteException {
        // Initialize.
        Parcel parcelData = Parcel.obtain();
        Parcel parcelReply = Parcel.obtain();

        try {
            // Write the interface token.
            parcelData.writeInterfaceToken("com.torsavio.android.sync.rpc.IOperationObserver");

            // Write arguments.
            parcelData.writeStrongBinder(operation != null ? operation.asBinder() : null);

            // Dispatch method.
            binder.transact(IOperationObserver$Stub.TRANSACTION_completed, parcelData, parcelReply, 0);

            // Check for exception.
            parcelReply.readException();
        }
        finally {
            // Clean up.
            parcelReply.recycle();
            parcelData.recycle();
        }
    }

    public void retryCommunicating(IOperation operation, int remaining) throws RemoteException {
        // Initialize.
        Parcel parcelData = Parcel.obtain();
        Parcel parcelReply = Parcel.obtain();

        try {
            // Write the interface token.
            parcelData.writeInterfaceToken("com.torsavio.android.sync.rpc.IOperationObserver");

            // Write arguments.
            parcelData.writeStrongBinder(operation != null ? operation.asBinder() : null);
            // remaining is written after the binder because the stub reads the binder first and
            // then readInt; changing the order on one side only would misread both values.
            parcelData.writeInt(remaining);

            // Dispatch method.
            binder.transact(IOperationObserver$Stub.TRANSACTION_retryCommunicating, parcelData, parcelReply, 0);

            // Check for exception.
            parcelReply.readException();
        }
        finally {
            // Clean up.
            parcelReply.recycle();
            parcelData.recycle();
        }
    }
}
