/*
 * A local binder whose getService gives same-process clients the service itself, typed as
 * SyncManager, for direct calls.
 */
package com.bridato.syncdrive.android.model.nab;

import android.os.Binder;

public class SyncManagerService$SyncManagerLocalBinder
  extends Binder
{
  final SyncManagerService service;

  public SyncManagerService$SyncManagerLocalBinder(SyncManagerService service)
  {
    super();
    this.service = service;
  }
  
  public SyncManager getService()
  {
    return this.service;
  }
}
