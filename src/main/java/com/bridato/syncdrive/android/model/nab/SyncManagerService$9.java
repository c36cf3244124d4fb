/*
 * A one-shot content observer: the first change it hears about makes it unregister itself from the
 * service's content resolver, so later changes no longer reach it.
 */
package com.bridato.syncdrive.android.model.nab;

import android.database.ContentObserver;
import android.os.Handler;

class SyncManagerService$9
  extends ContentObserver
{
  final SyncManagerService service;

  SyncManagerService$9(SyncManagerService service, Handler handler)
  {
    super(handler);
    this.service = service;
  }
  
  @Override
  public void onChange(boolean selfChange)
  {
    super.onChange(selfChange);
    this.service.getContentResolver().unregisterContentObserver(this);
  }
}
