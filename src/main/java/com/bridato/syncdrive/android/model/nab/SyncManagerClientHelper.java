/*
 * Keeps one process-wide handle to a locally bound sync manager service and hands it to callers,
 * binding on demand. The constructor stores the context and both intents in static fields and
 * starts a bind. A background task calls bindService and waits, while the static connection
 * publishes the manager into a marked atomic reference and wakes every waiter on its monitor.
 * getSyncManager blocks on that monitor until the mark is set or its deadline passes.
 * bindInProgress keeps a second bind task from starting while one is running.
 */
package com.bridato.syncdrive.android.model.nab;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicMarkableReference;

import javax.inject.Inject;

public final class SyncManagerClientHelper {

    private static final String SYNC_SERVICE_SUFFIX = ".sync.rpc.ISyncManager";
    public static final String TAG = "SyncManagerClientHelper";

    /**
     * The mark means a connected manager is published; callers test isMarked rather than comparing
     * the reference with null.
     */
    static final AtomicMarkableReference<SyncManager> SyncMgrRef
            = new AtomicMarkableReference<SyncManager>(null, false);
    static Context context = null;
    static Intent SrvcBindIntent = null;
    private static Intent syncSrvcBindIntent = null;
    static AtomicBoolean bindInProgress = new AtomicBoolean(false);
    @Inject
    protected Log mLog;

    /**
     * With a null context no static state is set and no bind is started.
     */
    public SyncManagerClientHelper(Context context) {
        if(context!=null) {
            SyncManagerClientHelper.context = context;
            SrvcBindIntent
                    = new Intent(context, SyncManagerService.class);
            // Builds the action from the package name plus the suffix and limits the intent to
            // this app's own package.
            syncSrvcBindIntent = new Intent(context.getPackageName() + SYNC_SERVICE_SUFFIX).setPackage(context.getPackageName());
            rebindWithSyncManager();
        }
    }

    /**
     * The fast path returns the published manager without locking; otherwise it waits up to 3000
     * ms.
     */
    public SyncManager getSyncManager() throws NabException {
        if(!SyncMgrRef.isMarked()) {
            return getSyncManager(3000);
        } else {
            return SyncMgrRef.getReference();
        }
    }

    /**
     * retryAllowed is not read; this always waits up to 60000 ms.
     */
    public SyncManager getSyncManager(boolean retryAllowed) throws NabException {
        return getSyncManager(60000);
    }

    public SyncManager getSyncManager(long timeOut) throws NabException {
        if(!SyncMgrRef.isMarked()) {
            rebindWithSyncManager();

            // The deadline is fixed once, so wakeups and failed probes only shrink the remaining
            // wait. With timeOut 3000 and a wake after 1200 ms, remainTime is 1800.
            long absTimeOut = System.currentTimeMillis() + timeOut;
            synchronized (SyncMgrRef) {
                long remainTime;
                while((remainTime = absTimeOut - System.currentTimeMillis()) > 0) {
                    if (SyncMgrRef.isMarked()) {
                        try {
                            // Probe the bound service before handing it out
                            SyncMgrRef.getReference().isSyncServiceProvisioned();
                            return SyncMgrRef.getReference();
                        } catch (Throwable t) {
                            // A failing probe falls through to wait again instead of returning.
                            t.printStackTrace();
                        }
                    }
                    try {
                        SyncMgrRef.wait(remainTime);
                    } catch (InterruptedException e) {
                        // An interrupt is swallowed and the loop keeps waiting until the deadline.
                        e.printStackTrace();
                    }
                }
                throw new NabException("Could not connect to NAB Service.");
            }
        } else {
            return SyncMgrRef.getReference();
        }
    }

    private void rebindWithSyncManager() {
        // compareAndSet lets only one of several concurrent callers start a bind task.
        if (!SyncMgrRef.isMarked() && bindInProgress.compareAndSet(false, true)) {
            context.startService(SrvcBindIntent);
            context.startService(syncSrvcBindIntent);
            final BASyncManagerBindTask task = new BASyncManagerBindTask(this, mLog);
            task.execute();
        }
    }

    public void unbindSyncManager() {
        try {
            context.unbindService(baSyncMgrConnection);
        } catch (IllegalArgumentException ignore) {
            // Connection was not bound.
        }
        // Clearing the reference and mark makes the next getSyncManager rebind.
        SyncMgrRef.set(null, false);
        context.stopService(SrvcBindIntent);
        context.stopService(syncSrvcBindIntent);
    }

    final static ServiceConnection baSyncMgrConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            try {
                synchronized (SyncMgrRef) {
                    // A binder that is not the local binder makes this cast throw, which is caught
                    // and logged below.
                    SyncManagerService.SyncManagerLocalBinder localBinder = (SyncManagerService.SyncManagerLocalBinder) service;
                    SyncManager syncMgr = localBinder.getService();
                    // This publishes only when nothing is held, so a repeated connection keeps the
                    // existing manager. notifyAll wakes both getSyncManager callers and the bind
                    // task.
                    SyncMgrRef.compareAndSet(null, syncMgr, false, true);
                    SyncMgrRef.notifyAll();
                }
            } catch (Throwable ignore) {
                android.util.Log.d(TAG, "SyncManagerClientHelper", ignore);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            SyncMgrRef.set(null, false);
        }
    };

    static class BASyncManagerBindTask extends AsyncTask<Void, Void, Void> {

        private final SyncManagerClientHelper helper;


        BASyncManagerBindTask(SyncManagerClientHelper helper, Log log) {
            super(log);
            this.helper = helper;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            return bindAndAwaitService();
        }

        private static Void bindAndAwaitService() {
            // If the callback already ran before the lock was taken, the marked check returns at
            // once. Otherwise wait releases the monitor until notifyAll or 60000 ms.
            context.bindService(SrvcBindIntent, baSyncMgrConnection, Context.BIND_AUTO_CREATE);

            long timeOut = 60000;
            synchronized (SyncMgrRef) {
                if (SyncMgrRef.isMarked()) {
                    return null;
                }

                try {
                    SyncMgrRef.wait(timeOut);
                } catch (InterruptedException ignore) {
                    ignore.printStackTrace();
                }
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void unused) {
           super.onPostExecute(unused);
            // The flag is cleared even if the wait timed out, so a later getSyncManager can start
            // a new bind.
            bindInProgress.set(false);
        }

    }

}
