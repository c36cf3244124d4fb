/*
 * Server-side half of the sync manager Binder interface. An implementation extends this abstract
 * class, and the constructor attaches it under the descriptor, so callers in the same process can
 * get the object back directly. asInterface chooses between that local object and an
 * ISyncManager$Stub$Proxy. onTransact decodes each incoming call by code: it checks the descriptor
 * token, reads the arguments in the order the proxy wrote them, calls the matching ISyncManager
 * method, then writes a no-exception header followed by the result. Codes 1 to 35 each map to
 * exactly one method, and the TRANSACTION constants record the same mapping the proxy hard-codes.
 */
package com.torsavio.android.sync.rpc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every ISyncManager method is left to a subclass. Calls from other processes run on Binder
 * threads, so an implementation can receive calls on several threads at once.
 */
public abstract class ISyncManager$Stub extends Binder implements ISyncManager
{
  /**
   * The same descriptor literal appears in the proxy and in each switch case; all copies must stay
   * identical, or enforceInterface will reject calls.
   */
  private static final String DESCRIPTOR = "com.torsavio.android.sync.rpc.ISyncManager";
  /**
   * These constants hold the same numbers that the switch below and the proxy use as literals; a
   * code may change only if all three places change together.
   */
  static final int TRANSACTION_deviceEligibilityCheck = 31;
  static final int TRANSACTION_doApplyRollback = 6;
  static final int TRANSACTION_doApplySettings = 3;
  static final int TRANSACTION_doCheckUpdates = 5;
  static final int TRANSACTION_doDedupe = 9;
  static final int TRANSACTION_doDownloadShareContacts = 28;
  static final int TRANSACTION_doGetAccountInfo = 34;
  static final int TRANSACTION_doGetAccountProperties = 30;
  static final int TRANSACTION_doGetAccountSummary = 11;
  static final int TRANSACTION_doGetBuddies = 17;
  static final int TRANSACTION_doGetBuddyPreference = 15;
  static final int TRANSACTION_doGetCloudContacts = 14;
  static final int TRANSACTION_doGetGroups = 26;
  static final int TRANSACTION_doGetLastSyncStatus = 13;
  static final int TRANSACTION_doGetProfile = 16;
  static final int TRANSACTION_doGetSharedContact = 27;
  static final int TRANSACTION_doGetTokens = 10;
  static final int TRANSACTION_doGetUserEvent = 33;
  static final int TRANSACTION_doGroupsAdd = 21;
  static final int TRANSACTION_doGroupsAddContact = 23;
  static final int TRANSACTION_doGroupsDelete = 22;
  static final int TRANSACTION_doGroupsDeleteContact = 24;
  static final int TRANSACTION_doLinkAccounts = 35;
  static final int TRANSACTION_doModifyBuddies = 20;
  static final int TRANSACTION_doModifyBuddyPreference = 18;
  static final int TRANSACTION_doModifyCloudContact = 25;
  static final int TRANSACTION_doModifyProfile = 19;
  static final int TRANSACTION_doPrepareRollback = 7;
  static final int TRANSACTION_doProvision = 1;
  static final int TRANSACTION_doResetApp = 4;
  static final int TRANSACTION_doSynchronize = 2;
  static final int TRANSACTION_doUpdateAccount = 12;
  static final int TRANSACTION_getDataclassStatistics = 8;
  static final int TRANSACTION_registerDeviceForGcm = 32;
  static final int TRANSACTION_sendUserEvent = 29;
  
  /**
   * attachInterface makes queryLocalInterface on this binder return this object, which is what
   * lets asInterface skip the proxy for callers in the same process.
   */
  public ISyncManager$Stub()
  {
    attachInterface(this, "com.torsavio.android.sync.rpc.ISyncManager");
  }
  
  /**
   * A null binder gives null. A binder with a local ISyncManager attached is returned as is, so
   * calls become direct Java calls and arguments are not copied through a Parcel. Any other binder
   * is wrapped in a new proxy, so each call creates a fresh wrapper.
   */
  public static ISyncManager asInterface(IBinder binder)
  {
    if (binder == null) {
      return null;
    }
    // For a binder owned by another process this is null, which sends the code down to the proxy
    // branch.
    IInterface localInterface = binder.queryLocalInterface("com.torsavio.android.sync.rpc.ISyncManager");
    if ((localInterface != null) && ((localInterface instanceof ISyncManager))) {
      return (ISyncManager)localInterface;
    }
    return new ISyncManager$Stub$Proxy(binder);
  }
  
  /**
   * The stub is itself the Binder, so it returns itself.
   */
  public IBinder asBinder()
  {
    return this;
  }
  
  /**
   * Returning true marks a code as handled. The shared reply layout is an exception header
   * followed by one result value.
   */
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
    throws RemoteException
  {
    // Holds the result for whichever IOperation-returning case runs; case 8 uses its own local
    // instead.
    IOperation operation;
    switch (code)
    {
    default: 
      // Codes outside 1 to 35 go to Binder's own handling.
      return super.onTransact(code, data, reply, flags);
    // This is the value of IBinder.INTERFACE_TRANSACTION. It answers a descriptor query without
    // calling enforceInterface, so it works before the caller knows which interface this is.
    case 1598968902: 
      reply.writeString("com.torsavio.android.sync.rpc.ISyncManager");
      return true;
    case 1: 
      // Parcel.enforceInterface throws SecurityException when the token written by the caller does
      // not match, so the implementation is never reached.
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      // readHashMap always builds a HashMap, whatever Map type the caller sent; for example, a
      // TreeMap arrives unsorted. This class's loader is used to resolve value classes that the
      // framework loader cannot see.
      operation = doProvision(data.readHashMap(getClass().getClassLoader()));
      // The header must be written before the result, because the proxy's readException consumes
      // it first.
      reply.writeNoException();
      // A null operation is sent as a null binder rather than dereferenced.
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 2: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      // The map is read before the listener binder, in the order the proxy wrote them; swapping
      // the reads would misread the parcel.
      operation = doSynchronize(data.readHashMap(getClass().getClassLoader()), ISyncProgressListener$Stub.asInterface(data.readStrongBinder()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 3: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = doApplySettings(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 4: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = doResetApp(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 5: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = doCheckUpdates(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 6: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = doApplyRollback(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 7: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = doPrepareRollback(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 8: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      // Java evaluates arguments left to right, so readInt runs before readString, matching the
      // proxy's writeInt then writeString. Any non-zero int counts as true, so 1 and 5 both mean
      // true.
      String[] statistics = getDataclassStatistics(data.readInt() != 0, data.readString());
      reply.writeNoException();
      // A null array is written as a null marker, so the proxy's createStringArray returns null
      // rather than an empty array.
      reply.writeStringArray(statistics);
      return true;
    case 9: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = doDedupe(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 10: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = doGetTokens(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 11: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      // Code 11: same flow as code 1, calling doGetAccountSummary.
      operation = doGetAccountSummary(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 12: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = doUpdateAccount(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 13: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = doGetLastSyncStatus(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 14: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = doGetCloudContacts(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 15: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = doGetBuddyPreference(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 16: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = doGetProfile(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 17: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = doGetBuddies(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 18: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = doModifyBuddyPreference(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 19: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = doModifyProfile(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 20: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = doModifyBuddies(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 21: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      // Codes 21 to 24 dispatch the four group methods in add, delete, add-contact and
      // delete-contact order.
      operation = doGroupsAdd(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 22: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = doGroupsDelete(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 23: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = doGroupsAddContact(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 24: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = doGroupsDeleteContact(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 25: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = doModifyCloudContact(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 26: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = doGetGroups(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 27: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = doGetSharedContact(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 28: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = doDownloadShareContacts(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 29: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      // Code 29 dispatches to sendUserEvent, and code 33 further down reaches doGetUserEvent.
      operation = sendUserEvent(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 30: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      // doGetAccountProperties declares RemoteException; onTransact's own throws clause lets that
      // exception leave this method unchanged.
      operation = doGetAccountProperties(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 31: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = deviceEligibilityCheck(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 32: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = registerDeviceForGcm(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 33: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = doGetUserEvent(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 34: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      operation = doGetAccountInfo(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    case 35: 
      data.enforceInterface("com.torsavio.android.sync.rpc.ISyncManager");
      // Code 35 is the last case; a new method would need code 36 here, a matching constant, and
      // the same literal in the proxy.
      operation = doLinkAccounts(data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeStrongBinder(operation != null ? operation.asBinder() : null);
      return true;
    }
  }
}
