/*
 * Runs a contacts-sync cloud and the app's sync services inside one Robolectric process for the
 * job tests. start() must run first. It resets the client helper's static binding state, starts
 * the cloud and registers both services and a user with it. It then creates the engine and manager
 * services and wires their binders into the shadow application so binds resolve to them. Tests
 * then call signIn, provision or call, each of which sends a NAB action through the app's handler
 * and turns the main looper until a Result arrives. runStartedServices delivers queued start
 * commands, and stop() undoes start() and clears the static state again.
 */
package com.bridato.syncdrive.android.model.nab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.torsavio.android.contactSync.ContactsSyncTest;
import com.torsavio.android.sync.service.SyncService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.cloud.CloudStandIn;
import standin.cloud.SyncMlStandIn;
import standin.cloud.WsgStandIn;

/**
 * The contacts cloud for the job tests: the WSG and SyncML stand-ins on the cloud stand-in's port,
 * a user registered with the gateway, and the app's SyncManagerService started as the platform
 * starts it, binding the engine's SyncService for real. NAB calls go through the app's
 * NabSyncServiceHandler with NabActions codes, the main looper turning while they run.
 */
public final class NabCloud {

    /**
     * The same credentials are added to wsg in start() and sent by signIn(), so the sign-in
     * matches the user that was added.
     */
    public static final String USER = "5550001234";
    public static final String PASSWORD = "secret";

    public CloudStandIn cloud;
    public SyncMlStandIn syncMl;
    public WsgStandIn wsg;
    private ServiceController<SyncManagerService> manager;
    private ServiceController<SyncService> engine;

    public void start() throws Exception {
        // Set before any service is built, and cleared again by stop().
        System.setProperty("robolectric.bindRealServices", "true");
        // A new process: no manager bound and no bind under way from an earlier run in this JVM.
        SyncManagerClientHelper.SyncMgrRef.set(null, false);
        SyncManagerClientHelper.bindInProgress.set(false);
        // Registers the test's contacts provider class under the contacts authority, so resolver
        // calls on that authority reach it.
        Robolectric.setupContentProvider(ContactsSyncTest.DeviceContacts.class, ContactsContract.AUTHORITY);
        cloud = startCloud();
        syncMl = new SyncMlStandIn();
        wsg = new WsgStandIn(syncMl);
        // wsg is built on syncMl, and both register with the one cloud, so the cloud serves both
        // on its port.
        syncMl.register(cloud);
        wsg.register(cloud);
        wsg.addUser(USER, PASSWORD);

        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The platform runs the start command the client helper sends before it binds.
        Application app = RuntimeEnvironment.getApplication();
        // The engine's binding is keyed on this intent: an action made of the package name plus
        // ".sync.rpc.ISyncManager", limited to this package.
        Intent bind = new Intent(app.getPackageName() + ".sync.rpc.ISyncManager").setPackage(app.getPackageName());
        engine = Robolectric.buildService(SyncService.class, bind).create();
        // Registered before SyncManagerService is built, so from then on any bind for this intent
        // receives the engine's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, SyncService.class), engine.get().onBind(bind));
        Intent intent = new Intent(app, SyncManagerService.class);
        // startCommand(0, 1) delivers one start with flags 0 and start id 1.
        manager = Robolectric.buildService(SyncManagerService.class, intent).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, SyncManagerService.class), manager.get().onBind(intent));
        // The platform connects the app's binding; a bind task an earlier run in this JVM left
        // waiting on the serial executor wakes and ends.
        SyncManagerClientHelper.baSyncMgrConnection.onServiceConnected(
                new ComponentName(app, SyncManagerService.class), manager.get().onBind(intent));
    }

    /** The port may still be held by another run on this machine for a while. */
    private static CloudStandIn startCloud() throws Exception {
        // Retries every 200 ms for up to 60 s, about 300 tries, and rethrows the last
        // BindException once the deadline passes. Any other failure ends the loop at once.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                return CloudStandIn.start(CloudStandIn.PORT);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    public void stop() {
        // manager is null when start() did not get as far as building it; in that case only a
        // cloud that was started is stopped.
        if (manager == null) {
            if (cloud != null) {
                cloud.stop();
            }
            return;
        }
        try {
            manager.get().unbindSyncService();
        } catch (RuntimeException e) {
            // never bound
        }
        // The manager is destroyed before the engine. The helper's statics are then reset so a
        // later start() begins unbound.
        manager.destroy();
        engine.destroy();
        SyncManagerClientHelper.SyncMgrRef.set(null, false);
        SyncManagerClientHelper.bindInProgress.set(false);
        cloud.stop();
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * Does the platform's part for the services the app started since the last call: each start
     * command reaches the running SyncManagerService or engine service its intent resolves to.
     */
    public int runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        int started = 0;
        Intent intent;
        // Drains every start the app queued since the last drain. Intents that resolve to another
        // service, or to nothing, are taken off the queue and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            android.content.pm.ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            String name = info == null ? null : info.serviceInfo.name;
            if (SyncManagerService.class.getName().equals(name)) {
                // Start ids count from 1 within each call. For example, two starts for the manager
                // and one for an unknown service give ids 1 and 2 and a return of 2.
                manager.get().onStartCommand(intent, 0, ++started);
            } else if (SyncService.class.getName().equals(name)) {
                engine.get().onStartCommand(intent, 0, ++started);
            }
        }
        return started;
    }

    /** Signs in as the sign-in screen does: the account summary, with the user's credentials. */
    public Map<String, Object> signIn() throws Exception {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("loginUsername", USER);
        data.put("loginPassword", PASSWORD);
        data.put("accountName", USER);
        data.put("PARAM_GET_TOKEN_FROM_WIFI_SCREEN", true);
        return call(NabActions.GET_ACCOUNT_SUMMARY, data);
    }

    /**
     * Creates the account as the sign-up's last step does (service call 4). The engine waits 30 s
     * before it polls a new account's summary; that wait is cut short (its sleep ends early when
     * the worker is interrupted).
     */
    public Map<String, Object> provision(String email, String featureCode) throws Exception {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("email", email);
        data.put("featureCode", featureCode);
        // The waker runs before the call starts, and the finally stops it even if the call throws.
        Thread waker = wakeProvisioningPoll();
        try {
            return call(NabActions.CREATE_ACCOUNT, data);
        } finally {
            waker.interrupt();
        }
    }

    /** Interrupts the engine's worker while it sleeps before polling a new account. */
    public static Thread wakeProvisioningPoll() {
        Thread waker = new Thread(new Runnable() {
            @Override
            public void run() {
                // Every 20 ms, scans all threads and interrupts any whose top four frames include
                // a method named createNewAccount. The same thread may be interrupted again on
                // each pass for as long as it stays there.
                while (!Thread.currentThread().isInterrupted()) {
                    for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                        StackTraceElement[] trace = thread.getValue();
                        for (int i = 0; i < trace.length && i < 4; i++) {
                            if (trace[i].getMethodName().equals("createNewAccount")) {
                                thread.getKey().interrupt();
                            }
                        }
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        // Daemon, so a waker that is never interrupted cannot keep the JVM alive.
        waker.setDaemon(true);
        waker.start();
        return waker;
    }

    /** Runs one NAB action through the app's handler and waits for its result. */
    public Map<String, Object> call(int action, Map<String, Object> params) throws Exception {
        final Result result = new Result();
        // The outcome is read from the Result callbacks, which await polls for up to 60 s.
        handlerFactory().newNabSyncServiceHandler(result).makeServiceCall(action, params);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.done;
            }
        }, 60000);
        // A failure is rethrown as the NabException the handler reported. Otherwise the success
        // data is returned as the handler passed it.
        if (result.failure != null) {
            throw result.failure;
        }
        return result.data;
    }

    /** Turns the main looper until the condition holds, for up to the given time. */
    public static void await(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so a condition that already holds returns
        // without waiting. On timeout an AssertionError is thrown, and an exception from the
        // condition itself propagates.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One more idle after success runs any tasks posted while the last callback was being
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static NabSyncServiceHandlerFactory handlerFactory() throws Exception {
        // field.get throws if the running application is not a SyncDrive.
        Field field = SyncDrive.class.getDeclaredField("mNabSyncServiceHandlerFactory");
        field.setAccessible(true);
        return (NabSyncServiceHandlerFactory) field.get(RuntimeEnvironment.getApplication());
    }

    private static final class Result implements NabResultHandler {
        /**
         * Volatile because the callbacks may run on a different thread from the polling one. data
         * or failure is written before done, so once done reads true, that value is visible.
         */
        volatile boolean done;
        volatile Map<String, Object> data;
        volatile NabException failure;

        @Override
        public void onNabCallSuccess(int nabAction, Map<String, Object> resultData) {
            data = resultData;
            done = true;
        }

        @Override
        public void onNabCallFail(NabException exception) {
            failure = exception;
            done = true;
        }
    }
}
