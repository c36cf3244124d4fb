/*
 * A progress callback for the remote sync service. It ignores change estimates and per-item
 * notices, and only logs state changes through the service's logger.
 */
package com.bridato.syncdrive.android.model.nab;

import com.torsavio.android.sync.rpc.ISyncProgressListener$Stub;

class SyncManagerService$SyncProgressListener
  extends ISyncProgressListener$Stub
{
  final SyncManagerService service;

  private SyncManagerService$SyncProgressListener(SyncManagerService service)
  {
    super();
    this.service = service;
  }

  /**
   * Lets the outer class reach the private constructor; the byte argument is ignored.
   */
  SyncManagerService$SyncProgressListener(SyncManagerService service, byte unused)
  {
    this(service);
  }
  
  @Override
  public void receivedChangesEstimation(String dataClass, int count) {}
  
  @Override
  public void receivingItem(String item) {}
  
  @Override
  public void sendingItem(String item) {}
  
  @Override
  public void stateChanged(int state)
  {
    this.service.mLog.debug(SyncManagerService.TAG, "Contact sync state changed to -->%d", Integer.valueOf(state));
  }
}
