/*
 * Forwards sync progress events to a listener in another process. Each method packs the interface
 * token and its arguments into a pooled Parcel and calls transact with the matching code from
 * ISyncProgressListener$Stub. Any exception the listener side reported is rethrown through
 * readException. Because the flags are 0, each call waits until the listener's method has
 * returned, so a slow listener slows the caller. The argument order written here must match the
 * order in which onTransact in the stub reads them.
 */
package com.torsavio.android.sync.rpc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class ISyncProgressListener$Stub$Proxy implements ISyncProgressListener {
    /**
     * Remote listener's binder; asBinder returns it so this proxy can be handed back across a
     * binder call as the same endpoint.
     */
    private IBinder binder;

    ISyncProgressListener$Stub$Proxy(IBinder binder) {
        this.binder = binder;
    }

    public IBinder asBinder() {
        return binder;
    }

    /**
     * state is sent as a plain int, and the proxy places no limit on its range.
     */
    public void stateChanged(int state) throws RemoteException {
        // Initialize.
        Parcel parcelData = Parcel.obtain();
        Parcel parcelReply = Parcel.obtain();

        // The finally block recycles both parcels back to the pool even if transact throws a
        // RemoteException, for example when the listener's process has died.
        try {
            // Write the interface token.
            parcelData.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncProgressListener");

            // Write arguments.
            parcelData.writeInt(state);

            // Dispatch method.
            binder.transact(ISyncProgressListener$Stub.TRANSACTION_stateChanged, parcelData, parcelReply, 0);

            // Check for exception.
            parcelReply.readException();
        }
        finally {
            // Clean up.
            parcelReply.recycle();
            parcelData.recycle();
        }
    }

    /**
     * A null typeName is written with writeString, and the stub's readString gives it back as
     * null.
     */
    public void sendingItem(String typeName) throws RemoteException {
        // Initialize.
        Parcel parcelData = Parcel.obtain();
        Parcel parcelReply = Parcel.obtain();

        try {
            // Write the interface token.
            parcelData.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncProgressListener");

            // Write arguments.
            parcelData.writeString(typeName);

            // Dispatch method.
            binder.transact(ISyncProgressListener$Stub.TRANSACTION_sendingItem, parcelData, parcelReply, 0);

            // Check for exception.
            parcelReply.readException();
        }
        finally {
            // Clean up.
            parcelReply.recycle();
            parcelData.recycle();
        }
    }

    /**
     * Same layout as sendingItem with only the transaction code differing, so the stub tells the
     * two calls apart by code alone.
     */
    public void receivingItem(String typeName) throws RemoteException {
        // Initialize.
        Parcel parcelData = Parcel.obtain();
        Parcel parcelReply = Parcel.obtain();

        try {
            // Write the interface token.
            parcelData.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncProgressListener");

            // Write arguments.
            parcelData.writeString(typeName);

            // Dispatch method.
            binder.transact(ISyncProgressListener$Stub.TRANSACTION_receivingItem, parcelData, parcelReply, 0);

            // Check for exception.
            parcelReply.readException();
        }
        finally {
            // Clean up.
            parcelReply.recycle();
            parcelData.recycle();
        }
    }

    public void receivedChangesEstimation(String typeName, int estimation) throws RemoteException {
        // Initialize.
        Parcel parcelData = Parcel.obtain();
        Parcel parcelReply = Parcel.obtain();

        try {
            // Write the interface token.
            parcelData.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncProgressListener");

            // Write arguments.
            parcelData.writeString(typeName);
            // estimation follows typeName; for receivedChangesEstimation("contacts", 12) the
            // parcel holds the token, the string and then 12, which the stub reads back in that
            // order.
            parcelData.writeInt(estimation);

            // Dispatch method.
            binder.transact(ISyncProgressListener$Stub.TRANSACTION_receivedChangesEstimation, parcelData, parcelReply, 0);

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
