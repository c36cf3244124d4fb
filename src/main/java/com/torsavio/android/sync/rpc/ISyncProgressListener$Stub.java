/*
 * Dispatches progress events from other processes to a local ISyncProgressListener that extends
 * this stub. The constructor registers the descriptor so that asInterface can hand the object
 * itself to callers in this process and wraps only remote binders in
 * ISyncProgressListener$Stub$Proxy. onTransact reads each call's code, checks the interface token,
 * and unpacks the arguments in the order the proxy wrote them. It then runs the listener method
 * and, on a normal return, writes an empty exception header that the proxy's readException
 * accepts.
 */
package com.torsavio.android.sync.rpc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ISyncProgressListener$Stub extends Binder implements ISyncProgressListener {
    private static final String DESCRIPTOR = "com.torsavio.android.sync.rpc.ISyncProgressListener";
    
    // Unique identifiers for the methods on this service.
    static final int TRANSACTION_stateChanged = (IBinder.FIRST_CALL_TRANSACTION);
    /**
     * Codes start at FIRST_CALL_TRANSACTION (1): stateChanged is 1, sendingItem 2, receivingItem 3
     * and receivedChangesEstimation 4. The proxy sends the same constants, so both sides must stay
     * in step.
     */
    static final int TRANSACTION_sendingItem = (IBinder.FIRST_CALL_TRANSACTION) + 1;
    static final int TRANSACTION_receivingItem = (IBinder.FIRST_CALL_TRANSACTION) + 2;
    static final int TRANSACTION_receivedChangesEstimation = (IBinder.FIRST_CALL_TRANSACTION) + 3;
    
    // Constructor for the stub.
    public ISyncProgressListener$Stub() {
        // Without this registration queryLocalInterface would return null, and callers in the same
        // process would go through a proxy round trip.
        this.attachInterface(this, DESCRIPTOR);
    }

    // Cast the binder to its interface, or a proxy.
    public static ISyncProgressListener asInterface(IBinder binder) {
    	ISyncProgressListener result;
        if (binder == null) {
            result = null;
        }
        else {
            // A binder from another process yields null here, so a proxy is created; a null binder
            // gives null without a proxy.
            IInterface inf = binder.queryLocalInterface(DESCRIPTOR);
            result = ((inf != null) && (inf instanceof ISyncProgressListener))
                ? (ISyncProgressListener)inf
                : new ISyncProgressListener$Stub$Proxy(binder);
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
        
            // A descriptor query gets DESCRIPTOR back and needs no token check.
            case INTERFACE_TRANSACTION: { 
                reply.writeString(DESCRIPTOR);
                break;
            }
            case TRANSACTION_stateChanged: {
                // enforceInterface throws if the caller wrote a different interface token, so the
                // listener is never called with misread arguments.
                data.enforceInterface(DESCRIPTOR);
                // Read input arguments.
                int state = data.readInt();
                // Execute interface method.
                stateChanged(state);
                reply.writeNoException();
                break;
            }
            case TRANSACTION_sendingItem: {
                data.enforceInterface(DESCRIPTOR);
                // Read input arguments.
                String typeName = data.readString();
                // Execute interface method.
                sendingItem(typeName);
                // This line is reached only if sendingItem returned normally; an exception thrown
                // by the listener leaves onTransact before the header is written.
                reply.writeNoException();
                break;
            }
            case TRANSACTION_receivingItem: {
                data.enforceInterface(DESCRIPTOR);
                // Read input arguments.
                String typeName = data.readString();
                // Execute interface method.
                receivingItem(typeName);
                reply.writeNoException();
                break;
            }
            case TRANSACTION_receivedChangesEstimation: {
                data.enforceInterface(DESCRIPTOR);
                // Read input arguments.
                String typeName = data.readString();
                // Read after typeName, because the proxy writes the string before the int.
                int estimation = data.readInt();
                // Execute interface method.
                receivedChangesEstimation(typeName, estimation);
                reply.writeNoException();
                break;
            }
            default:
                // Any other code, including unknown ones, goes to Binder, whose false result tells
                // the caller the code was not handled.
                processed = super.onTransact(code, data, reply, flags);
                break;
        }
        return processed;
    }
}
