/*
 * Lowers its thread to background priority and sleeps. It then asks the service for a sync, with
 * an options map that turns on the full-sync flag and a second flag.
 */
package com.bridato.syncdrive.android.model.nab;

import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;

import java.util.HashMap;
import java.util.Map;

class SyncManagerService$8
  implements Runnable
{
  final SyncManagerService service;

  SyncManagerService$8(SyncManagerService service)
  {
    this.service = service;
  }
  
  @Override
  public void run()
  {
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    // Wait seven minutes before forcing a full sync
    try
    {
      Thread.sleep(420000L);
    }
    catch (InterruptedException e) {}
    // Reached whether the sleep ran out or was interrupted, so an interrupt only makes the sync
    // request come sooner.
    Map<String, Object> options = new HashMap<String, Object>();
    options.put("FORCEFULL_SYNC", Boolean.valueOf(true));
    options.put("VZCHUX-54", Boolean.valueOf(true));
    try
    {
      this.service.initiateSyncNow(options, null, null);
      return;
    }
    catch (NabException e) {}
  }
}
