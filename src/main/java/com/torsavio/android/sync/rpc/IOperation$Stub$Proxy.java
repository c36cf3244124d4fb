/*
 * Client side of the IOperation binder interface. Each call packs the interface token into a
 * pooled Parcel, sends a fixed transaction code through the wrapped IBinder and unpacks the reply.
 * The codes 1 to 6 and the reply layout must match the switch in IOperation$Stub.onTransact
 * exactly. Methods whose interface signature lacks RemoteException rethrow it unchecked through
 * sneakyThrow.
 */
package com.torsavio.android.sync.rpc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class IOperation$Stub$Proxy implements IOperation {
    private IBinder remote;

    IOperation$Stub$Proxy(IBinder remote) {
        this.remote = remote;
    }

    public IBinder asBinder() {
        return this.remote;
    }

    public void start() {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.torsavio.android.sync.rpc.IOperation");
            // A flags value of 0 makes this a blocking two-way call, so the reply Parcel is filled
            // before transact returns.
            this.remote.transact(1, _data, _reply, 0);
            // readException raises any exception the stub recorded instead of writeNoException. It
            // must come before any result is read, since the reply begins with that status.
            _reply.readException();
        } catch (RemoteException e) {
            throw sneakyThrow(e);
        } finally {
            // Both Parcels go back to the pool on every path, including exceptions, and neither
            // may be used after this.
            _reply.recycle();
            _data.recycle();
        }
    }

    public void cancel() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.torsavio.android.sync.rpc.IOperation");
            this.remote.transact(2, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    public int getState() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.torsavio.android.sync.rpc.IOperation");
            this.remote.transact(3, _data, _reply, 0);
            _reply.readException();
            int _result = _reply.readInt();
            return _result;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    public OperationResult getResult() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.torsavio.android.sync.rpc.IOperation");
            this.remote.transact(4, _data, _reply, 0);
            _reply.readException();
            // The leading int is a presence flag written by the stub: 0 means a null result, and
            // anything else means an OperationResult follows.
            OperationResult _result = _reply.readInt() != 0 ? OperationResult.CREATOR.createFromParcel(_reply) : null;
            return _result;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    public OperationResult join() {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.torsavio.android.sync.rpc.IOperation");
            this.remote.transact(5, _data, _reply, 0);
            _reply.readException();
            OperationResult _result = _reply.readInt() != 0 ? OperationResult.CREATOR.createFromParcel(_reply) : null;
            return _result;
        } catch (RemoteException e) {
            throw sneakyThrow(e);
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    public void setObserver(IOperationObserver observer) {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.torsavio.android.sync.rpc.IOperation");
            // A null observer is sent as a null binder.
            IBinder iBinder = observer != null ? observer.asBinder() : null;
            _data.writeStrongBinder(iBinder);
            this.remote.transact(6, _data, _reply, 0);
            _reply.readException();
        } catch (RemoteException e) {
            throw sneakyThrow(e);
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    // Rethrows a checked exception from methods that do not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original checked exception propagates unchanged.
        // Callers infer T as unchecked and need no throws clause; the RuntimeException return type
        // only lets them write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
