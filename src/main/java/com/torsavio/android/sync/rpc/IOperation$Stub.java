/*
 * Service side of the IOperation binder interface. A subclass implements the six operations, and
 * onTransact decodes each incoming transaction code, checks the interface token, calls the
 * matching method, and writes a no-exception status plus any result into the reply.
 */
package com.torsavio.android.sync.rpc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IOperation$Stub extends Binder implements IOperation {
    private static final String DESCRIPTOR = "com.torsavio.android.sync.rpc.IOperation";
    static final int TRANSACTION_cancel = 2;
    static final int TRANSACTION_getResult = 4;
    static final int TRANSACTION_getState = 3;
    static final int TRANSACTION_join = 5;
    static final int TRANSACTION_setObserver = 6;
    static final int TRANSACTION_start = 1;

    public IOperation$Stub() {
        attachInterface(this, DESCRIPTOR);
    }

    public static IOperation asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        // When the binder lives in this process and was registered by the constructor's
        // attachInterface, the object itself is returned and no marshalling happens; otherwise it
        // is wrapped in the proxy. A null binder gives null.
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        if (iin == null || !(iin instanceof IOperation)) {
            return new IOperation$Stub$Proxy(obj);
        }
        return (IOperation) iin;
    }

    public IBinder asBinder() {
        return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = true;
        switch (code) {
            case 1:
                // enforceInterface throws SecurityException when the Parcel's leading token is not
                // this descriptor, so the call never runs against another interface.
                data.enforceInterface(DESCRIPTOR);
                start();
                reply.writeNoException();
                break;
            case 2:
                data.enforceInterface(DESCRIPTOR);
                cancel();
                reply.writeNoException();
                break;
            case 3:
                data.enforceInterface(DESCRIPTOR);
                int _result = getState();
                reply.writeNoException();
                reply.writeInt(_result);
                break;
            case 4:
                data.enforceInterface(DESCRIPTOR);
                OperationResult _result2 = getResult();
                reply.writeNoException();
                // This writes the presence flag 1 and then the result, or 0 alone for null,
                // matching what the proxy reads. The write flag 1 marks the parcel as a return
                // value.
                if (_result2 != null) {
                    reply.writeInt(1);
                    _result2.writeToParcel(reply, 1);
                    break;
                }
                reply.writeInt(0);
                break;
            case 5:
                data.enforceInterface(DESCRIPTOR);
                _result2 = join();
                reply.writeNoException();
                if (_result2 != null) {
                    reply.writeInt(1);
                    _result2.writeToParcel(reply, 1);
                    break;
                }
                reply.writeInt(0);
                break;
            case 6:
                data.enforceInterface(DESCRIPTOR);
                setObserver(IOperationObserver$Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                break;
            // This is the framework's interface-descriptor query code; it answers with the
            // descriptor without checking a token.
            case 1598968902:
                reply.writeString(DESCRIPTOR);
                break;
            default:
                // Unknown codes go to Binder's default handling, which decides the returned
                // handled flag.
                handled = super.onTransact(code, data, reply, flags);
                break;
        }
        return handled;
    }
}
