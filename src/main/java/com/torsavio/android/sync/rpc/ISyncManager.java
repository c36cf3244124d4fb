/*
 * The contract that ISyncManager$Stub implements and ISyncManager$Stub$Proxy forwards over Binder,
 * where most operations take a Map and return an IOperation. Both sides marshal through Parcel, so
 * map values must be types Parcel can write.
 */
package com.torsavio.android.sync.rpc;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

public interface ISyncManager extends IInterface
{
  IOperation doApplyRollback(Map map);
  
  IOperation doApplySettings(Map map);
  
  IOperation doCheckUpdates(Map map);
  
  IOperation doDedupe(Map map);
  
  IOperation doDownloadShareContacts(Map map);
  
  IOperation doGetAccountInfo(Map map);
  
  /**
   * Only this method and getDataclassStatistics declare RemoteException; the proxy throws it from
   * the others without declaring it.
   */
  IOperation doGetAccountProperties(Map map) throws RemoteException;
  
  IOperation doGetAccountSummary(Map map);
  
  IOperation doGetBuddies(Map map);
  
  IOperation doGetBuddyPreference(Map map);
  
  IOperation doGetCloudContacts(Map map);
  
  IOperation doGetGroups(Map map);
  
  IOperation doGetLastSyncStatus(Map map);
  
  IOperation doGetProfile(Map map);
  
  IOperation doGetSharedContact(Map map);
  
  IOperation doGetTokens(Map map);
  
  IOperation doGetUserEvent(Map map);
  
  IOperation doGroupsAdd(Map map);
  
  IOperation doGroupsAddContact(Map map);
  
  IOperation doGroupsDelete(Map map);
  
  IOperation doGroupsDeleteContact(Map map);
  
  IOperation doLinkAccounts(Map map);
  
  IOperation doModifyBuddies(Map map);
  
  IOperation doModifyBuddyPreference(Map map);
  
  IOperation doModifyCloudContact(Map map);
  
  IOperation doModifyProfile(Map map);
  
  IOperation doPrepareRollback(Map map);
  
  IOperation doProvision(Map map);
  
  IOperation doResetApp(Map map);
  
  /**
   * The listener may be null; the proxy then sends a null binder.
   */
  IOperation doSynchronize(Map map, ISyncProgressListener listener);
  
  IOperation doUpdateAccount(Map map);
  
  String[] getDataclassStatistics(boolean flag, String value) throws RemoteException;
  
  IOperation registerDeviceForGcm(Map map);
  
  IOperation sendUserEvent(Map map);
  
  IOperation deviceEligibilityCheck(Map map);
}
