/*
 * Client-side Binder proxy for the sync manager interface: each method packs its arguments into a
 * pooled Parcel headed by the interface descriptor, sends them to the remote binder under a fixed
 * transaction code, and unpacks the reply. Most methods send one Map and get back a strong binder,
 * which IOperation$Stub.asInterface wraps as an IOperation. doSynchronize also sends a listener
 * binder, and getDataclassStatistics sends a boolean and a string and gets back a string array.
 * Each code must equal the case that ISyncManager$Stub.onTransact uses for the same method. Every
 * call checks the reply for a remote exception before reading the result, and recycles both
 * parcels in a finally block.
 */
package com.torsavio.android.sync.rpc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * ISyncManager$Stub.asInterface creates one of these when the binder has no local ISyncManager
 * attached, so calls go through transact instead of direct Java calls.
 */
class ISyncManager$Stub$Proxy
  implements ISyncManager
{
  /**
   * Remote object that receives every transaction; set only by the constructor.
   */
  private IBinder binder;
  
  /**
   * Stores the binder exactly as given. asInterface returns null for a null binder before it gets
   * here, so a proxy built on that path always holds a non-null binder.
   */
  ISyncManager$Stub$Proxy(IBinder binder)
  {
    this.binder = binder;
  }
  
  /**
   * Returns the wrapped remote binder, not this proxy, so writing the proxy into a Parcel through
   * asBinder passes on the original remote reference.
   */
  public IBinder asBinder()
  {
    return this.binder;
  }
  
  /**
   * Sends code 6, the stub's case for doApplyRollback, and returns whatever operation the remote
   * implementation produced, or null if it returned none.
   */
  public IOperation doApplyRollback(Map map)
  {
    // The outer try sends any Throwable, including the checked RemoteException from transact,
    // through rethrow, so the method can keep a signature with no throws clause.
    try
    {
      // Both parcels come from the Parcel pool and must be recycled exactly once; the finally
      // block below does that.
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        // The descriptor must be written first, because the stub's enforceInterface reads it back
        // before any argument and rejects the call if it differs.
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        // writeMap writes each key and value with Parcel's generic value writer, so a value of a
        // type Parcel cannot write throws here, before anything is sent.
        data.writeMap(map);
        // Flags 0 makes the call synchronous: the thread blocks until the remote onTransact has
        // returned and filled the reply.
        this.binder.transact(6, data, reply, 0);
        // Rethrows an exception recorded in the reply header. It must come before the result is
        // read, because that header comes before the payload.
        reply.readException();
        // The stub writes null when the implementation returned no operation, so readStrongBinder
        // can yield null here.
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        // Runs on success and on failure, so the pooled parcels are released even when transact or
        // readException throws. The result is read before this point, because a recycled parcel
        // must not be read again.
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      // rethrow never returns normally; the throw keyword only tells the compiler that control
      // cannot fall past this line.
      throw rethrow(e);
    }
  }
  
  /**
   * Code 3, matching the stub's doApplySettings case; same marshalling and exception handling as
   * doApplyRollback.
   */
  public IOperation doApplySettings(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(3, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 5 selects doCheckUpdates on the stub side.
   */
  public IOperation doCheckUpdates(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(5, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 9 selects doDedupe on the stub side.
   */
  public IOperation doDedupe(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(9, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 28, the stub's doDownloadShareContacts case.
   */
  public IOperation doDownloadShareContacts(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(28, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 34, the stub's doGetAccountInfo case.
   */
  public IOperation doGetAccountInfo(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(34, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Unlike most methods here, this one has no catch-and-rethrow wrapper and declares
   * RemoteException, so callers must handle a failed transact themselves. It uses code 30.
   */
  public IOperation doGetAccountProperties(Map map) throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
      data.writeMap(map);
      this.binder.transact(30, data, reply, 0);
      reply.readException();
      IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
      return operation;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  /**
   * Code 11 selects doGetAccountSummary on the stub side.
   */
  public IOperation doGetAccountSummary(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(11, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 17, the stub's doGetBuddies case.
   */
  public IOperation doGetBuddies(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(17, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 15, the stub's doGetBuddyPreference case.
   */
  public IOperation doGetBuddyPreference(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(15, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 14, the stub's doGetCloudContacts case.
   */
  public IOperation doGetCloudContacts(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(14, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 26 selects doGetGroups on the stub side.
   */
  public IOperation doGetGroups(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(26, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 13, the stub's doGetLastSyncStatus case.
   */
  public IOperation doGetLastSyncStatus(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(13, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 16, the stub's doGetProfile case.
   */
  public IOperation doGetProfile(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(16, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 27, the stub's doGetSharedContact case.
   */
  public IOperation doGetSharedContact(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(27, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 10 selects doGetTokens on the stub side.
   */
  public IOperation doGetTokens(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(10, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 33, the stub's doGetUserEvent case.
   */
  public IOperation doGetUserEvent(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(33, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 21, the stub's doGroupsAdd case; the neighbouring group methods use 22 to 24.
   */
  public IOperation doGroupsAdd(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(21, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 23 selects doGroupsAddContact on the stub side.
   */
  public IOperation doGroupsAddContact(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(23, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 22 selects doGroupsDelete on the stub side.
   */
  public IOperation doGroupsDelete(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(22, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 24 selects doGroupsDeleteContact on the stub side.
   */
  public IOperation doGroupsDeleteContact(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(24, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 35 is the highest code in use and selects doLinkAccounts.
   */
  public IOperation doLinkAccounts(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(35, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 20, the stub's doModifyBuddies case.
   */
  public IOperation doModifyBuddies(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(20, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 18, the stub's doModifyBuddyPreference case.
   */
  public IOperation doModifyBuddyPreference(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(18, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 25 selects doModifyCloudContact on the stub side.
   */
  public IOperation doModifyCloudContact(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(25, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 19 selects doModifyProfile on the stub side.
   */
  public IOperation doModifyProfile(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(19, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 7, the stub's doPrepareRollback case.
   */
  public IOperation doPrepareRollback(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(7, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 1, the lowest transaction code, which selects doProvision.
   */
  public IOperation doProvision(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(1, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 4 selects doResetApp on the stub side.
   */
  public IOperation doResetApp(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(4, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 2. The only method that sends a callback object besides the map.
   */
  public IOperation doSynchronize(Map map, ISyncProgressListener listener)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        // A null listener is sent as a null binder. Otherwise its binder is sent, so the remote
        // side can call back into this process. The stub reads this value right after the map, so
        // the two writes must stay in this order.
        data.writeStrongBinder(listener != null ? listener.asBinder() : null);
        this.binder.transact(2, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 12 selects doUpdateAccount on the stub side.
   */
  public IOperation doUpdateAccount(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(12, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 8. This method sends no map and returns data directly instead of an IOperation; like
   * doGetAccountProperties, it declares RemoteException rather than wrapping it.
   */
  public String[] getDataclassStatistics(boolean flag, String value)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
      // Booleans travel as ints: true is sent as 1, false as 0, and the stub treats any non-zero
      // value as true.
      data.writeInt(flag ? 1 : 0);
      data.writeString(value);
      this.binder.transact(8, data, reply, 0);
      reply.readException();
      // Yields null if the stub wrote a null array, so callers must allow for a null result as
      // well as an empty one.
      String[] statistics = reply.createStringArray();
      return statistics;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  /**
   * Code 31 selects deviceEligibilityCheck on the stub side.
   */
  public IOperation deviceEligibilityCheck(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(31, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 32, the stub's registerDeviceForGcm case.
   */
  public IOperation registerDeviceForGcm(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(32, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  /**
   * Code 29, the stub's sendUserEvent case.
   */
  public IOperation sendUserEvent(Map map)
  {
    try
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
        data.writeMap(map);
        this.binder.transact(29, data, reply, 0);
        reply.readException();
        IOperation operation = IOperation$Stub.asInterface(reply.readStrongBinder());
        return operation;
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  // Rethrows any throwable, including checked ones such as RemoteException, without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
