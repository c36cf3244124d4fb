/*
 * Connects Android's binding callbacks to the service's shared ServiceRef. On connect it stores
 * the RPC interface and wakes every thread waiting on that object. On disconnect it clears the
 * reference.
 */
package com.bridato.syncdrive.android.model.nab;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.torsavio.android.sync.rpc.ISyncManager$Stub;

class SyncManagerService$1 implements ServiceConnection {
    final SyncManagerService service;

    SyncManagerService$1(SyncManagerService service) {
        this.service = service;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder boundService) {
        try {
            // Setting and notifying under ServiceRef's own monitor means any thread waiting on it
            // sees the new interface once it wakes.
            synchronized (this.service.ServiceRef) {
                this.service.ServiceRef.set(ISyncManager$Stub.asInterface(boundService), true);
                this.service.ServiceRef.notifyAll();
            }
        } catch (Throwable e) {
            // If storing fails, the failure is only logged, and waiting threads are not notified.
            this.service.mLog.errorWithThrowable(SyncManagerService.TAG, SyncManagerService.TAG, e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        this.service.ServiceRef.set(null, false);
    }
}
