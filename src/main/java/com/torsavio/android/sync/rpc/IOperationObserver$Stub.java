/*
 * Receives observer calls from other processes and turns them into calls on a local
 * IOperationObserver that subclasses this stub. asInterface picks the cheapest route: the local
 * object itself when the binder lives in this process, otherwise an IOperationObserver$Stub$Proxy
 * that marshals calls. onTransact matches each incoming code to a method, checks the interface
 * token, and reads the arguments in the order the proxy wrote them. It then writes an empty
 * exception header so the proxy's readException returns normally.
 */
package com.torsavio.android.sync.rpc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IOperationObserver$Stub extends Binder implements IOperationObserver {
    private static final String DESCRIPTOR = "com.torsavio.android.sync.rpc.IOperationObserver";
    
    // Unique identifiers for the methods on this service.
    static final int TRANSACTION_communicating = (IBinder.FIRST_CALL_TRANSACTION);
    /**
     * Codes count up from FIRST_CALL_TRANSACTION (1), so communicating is 1, completed 2 and
     * retryCommunicating 3. The proxy sends these same constants, so reordering them changes which
     * method a call reaches.
     */
    static final int TRANSACTION_completed = (IBinder.FIRST_CALL_TRANSACTION) + 1;
    static final int TRANSACTION_retryCommunicating = (IBinder.FIRST_CALL_TRANSACTION) + 2;
    
    // Constructor for the stub.
    public IOperationObserver$Stub() {
        // Registering the descriptor lets queryLocalInterface on this binder return the object
        // itself, which asInterface relies on to skip the proxy within the same process.
        this.attachInterface(this, DESCRIPTOR);
    }

    // Cast the binder to its interface, or a proxy.
    public static IOperationObserver asInterface(IBinder binder) {
        IOperationObserver result;
        if (binder == null) {
            result = null;
        }
        else {
            IInterface inf = binder.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface returns null for a binder from another process, so a proxy is
            // built; the instanceof check also falls back to a proxy if the local object does not
            // implement this interface.
            result = (inf != null && inf instanceof IOperationObserver)
                ? (IOperationObserver)inf
                : new IOperationObserver$Stub$Proxy(binder);
        }
        return result;
    }

    // Return the IBinder instance associated with this Stub object.
    public IBinder asBinder() {
        return this;
    }

    // Execute transactions.
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean processed = true;

        switch (code) {
            // Answers a descriptor query with DESCRIPTOR, without checking a token.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                break;
            }
            case TRANSACTION_communicating: {
                data.enforceInterface(DESCRIPTOR);
                communicating(IOperation$Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                break;
            }
            case TRANSACTION_completed: {
                data.enforceInterface(DESCRIPTOR);
                completed(IOperation$Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                break;
            }
            case TRANSACTION_retryCommunicating: {
                data.enforceInterface(DESCRIPTOR);
                // Arguments are read binder first and then the int, matching the proxy's write
                // order.
                retryCommunicating(IOperation$Stub.asInterface(data.readStrongBinder()), 
                		data.readInt());
                reply.writeNoException();
                break;
            }
            default:
                // Codes not listed here go to Binder, which returns false for codes it does not
                // know.
                processed = super.onTransact(code, data, reply, flags);
                break;
        }
        return processed;
    }
}
