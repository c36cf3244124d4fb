/*
 * A thread that starts binding the sync service, then waits on ServiceRef's monitor until
 * ServiceRef is marked or a minute passes. It then clears syncServiceBindInProgress whether or not
 * the bind took. Code that marks ServiceRef must notify on that same object to wake this thread
 * early.
 */
package com.bridato.syncdrive.android.model.nab;

class SyncManagerService$SyncServiceBindTask
  extends Thread
{
  final SyncManagerService service;

  private SyncManagerService$SyncServiceBindTask(SyncManagerService service)
  {
    super();
    this.service = service;
  }

  SyncManagerService$SyncServiceBindTask(SyncManagerService service, byte unused)
  {
    this(service);
  }
  
  @Override
  public void run()
  {
    this.service.bindSyncService();
    // Wait up to one minute for the sync service connection to be marked
    long deadline = 60000L + System.currentTimeMillis();
    synchronized (this.service.ServiceRef)
    {
      for (;;)
      {
        long remaining = deadline - System.currentTimeMillis();
        // The check on remaining must come before the wait, because wait(0) would block with no
        // timeout.
        if (remaining <= 0L || this.service.ServiceRef.isMarked()) {
          break;
        }
        try
        {
          this.service.ServiceRef.wait(remaining);
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
      }
    }
    this.service.syncServiceBindInProgress.set(false);
  }
}
