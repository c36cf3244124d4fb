/*
 * Connects the app to a separate sync engine, bound through the ISyncManager binder interface, and
 * handles start commands that either trigger a sync or run a provisioning flow. Each wrapper for a
 * remote operation calls performServiceOperation. That method binds on demand through
 * initNabSyncManager, picks the matching remote call, keeps the returned IOperation in cOperation,
 * then starts and joins it. isValidResult turns an engine failure code into a NabException.
 * handleOperationException then refreshes tokens through getAppTokens and retries once, or
 * reroutes the user, or rethrows. The connection reference, the last operation, the in-progress
 * flag and the cached token result are fields shared by calling threads, helper threads and
 * AsyncTasks; initiateSyncNow is the only synchronized operation. Settings live in several
 * SharedPreferences files and in the provider's settings table.
 */
package com.bridato.syncdrive.android.model.nab;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import com.torsavio.android.sync.provider.Dataclasses$DataclassStatistics;
import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.IOperationObserver;
import com.torsavio.android.sync.rpc.ISyncManager;
import com.torsavio.android.sync.rpc.ISyncManager$Stub;
import com.torsavio.android.sync.rpc.ISyncProgressListener;
import com.torsavio.android.sync.rpc.ISyncProgressListener$Stub;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.model.application.LcidChangeListener;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.atp.NabAtpHelper;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.UserEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.RestoreNotificationTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.model.nab.Util.SncConfigTask;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicMarkableReference;

import javax.inject.Inject;
import javax.inject.Provider;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;
import com.bridato.syncdrive.android.ui.R;

/**
 * Runs as a sticky started service and also returns SyncManagerLocalBinder to in-process clients.
 * Most operation methods block: they wait in IOperation.join and may sleep up to two seconds in
 * initNabSyncManager. Callers should therefore use a worker thread. The connection callbacks that
 * initNabSyncManager waits for are delivered on the main thread, so calling these methods from the
 * main thread also keeps the connection from arriving.
 */
public class SyncManagerService extends InjectedService implements Constants, SyncManager {

    @Inject
    Log mLog;

    @Inject
    Provider<PackageSignatureHelper> mPackageSignatureHelperProvider;

    @Inject
    UserEndPoint mUserEndPoint;

    @Inject
    PreferencesEndPoint mPreferencesEndPoint;

    @Inject
    SyncUtils mSyncUtils;

    @Inject
    AtpHelper mAtpHelper;

    @Inject
    AuthenticationStorage mAuthenticationStorage;

    @Inject
    ApiConfigManager mApiConfigManager;

    @Inject
    LcidChangeListener mLcidChangeListener;

    @Inject
    RestoreNotificationTaskFactory mRestoreNotificationTaskFactory;

    /**
     * Receives the numeric event codes this class reports (for example 13, 14, 15, 433, 32235 and
     * the constants below) through onCountChanged, onItemCountChanged, onProgressChanged and
     * onStatusMessage.
     */
    @Inject
    SyncListener mSynclistener;

    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;

    @Inject
    PackageNameHelper mPackageNameHelper;

    @Inject
    NotificationCreator mNotificationCreator;

    @Inject
    NabUtil mNabUtil;

    static final String TAG = SyncManagerService.class.getSimpleName();

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. This is the length of the window in which at most three
     * reprovision runs may start.
     */
    private static final long MILLIS_IN_DAY = 24 * 60 * 60 * 1000;

    /**
     * Compared with '>' in onStartCommand, so stored counts 0 through 9 can still pass the gate.
     * Ten runs can therefore get through in total; once the count reaches 10, every later request
     * stops at the gate.
     */
    private static final int MAX_NB_RETRY = 9;

    private static final int NB_RETRY_PER_DAY = 3;

    /**
     * Appended to the package name from PackageNameHelper to form the action of SrvcBindIntent,
     * which selects the sync engine service inside this package.
     */
    private static final String SYNC_SERVICE_SUFFIX = ".sync.rpc.ISyncManager";

    /**
     * Set by initiateSyncNow, either from the map's accountName entry or from an MDN lookup.
     * handleOperationException reads it to refresh contact statistics after a retried SYNC_NOW
     * succeeds.
     */
    java.lang.String accountName;

    /**
     * When this key is present in initiateSyncNow's configurationMap, a failed sync skips
     * handleOperationException, so no token refresh or retry happens. Only the key's presence is
     * tested.
     */
    private static final String NO_RETRY_KEY = "VZCHUX-54";

    /**
     * 360,000 ms, which is six minutes. A reprovision DO_PROVISION request that arrives sooner
     * than this after the last accepted one is dropped.
     */
    private static final long INTERVAL_BETWEEN_RETRY_MS = 360000L;

    /**
     * Static, and rebuilt on every onStartCommand. bindSyncService and stopService both use it, so
     * it is null until the service has received at least one start command in this process.
     */
    private static Intent SrvcBindIntent;

    /**
     * Result of the last doGetTokens join in getAppTokens. The next getAppTokens call reads it to
     * decide whether to send the user straight to the login screen. handleSuspendedCase also
     * returns it. Several wrappers declare a local of the same name that hides this field.
     */
    OperationResult result;

    /**
     * Time at which the last doGetTokens operation returned. A getAppTokens call within 10,000 ms
     * of it can be answered from the cached failure without contacting the engine.
     */
    long lastGetTokenSaveTime;

    /**
     * The IOperation started most recently by any method. cancelOngoingSyncOp cancels it and
     * isTaskOngoing reads its state, so both act on whichever operation was started last, not on a
     * particular caller's operation.
     */
    private IOperation cOperation;

    /**
     * Returned by onBind for every bind intent. In-process clients cast it to
     * SyncManagerLocalBinder to reach this instance directly.
     */
    private final android.os.IBinder SyncManagerBinder = new SyncManagerService.SyncManagerLocalBinder(this);

    /**
     * The mark means "connected". Code checks isMarked() rather than the reference, so a
     * disconnect (null, false) sends the next operation back through initNabSyncManager.
     */
    final AtomicMarkableReference<ISyncManager> ServiceRef = new AtomicMarkableReference<ISyncManager>(null, false);

    /**
     * Guards against starting a second bind while one is pending. It is set in initNabSyncManager
     * and cleared when the connection arrives or the wait for it runs out.
     */
    final AtomicBoolean syncServiceBindInProgress = new AtomicBoolean(false);

    /**
     * Set when a token request fails with code 3 while an IAuthInterface callback is supplied, and
     * cleared once the account summary succeeds without a forced logout. While it is set and the
     * last result failed, getAppTokens short-circuits calls that come within 10 s.
     */
    private boolean USER_IS_NOT_AUTHENTICATED_NEED_CREDENTIALS = false;

    /**
     * True when the current DO_PROVISION intent carries the hybrid_hux_reprovision extra. Only the
     * extra's presence counts, not its value.
     */
    boolean reprovision = false;

    /**
     * Start time of the last DO_PROVISION request that was not dropped, whether a reprovision or
     * an initial one. It is kept only in memory, so it starts at 0 in each new process and the
     * first reprovision there is never dropped.
     */
    private long lastDoProvisionTime = 0;

    public static final int CONTACTS_NOTIFICATION_ID = 1;

    /** The contacts_backup_status of a finished contacts backup (1 is started, 3 failed). */
    private static final int BACKUP_FINISHED = 2;

    /** Reported when the contacts statistics were refreshed after a sync: the backup-ok notice. */
    private static final int DATACLASS_SYNC_PROGRESS = 14;

    /** Reported when the retry window after a failed initial sync ended without a sync. */
    private static final int SYNC_TIMER_COMPLETED = 32236;

    /**
     * Set to true just before an operation starts and to false in the finally block of most
     * wrappers. It is one flag for the whole service, so it does not tell concurrent operations
     * apart.
     */
    private boolean isSyncOpInProgress;

    /**
     * Receives the result of bindSyncService. initNabSyncManager polls ServiceRef for the mark
     * this callback sets.
     */
    private final ServiceConnection syncServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Publishes the proxy and the connected mark together in one atomic step, so readers
            // never see a mark without its reference.
            ServiceRef.set(ISyncManager$Stub.asInterface(service), true);

            // The flag is reset on a successful connect, or in initNabSyncManager when the wait
            // for a connection runs out, so a later call can start a new bind task.
            syncServiceBindInProgress.set(false);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the mark so the next operation starts a new bind through initNabSyncManager.
            // The bind-in-progress flag is already false after the earlier connect, so a new bind
            // task can start.
            ServiceRef.set(null, false);
        }
    };

    /**
     * Set by checkForContactsRestore when contacts sync is on. If the next initiateSyncNow fails
     * while it is set, the method reports 32235 and starts the timer instead of retrying. The
     * finally block clears the flag unless the timer was started.
     */
    boolean retryContactSyncIfInitialSyncFromHHFailed = false;

    /**
     * Runs on its own thread started by initiateSyncNow. It sleeps 6 × 60 × 1000 = 360,000 ms; an
     * interrupt only ends the sleep early. It reports SYNC_TIMER_COMPLETED only if no later sync
     * has cleared the flag in the meantime.
     */
    private Runnable timer = new Runnable() {

        @Override
        public void run() {
            try {
                Thread.sleep(6 * 60 * 1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (retryContactSyncIfInitialSyncFromHHFailed) {
                mSynclistener.onCountChanged(SYNC_TIMER_COMPLETED);
                retryContactSyncIfInitialSyncFromHHFailed = false;
            }

        }
    };

    /**
     * Handles two intent actions: a receiver-triggered sync and a provisioning request. Every
     * path, including the early exits, returns START_STICKY, so the system restarts the service
     * after it is killed. The intent may then be null, and in that case only the bind intent is
     * rebuilt.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        boolean allowSync = true;
        super.onStartCommand(intent, flags, startId);
        // Rebuilt on each start so that bindSyncService and stopService have an intent pointing at
        // this package's sync engine. Setting the package keeps the action from resolving to
        // another app.
        SrvcBindIntent = new Intent(mPackageNameHelper.getPackageName() + SYNC_SERVICE_SUFFIX).setPackage(getPackageName());
        if (intent != null && intent.getAction() != null) {
            // Receiver path. The intent extras are forwarded unchanged as the sync configuration,
            // provided the receiver flag is set and neither of the checks below blocks the sync.
            if (intent.getAction().equalsIgnoreCase("com.minonia.android.sync.contentHub.service.ReceiverAction")) {
                final Bundle data = intent.getExtras();
                boolean isReceiver = data.getBoolean("SYNC_RECEIVER");
                if (isReceiver) {
                    Intent opTrigger = data.getParcelable("OP_TRIGGER");
                    // The OP_TRIGGER extra is itself an Intent. Its sync type defaults to 0 when
                    // absent, and 0 skips the background-data test below.
                    int syncType = opTrigger.getIntExtra("com.torsavio.android.sync.extra.SYNC_TYPE", 0);
                    // For sync type 2 with background data turned off, the sync is blocked only
                    // when the stored contacts sync statistic is 0. A nonzero value lets it run
                    // anyway.
                    if (syncType == 2 && !isBGDataAllowed()) {
                        if (mNabUtil.getContactsSyncStatsFromDatabase() == 0) {
                            allowSync = false;
                        }
                    }
                    // A detected MDN change always blocks the sync and reports code 15, even when
                    // the previous checks allowed it.
                    if (mNabUtil.isMDNChangeDetected()) {
                        mSynclistener.onCountChanged(15);
                        allowSync = false;
                    }
                    if (allowSync) {
                        // Runs on a new thread because initiateSyncNow binds, sleeps and joins the
                        // remote operation. Doing that inside onStartCommand would block the main
                        // thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Map<String, Object> configurationMap = new HashMap<String, Object>();
                                // Every extra, including SYNC_RECEIVER and OP_TRIGGER, is copied
                                // into the map that reaches the engine's doSynchronize call.
                                for (String key : data.keySet()) {
                                    configurationMap.put(key, data.get(key));
                                }
                                try {
                                    // Passes no listener or observer. Failures are only printed
                                    // here because initiateSyncNow already did its own retry or
                                    // timer handling before throwing.
                                    initiateSyncNow(configurationMap, null, null);
                                } catch (NabException e) {
                                    e.printStackTrace();
                                }
                            }

                        }).start();
                    }
                }
            }
            else if ("com.minonia.hh.DO_PROVISION".equals(intent.getAction())) {
                mLog.verbose("HYBRID_HUX", "%s received", "com.minonia.hh.DO_PROVISION");
                // 0 means settings were applied and the follow-up work (service stop, update
                // check, account summary) should run. Each path below that applies settings sets
                // it to 0.
                int settingsStatus = 1;

                Bundle doProvisionExtras = intent.getExtras();
                reprovision = doProvisionExtras.containsKey("hybrid_hux_reprovision");
                // skip if the app is trying to provision multiple times within the 6 mins time frame
                if (reprovision && lastDoProvisionTime > System.currentTimeMillis() - INTERVAL_BETWEEN_RETRY_MS) {
                    mLog.verbose("HYBRID_HUX", "Skip doProvision request as the previous was within 6 min");
                    return START_STICKY;
                }
                else {
                    lastDoProvisionTime = System.currentTimeMillis();
                }

                SharedPreferences sharedPreferences = getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
                // Only the presence of the key matters. Its absence selects the path that resets
                // the app and keeps its dataclass settings.
                boolean provisionWithNewApp = sharedPreferences.contains("provision_with_new_app");

                // reprovision case
                if (reprovision) {
                    // Already provisioned: nothing to do. This exit comes before the retry
                    // counter, so it does not use up one of the retry slots.
                    boolean isProvisioned = mNabUtil.isStateProvisioned();
                    if (isProvisioned) {
                        return START_STICKY;
                    }
                    else {
                        // Copies every dataclass setting from the provider, resets the app through
                        // the engine, then writes the copies back. Without the copy, the reset
                        // would lose the user's sync choices.
                        if (!provisionWithNewApp) {
                            mLog.verbose("HYBRID_HUX",
                                    "Provisioned with old app so reset the app and restore settings");
                            ContentResolver cr = getContentResolver();
                            Cursor c = Settings$SettingsTable.getSettingsDataClassesCursor(cr, false);

                            Map<String, Integer> oldApp_dataclass_preferences;
                            // Sized one larger than the cursor's row count to leave room for the
                            // is.wifi.on entry added after the loop.
                            oldApp_dataclass_preferences = new HashMap<String, Integer>(c.getCount() + 1);

                            while (c.moveToNext()) {
                                String key = c.getString(c.getColumnIndex("name"));
                                oldApp_dataclass_preferences.put(key,
                                        Integer.valueOf(c.getInt(c.getColumnIndex("value"))));
                            }
                            // Closed before resetApp so the cursor is not held open while the
                            // engine resets its data.
                            c.close();

                            // also save is.wifi.on for the old app
                            Integer isWifiOn = Settings$SettingsTable.getIntSetting(cr, "is.wifi.on");
                            // Saved with the other settings so the loop after the reset writes it
                            // back too.
                            oldApp_dataclass_preferences.put("is.wifi.on", isWifiOn);

                            try {
                                // Blocks until the engine finishes the reset. A failure is printed
                                // and the restore still runs, so the saved settings are written
                                // back either way.
                                resetApp(new HashMap<String, Object>(), null);
                            } catch (NabException e) {
                                e.printStackTrace();
                            }

                            // restore the dataclasses preferences (e.g. contact sync, call logs, SMS-MMS
                            // backup, etc)
                            for (Map.Entry<String, Integer> tmp : oldApp_dataclass_preferences.entrySet()) {
                                ContentProviderUtils.createOrUpdateSetting(cr, tmp.getKey(), tmp.getValue());
                            }
                            // Writes app.state 2, the same value that
                            // parseJsonInputAndUpdateSettings writes after applying settings.
                            ContentProviderUtils.createOrUpdateSetting(cr, "app.state", 2);
                        }
                        // Reached for every unprovisioned reprovision, whether or not the old-app
                        // restore ran, so the follow-up steps always run for it.
                        settingsStatus = 0;
                    }
                }
                // initial provision case
                else {
                    try {
                        SharedPreferences.Editor editor = getSharedPreferences("hux_prefs", Context.MODE_PRIVATE).edit();
                        // Committed before the selections are parsed, so the flag stays set even
                        // if parsing fails.
                        editor.putBoolean("provision_from_hybrid_hux", true).commit();

                        String SEND_SELECTIONS = intent.getStringExtra("SEND_SELECTIONS");
                        // A missing SEND_SELECTIONS extra is read as an empty object, so
                        // settingsStatus stays 1 and nothing more happens after the counter
                        // update.
                        JSONObject jsonObject = new JSONObject(SEND_SELECTIONS == null ? "{}" : SEND_SELECTIONS);
                        if (jsonObject.length() <= 0) {
                            settingsStatus = 1;
                        }
                        else {
                            parseJsonInputAndUpdateSettings(jsonObject);
                            settingsStatus = 0;
                        }
                    } catch (JSONException | NumberFormatException e1) {
                        e1.printStackTrace();
                    }
                }

                int reprovision_retry_count =
                        getSharedPreferences("hux_prefs", Context.MODE_PRIVATE).getInt("reprovision_retry_count", 0);
                long current_time = System.currentTimeMillis();
                long last_retry_timestamp =
                        getSharedPreferences("hux_prefs", Context.MODE_PRIVATE).getLong("reprovision_last_retry_timestamp", 0);

                // Only re-provision 3 times a day (category of 24h) and cap it at 9
                if (reprovision_retry_count > MAX_NB_RETRY || reprovision_retry_count % 3 == 0
                        && last_retry_timestamp > current_time - MILLIS_IN_DAY) {
                    mLog.verbose("HYBRID_HUX", "Either max retry reached, or the max attempt per day");
                    return START_STICKY;
                }
                else {
                    // record the start of a new 24h retry window
                    if (reprovision_retry_count % 3 == 0) {
                        SharedPreferences.Editor editor = getSharedPreferences("hux_prefs", Context.MODE_PRIVATE).edit();
                        editor.putLong("reprovision_last_retry_timestamp", System.currentTimeMillis()).commit();
                    }
                }

                SharedPreferences.Editor editor = getSharedPreferences("hux_prefs", Context.MODE_PRIVATE).edit();
                // Each request that gets past the gate uses up a slot, including requests whose
                // settingsStatus stayed 1 and which do nothing more.
                editor.putInt("reprovision_retry_count", ++reprovision_retry_count).commit();

                if (settingsStatus == 0) {
                    // When mNabUtil reports this contacts service as not enabled, its setting row
                    // is forced to 0 before the follow-up work starts.
                    boolean is_service_running = mNabUtil.isGoogleContactEnabled();
                    if (!is_service_running) {
                        ContentValues values = new ContentValues();
                        values.put("name", "google.contacts.sync");
                        values.put("value", Integer.valueOf(0));

                        Settings$SettingsTable.updateSettingByName(getContentResolver(),
                                "google.contacts.sync", values);
                    }
                    // Runs off the main thread because huxPostUpdateCheck eventually calls
                    // getAppTokens, which binds and joins. stopService runs first, before the
                    // update check.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            stopService();

                            huxPostUpdateCheck();

                            return null;
                        }
                    }.execute();
                }
            }
        }

        return START_STICKY;
    }

    /**
     * Stops this service and the engine service named by SrvcBindIntent. It needs onStartCommand
     * to have built that intent first.
     */
    final void stopService() {
        stopSelf();
        stopService(SrvcBindIntent);
    }

    /**
     * Runs the token or update check and the account-summary fetch in an order that depends on
     * whether FEATURE_CODE is stored. Without a feature code, the summary task starts first; with
     * one, the update task starts first and the summary task after it. Both run in the background,
     * so this method returns at once.
     */
    final void huxPostUpdateCheck() {
        boolean featureCodeFound = true;
        SharedPreferences featureCodeSharedPreferences = getSharedPreferences("hux_prefs", Context.MODE_PRIVATE);
        String featureCode = featureCodeSharedPreferences.getString("FEATURE_CODE", null);
        if (featureCode == null) {
            mLog.debug("HYBRID_HUX", "missing featureCode.  get the acct details first, then provision");
            featureCodeFound = false;
            getAccountSummaryAsyncTask();
        }
        Map<String, Object> headerMap = new HashMap<String, Object>();

        // The app identifier and, when a separate client package is found, BA_INSTALLED = true go
        // to the engine as the configuration map.
        headerMap.put("X-SNCR-APP-ID", mApiConfigManager.getApplicationIdentifier());
        if (mNabUtil.checkPackagesIfBaClientInstalled()) {
            headerMap.put("BA_INSTALLED", true);
        }

        new AsyncTask<Map<String, Object>, Void, Void>() {

            @Override
            protected Void doInBackground(Map<String, Object>... params) {
                mLog.debug("HYBRID_HUX", "calling checkforupdates for hybrid hux");
                try {
                    // getAppTokens sends this map to doGetTokens. It consults the operation type
                    // only when the engine asks for credentials, and there only to compare it with
                    // SYNC_NOW.
                    getAppTokens(params[0], null, SyncServiceOperationType.DO_UPDATES_CHECK);
                } catch (NabException e) {
                    e.printStackTrace();
                }

                return null;
            }

        }.execute(headerMap);

        if (featureCodeFound) {
            mLog.debug("HYBRID_HUX",
                    "featureCode was found.  provision first, then get acct summary for signup object info.");
            getAccountSummaryAsyncTask();
        }
    }

    /**
     * Stores an int in hux_prefs. commit() writes synchronously, so the value is on disk before
     * the method returns.
     */
    final void updateHybridHuxPreferences(java.lang.String name, int value) {
        SharedPreferences.Editor editor = getSharedPreferences("hux_prefs", Context.MODE_PRIVATE).edit();
        editor.putInt(name, value).commit();
    }

    /**
     * Writes each key of the selections object to the provider settings table as 0 or 1, then sets
     * app.state 2. For is.wifi.on the numeric value is inverted: "0" gives 1 and any other number
     * gives 0. Other keys give 1 only for "true", ignoring case. Example:
     * {"contacts.sync":"true","is.wifi.on":"1"} gives contacts.sync 1 and is.wifi.on 0. A
     * non-numeric is.wifi.on throws NumberFormatException, and app.state is then not written.
     */
    private void parseJsonInputAndUpdateSettings(JSONObject jsonObject) throws JSONException {
        boolean hasValue;
        Iterator<?> keys = jsonObject.keys();
        ContentResolver mContentResolver = getContentResolver();

        while (keys.hasNext()) {
            java.lang.String key = (String) keys.next();
            java.lang.String stringValue = jsonObject.getString(key);
            ContentValues values = new ContentValues();
            values.put("name", key);
            hasValue = key.equals("is.wifi.on") ? (Integer.parseInt(stringValue) != 0 ? false : true)
                    : (Boolean.parseBoolean(stringValue));
            values.put("value", Integer.valueOf(hasValue ? 1 : 0));
            Settings$SettingsTable.updateSettingByName(mContentResolver, key, values);
        }
        ContentProviderUtils.createOrUpdateSetting(mContentResolver, "app.state", 2);
    }

    /**
     * Fetches the account summary in the background (SyncManagerService$5), sending the HHUX marker
     * header; it keeps the feature code and the sign-up object.
     */
    private void getAccountSummaryAsyncTask() {
        Map<String, Object> accountSummaryHeader = new HashMap<String, Object>();

        // A missing identifier is logged, and the request still goes out with only the HHUX entry.
        if (mApiConfigManager.getApplicationIdentifier() != null) {
            accountSummaryHeader.put("X-SNCR-APP-ID", mApiConfigManager.getApplicationIdentifier());
        }
        else {
            mLog.error("HYBRID_HUX", "%s is null and not added to the map, investigate why", "X-SNCR-APP-ID");
        }
        accountSummaryHeader.put("HHUX", 1);

        new SyncManagerService$5(this).execute(accountSummaryHeader);

    }

    /**
     * Copies the "email" entry of the map into the email.address setting. A missing entry stores a
     * null value; a non-String entry fails the cast.
     */
    final void updateSettingsTableWithEmailAddress(HashMap<String, Object> map) {
        ContentValues v = new ContentValues();
        v.put("name", "email.address");
        v.put("value", (String) map.get("email"));
        ContentResolver resolver = getContentResolver();
        Settings$SettingsTable.updateSettingByName(resolver, "email.address", v);
    }

    /**
     * Acts only after setup has ended (END_SETUP true). With authentication enabled, it reports
     * the stored dvAccountStatusCode, or -1 when none is stored. Otherwise it posts notification
     * 17325 built by NotificationCreator.
     */
    final void buildHuxErrorNotificationIfSetUpNotComplete() {
        final SharedPreferences huxPrefs = getSharedPreferences("hux_prefs", Context.MODE_PRIVATE);
        boolean endSetup = huxPrefs.getBoolean("com.vcast.mediamanager.END_SETUP", false);
        if (endSetup) {
            if (mAuthenticationStorage.isAuthEnabled()) {
                final int ERROR_CODE_STATUS = getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).getInt("dvAccountStatusCode", -1);
                mSynclistener.onItemCountChanged(ERROR_CODE_STATUS);
            }
            else {
                int NOTIFCATION_ID = 17325;
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification;
                notification = mNotificationCreator.createNotification(NOTIFCATION_ID);

                NotificationUtils.notifyWithVisibility(notificationManager, NOTIFCATION_ID, notification);
            }
        }
    }

    /**
     * Called back from SncConfigTask in getAppTokens once configuration has run. It checks
     * contacts restore first, then requests an auth token with the callback object and false as
     * the second argument.
     */
    protected void afterHybridHuxProvisioning() {
        checkForContactsRestore();

        final Context context = getApplicationContext();

        mLog.debug(TAG, "Starting UserEndPointImpl.authUserToLifeServer...");
        mUserEndPoint.fetchAuthToken(new SyncManagerService$6(this, context), false);
    }

    /**
     * With contacts sync off, a restore notification task is started, and the contacts the last
     * sync left in the engine's snapshot are offered back (SyncManagerService$7). With it on, the
     * next initial sync failure is marked for the six-minute retry timer.
     */
    private void checkForContactsRestore() {
        // With contacts sync at 0, the restore notification task and the snapshot task both start.
        // They are independent AsyncTasks with no ordering between them.
        if(Settings$SettingsTable.getIntSetting(getContentResolver(), "contacts.sync").intValue() == 0) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    mRestoreNotificationTaskFactory.createRestoreNotificationTask(null).execute();
                    return null;
                }
            }.execute();
            new SyncManagerService$7(this).execute();
        }
        else {
            retryContactSyncIfInitialSyncFromHHFailed = true;
        }
    }

    /**
     * Starts a backup with argument 8 only when at least one sync is enabled in the configuration
     * preferences. Otherwise it only logs.
     */
    final void startInitialBackupIfNecessary(Context context) {
        if (mSyncConfigurationPrefHelper.isAnySyncEnabled()) {
            mSyncUtils.startBackup(context, 8);
        }
        else {
            mLog.debug(TAG, "Sync is not enabled, skipping initial backup");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind intent receives the same in-process binder. Remote clients cannot call
        // through it because it is a plain Binder with no interface.
        return SyncManagerBinder;
    }

    /**
     * Gives bound in-process clients a direct reference to the service, through which they call
     * the SyncManager methods.
     */
    public class SyncManagerLocalBinder extends Binder {

        SyncManagerService mService;

        public SyncManagerLocalBinder(SyncManagerService service) {
            super();
            mService = service;
        }

        public SyncManagerService getService() {
            return mService;
        }
    }

    @Override
    public String[] getMostRecentSyncOpStatus(boolean opid, String dataclassID) {
        String[] dataclassStatistics = null;
        if (!ServiceRef.isMarked()) {
            initNabSyncManager();
        }
        try {
            dataclassStatistics = ServiceRef.getReference().getDataclassStatistics(opid, dataclassID);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return dataclassStatistics;
    }

    @Override
    public boolean isSyncOpInProgress(java.lang.String opID) {
        // The opID is ignored. The answer is the single shared flag, so it reports whether any
        // operation is running.
        return isSyncOpInProgress;
    }

    /**
     * Does nothing. Observers reach an operation only through the observer parameters of the
     * operation methods, which performServiceOperation hands to IOperation.setObserver.
     */
    @Override
    public void setOperationObserver(IOperationObserver observer, java.lang.String opID) {
    }

    @Override
    public void cancelOngoingSyncOp() throws NabException {
        // Cancels whichever operation was started last. With no operation yet, nothing happens,
        // and the backup status stays as it is.
        try {
            if (cOperation != null) {
                isSyncOpInProgress = false;
                cOperation.cancel();
                // A contacts backup still marked as started (1) is closed as failed (3).
                // markContactBackupFinished also clears the running flag in that case.
                if (mPreferencesEndPoint.getInt("contacts_backup_status") == 1) {
                    markContactBackupFinished("contacts_backup_status", 3);
                }
            }
        } catch (RemoteException ex) {
            throw new NabException(ex);
        }

    }

    /**
     * Synchronized, so two sync requests on this service run one after the other. The stored
     * FULL_SYNC preference is copied into the map and then cleared in the finally block on every
     * path, so a full sync is requested at most once. With a null map, the flag is still cleared
     * but never reaches the engine.
     */
    @Override
    public synchronized OperationResult initiateSyncNow(Map<String, Object> configurationMap,
            ISyncProgressListener listener, IOperationObserver mObserver) throws NabException {
        OperationResult response = null;
        boolean timerStarted = false;
        try {
            mLog.debug(TAG, "Contacts Full Sync : %b", mNabUtil.getNabPreferences().getBoolean("FULL_SYNC", false));
            if (mNabUtil.getNabPreferences().getBoolean("FULL_SYNC", false)) {
                if(configurationMap != null) {
                    configurationMap.put("FULL_SYNC", true);
                }
            }
            // performServiceOperation throws for a failed bind or engine call. isValidResult
            // throws for any code-3 result, which sends engine failures to the NabException catch
            // below.
            response = performServiceOperation(configurationMap, null, SyncServiceOperationType.SYNC_NOW);
            isValidResult(response);
            if (configurationMap != null) {
                if (configurationMap.containsKey("accountName")) {
                    accountName = (String) configurationMap.get("accountName");
                    // Statistics are refreshed only after a successful sync. The refresh callback
                    // is what marks the contacts backup finished and reports
                    // DATACLASS_SYNC_PROGRESS.
                    refreshContactsDataStatistics(accountName);
                }
                else {
                    // Without an explicit accountName: a phone whose authorization type is not VZT
                    // uses the device MDN; tablets and VZT users use the MDN saved at
                    // provisioning. A null result skips the refresh.
                    accountName =
                            !mApiConfigManager.isTablet() && !mNabUtil.isAuthorizationTypeVZT() ? mNabUtil
                                    .getDeviceMdn() : mNabUtil.getProvisionedMdnFromPreferences();
                    if (accountName != null) {
                        refreshContactsDataStatistics(accountName);
                    }
                }
            }
            return response;
        } catch (NabException nbe) {
            // After a provisioning restore with contacts sync on, a failed sync reports 32235 and
            // starts the six-minute timer instead of refreshing tokens and retrying.
            if (retryContactSyncIfInitialSyncFromHHFailed) {
                mSynclistener.onCountChanged(32235);
                Thread thread = new Thread(timer);
                thread.start();
                timerStarted = true;
                return response;
            }
            // Requests tagged with NO_RETRY_KEY give up quietly and return null instead of retrying.
            if (configurationMap != null && configurationMap.containsKey(NO_RETRY_KEY)) {
                return response;
            }
            // For a token-related error this refreshes tokens and retries the sync once. Code 25
            // cancels the sync and opens the login screen. Any other code is rethrown to the
            // caller.
            return handleOperationException(nbe, configurationMap, null, SyncServiceOperationType.SYNC_NOW);
        } catch (RemoteException ex) {
            throw new NabException(ex);
        } finally {
            // The retry flag is cleared here unless the timer was started. The timer thread checks
            // it again after its sleep.
            isSyncOpInProgress = false;
            if (!timerStarted) {
                retryContactSyncIfInitialSyncFromHHFailed = false;
            }
            mNabUtil.getNabPreferences().edit().putBoolean("FULL_SYNC", false).commit();
            mLog.debug(TAG, "Contacts Full Sync : %b", mNabUtil.getNabPreferences().getBoolean("FULL_SYNC", false));

        }
    }

    /**
     * Asks the provider to refresh the account's statistics and waits through a one-shot observer.
     * The observer unregisters itself on both outcomes, so repeated syncs do not pile up
     * observers. The completion work is posted to the main looper.
     */
    private void refreshContactsDataStatistics(java.lang.String accountName) {
        final Handler mHandler = new Handler(Looper.getMainLooper());
        Dataclasses$DataclassStatistics.scheduleRefresh(getContentResolver(), new Refresh() {
            @Override
            public void changed() {
                getContentResolver().unregisterContentObserver(this);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Marks the contacts backup as finished only once the refreshed statistics
                        // have arrived, not when the sync operation returns.
                        markContactBackupFinished("contacts_backup_status", BACKUP_FINISHED);
                        mLog.debug(TAG, "notifying fromProvider");
                        mSynclistener.onCountChanged(DATACLASS_SYNC_PROGRESS);
                    }
                });
            }

            @Override
            public void timedOut() {
                // On timeout, the observer is removed and nothing is reported, so the backup
                // status keeps whatever value it had.
                getContentResolver().unregisterContentObserver(this);
            }

        }, accountName);
    }

    /**
     * Writes the new status every time. It also clears the running flag only when the previous
     * status was 1 (started). Example: with status 1, a cancel sets running to false and the
     * status to 3; with status 2, only the status changes.
     */
    private void markContactBackupFinished(String key, int value) {
        int backupStatus = mPreferencesEndPoint.getInt(key);
        if (backupStatus == 1) {
            mSyncUtils.setBackupRunning(false);
        }
        mPreferencesEndPoint.putInt(key, value);
    }

    /**
     * Only the exact string "0" counts as background data turned off. A missing value (null) or
     * any other value allows sync.
     */
    private boolean isBGDataAllowed() {
        String isAllowed = Settings.Secure.getString(getContentResolver(), Settings.Secure.BACKGROUND_DATA);
        mLog.info(TAG, "BACKGROUND_DATA Value= %s", isAllowed);
        boolean allowSync = true;
        if (isAllowed != null) {
            if ("0".equals(isAllowed)) {
                allowSync = false;
            }
        }
        mLog.info(TAG, "*****BASMS- BG data is off %b", allowSync);

        return allowSync;
    }

    @Override
    public OperationResult initiateApplyRollback(Map<String, Object> configurationMap) throws NabException {
        // This local hides the field of the same name, so rollback results never touch the token
        // cache used by getAppTokens.
        OperationResult result = null;
        try {
            result = performServiceOperation(configurationMap, null, SyncServiceOperationType.APPLY_ROLLBACK);
            isValidResult(result);
        } catch (NabException nbe) {
            mLog.verbose(TAG, "In ApplyRollBack exception code is : %d", nbe.getErrorCode());
            // The retried result from handleOperationException is discarded. The method returns
            // the first attempt's result, which is null if the engine call itself threw.
            handleOperationException(nbe, configurationMap, null, SyncServiceOperationType.APPLY_ROLLBACK);
            return result;
        } catch (RemoteException ex) {
            throw new NabException(ex);
        } finally {
            isSyncOpInProgress = false;
        }

        return result;
    }

    @Override
    public OperationResult initiatePrepareRollback(Map<String, Object> configurationMap) throws NabException {
        OperationResult result = null;
        try {
            result = performServiceOperation(configurationMap, null, SyncServiceOperationType.PREPARE_ROLL_BACK);
            isValidResult(result);
        } catch (NabException nbe) {
            mLog.verbose(TAG, "In PrepareRollBack check, exception code is : %d", nbe.getErrorCode());
            // As in initiateApplyRollback, the retry's result is dropped and the first attempt's
            // result is returned.
            handleOperationException(nbe, configurationMap, null, SyncServiceOperationType.PREPARE_ROLL_BACK);
            return result;
        } catch (RemoteException ex) {
            throw new NabException(ex);
        } finally {
            isSyncOpInProgress = false;
        }

        return result;
    }

    /**
     * Runs the engine's update check and handles update answers from the server. Code 13 stores
     * the update URL and reports 13. Code 14 records a mandatory update and either throws or opens
     * the update screen. Codes 10006 and 433 go through the token-refresh retry. Every other
     * failure code is swallowed and the failing result returned.
     */
    @Override
    public OperationResult doUpdatesCheck(Map<String, Object> configurationMap, IOperationObserver mObserver)
           throws NabException {
        OperationResult result = null;
        try {
            try {
                result = performServiceOperation(configurationMap, mObserver, SyncServiceOperationType.DO_UPDATES_CHECK);
                isValidResult(result);
            } catch (NabException nbe) {
                int errorCode = nbe.getErrorCode();
                mLog.verbose(TAG, "In DoUpdates check, exception code is : %d", nbe.getErrorCode());
                if (errorCode == 13 || errorCode == 14) {
                    Map<String, Object> resultData = null;
                    String updateUrl = null;

                    if (result != null) {
                        // If performServiceOperation threw, result is still null and no update URL
                        // can be read. The URL exists only when the engine returned a code-3
                        // result that isValidResult rejected.
                        resultData = result.getExtras();
                    }
                    if (resultData != null && resultData.containsKey("failure.updUrl")) {
                        updateUrl = (String) resultData.get("failure.updUrl");
                    }

                    if (errorCode == 13) {
                        // The URL is stored even when it is null, which replaces any earlier
                        // stored URL.
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).edit();
                        editor.putString("failure.updUrl", updateUrl);
                        editor.commit();
                        mSynclistener.onCountChanged(13);
                    }

                    else if (errorCode == 14) {
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).edit();
                        // Stores the current version code with the flag, so this installed version
                        // can be tied to the mandatory-update answer.
                        editor.putBoolean("mandatory_update", true).putInt("app_version_code",
                                mPackageNameHelper.getVersionCode());
                        if (updateUrl != null) {
                            editor.putString("failure.updUrl", updateUrl);
                        }
                        editor.commit();
                        // Requests from the update checks marked huxCheckUpdate or
                        // backgroundcheckupdate get the URL through onStatusMessage and a
                        // NabException(14). Other requests open the update screen directly.
                        if (configurationMap != null && (configurationMap.containsKey("huxCheckUpdate")
                                || configurationMap.containsKey("backgroundcheckupdate"))) {
                            mSynclistener.onStatusMessage(updateUrl);
                            throw new NabException(14);
                        }
                        else {
                            String screenAction = mPackageNameHelper.getPackageName() + ".updateScreen";
                            Intent updateIntent = new Intent(screenAction);
                            // A service context has no task to join, so the activity needs
                            // NEW_TASK to start.
                            setIntentFlags(updateIntent);

                            if (updateUrl != null) {
                                updateIntent.putExtra("failure.updUrl", updateUrl);
                            }
                            getApplicationContext().startActivity(updateIntent);
                        }
                    }
                }
                else if (nbe.getErrorCode() == 10006
                        || nbe.getErrorCode() == 433) {
                    handleOperationException(nbe, configurationMap, mObserver, SyncServiceOperationType.DO_UPDATES_CHECK);
                }
            } catch (RemoteException ex) {
                throw new NabException(ex);
            }
        } finally {
            isSyncOpInProgress = false;
        }
        return result;
    }

    @SuppressLint("InlinedApi")
    private void setIntentFlags(Intent updateIntent) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else {
            updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
    }

    @Override
    public boolean bindSyncService() {
        // Returns whether the bind request was accepted. The connection itself arrives later in
        // syncServiceConnection, which sets ServiceRef.
        return bindService(SrvcBindIntent, syncServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void unbindSyncService() {
        unbindService(syncServiceConnection);
    }

    /**
     * A failure that handleOperationException does not handle is rethrown from it and leaves this
     * method as NabException. For handled codes, nothing is returned.
     */
    @Override
    public void applySettings(Map<String, Object> configurationMap, IOperationObserver mObserver) throws NabException {
        try {
            OperationResult setting = null;
            try {
                setting = performServiceOperation(configurationMap, mObserver, SyncServiceOperationType.APPLY_SETTINGS);
                isValidResult(setting);
            } catch (NabException nbe) {
                mLog.verbose(TAG, "In ApplySettings, exception code is : %d", nbe.getErrorCode());
                handleOperationException(nbe, configurationMap, mObserver, SyncServiceOperationType.APPLY_SETTINGS);
            } catch (RemoteException ex) {
                throw new NabException(ex);
            }
        } finally {
            isSyncOpInProgress = false;
        }
    }

    @Override
    public void resetApp(Map<String, Object> configurationMap, IOperationObserver mObserver) throws NabException {
        try {
            try {
                // This local hides the token-cache field, so a reset does not change what
                // getAppTokens remembers.
                OperationResult result = performServiceOperation(configurationMap, mObserver, SyncServiceOperationType.RESET_APP);
                isValidResult(result);
            } catch (NabException nbe) {
                mLog.verbose(TAG, "In ResetApp, exception code is : %d", nbe.getErrorCode());
                handleOperationException(nbe, configurationMap, mObserver, SyncServiceOperationType.RESET_APP);
            } catch (RemoteException ex) {
                throw new NabException(ex);
            }
        } finally {
            isSyncOpInProgress = false;
        }
    }

    @Override
    public boolean isSyncServiceProvisioned() {
        Integer appState = Settings$SettingsTable.getIntSetting(getContentResolver(), "app.state");
        // Provisioned means app.state is exactly 1. A missing row (null) and the value 2 written
        // by the settings paths both give false.
        return appState != null && appState.intValue() == 1;
    }

    @SneakyThrows
    @Override
    public void initNabSyncManager() {
        // Only the caller that flips the flag from false to true starts a bind thread. Concurrent
        // callers skip this and just wait, so a single bind is pending at any time.
        if (syncServiceBindInProgress.compareAndSet(false, true)) {
            new SyncServiceBindTask().start();
        }
        try {
            // The two sleeps add up to about two seconds of waiting. This is a fixed wait, not a
            // wait tied to the connection callback.
            Thread.sleep(1000); // wait for the bind to complete
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (!ServiceRef.isMarked()) {
            try {
                Thread.sleep(1000); // give the sync service one more second to connect
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (!ServiceRef.isMarked()) {
                // Cleared on failure so that the next call starts a fresh bind instead of waiting
                // on one that never connected.
                syncServiceBindInProgress.set(false);
                // Thrown undeclared through @SneakyThrows, so callers without a NabException
                // clause still get it at run time.
                throw new NabException("Could not connect to NAB Service.");
            }

        }
    }

    /**
     * Calls bindService on a separate thread so initNabSyncManager can start sleeping right away.
     */
    private class SyncServiceBindTask extends Thread {

        @Override
        public void run() {
            bindSyncService();
        }
    }

    /**
     * Gets tokens through doGetTokens, called directly rather than through
     * performServiceOperation, and stores the outcome in the result and lastGetTokenSaveTime
     * fields. It can short-circuit to the login screen, fill in stored credentials, force a logout
     * for blocked accounts, detect an lcid change, or fetch the account summary and start
     * configuration. The operation type matters only in the credentials-required case.
     */
    @Override
    public OperationResult getAppTokens(Map<String, Object> configurationMap,

                                        final IAuthInterface iAuth, SyncServiceOperationType operationType)
            throws NabException {
        if (!ServiceRef.isMarked()) {
            this.initNabSyncManager();
        }
        try {

            boolean returnSuccessImmediately = false;
            // Caching the account summary calls
            long currentTimeInMillSec = System.currentTimeMillis();
            mLog.verbose(TAG, "Time elapsed is : %dms", (currentTimeInMillSec - lastGetTokenSaveTime));
            // True when more than 10,000 ms have passed since the last token response. Despite its
            // name, being false is what enables the cached short-circuit below.
            returnSuccessImmediately =
                    ((currentTimeInMillSec - lastGetTokenSaveTime) > 10000L);

            // Worked example: a call with iAuth at t=0 fails with code 3, which sets the
            // credentials flag. A new call with iAuth at t=4 s and no loginUsername sees 4,000 ≤
            // 10,000. It gets failure(37) and the login screen without any engine call. The same
            // call at t=12 s goes to the engine.
            if (result != null && result.getCode() != 0 && iAuth != null
                    && !returnSuccessImmediately && USER_IS_NOT_AUTHENTICATED_NEED_CREDENTIALS) {
                if (configurationMap != null && configurationMap.containsKey("loginUsername")) {
                    // credentials were supplied, so request the tokens again
                }
                else {
                    mLog.debug(TAG, "result.getData() : %s", result.getData());
                    iAuth.failure(37);
                    launchWifiActivity();
                    return null;
                }
            }
            mLog.verbose(TAG, "Configuration Map is : %s", configurationMap);
            // With no map given, credentials saved in ch_prefs are reused when SAVED_TIME is at
            // most 300,000 ms old. Example: saved at t and called at t+4 min, they are reused; at
            // t+6 min, the map stays null.
            if (configurationMap == null) {

                SharedPreferences settings_ch = getApplicationContext().getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
                if (settings_ch.contains("loginUsername")) {

                    long stored_time = settings_ch.getLong("SAVED_TIME", 0);
                    mLog.verbose(TAG, "Time elapsed is : %dms", (currentTimeInMillSec - stored_time));
                    boolean isTimeExpired = (currentTimeInMillSec - stored_time) > 300000L;

                    mLog.verbose(TAG, "Time Expired : %b", isTimeExpired);
                    if (!isTimeExpired) {
                        configurationMap = new HashMap<String, Object>();
                        configurationMap.put("loginUsername", settings_ch.getString("loginUsername", ""));
                        configurationMap.put("loginPassword", settings_ch.getString("loginPassword", ""));
                        configurationMap.put("accountName", settings_ch.getString("loginUsername", ""));
                        // The SAM_DOMAIN_HEADER value depends on isAuthorizationTypeVZT. It is
                        // added only when the NAB feature is enabled and the state is provisioned.
                        if (mApiConfigManager.isNabFeatureEnabled()) {
                            if (mNabUtil.isStateProvisioned()) {
                                if (mNabUtil.isAuthorizationTypeVZT()) {
                                    configurationMap.put("SAM_DOMAIN_HEADER", "vzt.portal.sso");
                                }
                                else {
                                    configurationMap.put("SAM_DOMAIN_HEADER", "vzw.portal.sso");
                                }
                            }
                        }

                        // Calls without an auth callback on a provisioned device also ask the
                        // engine to update its endpoints.
                        if (mNabUtil.isStateProvisioned() && iAuth == null) {
                            configurationMap.put("ACTION_WSG_UPDATE_ENDPOINTS", true);
                        }
                    }
                }
            }
            boolean fromWifiScreen = false;
            if (configurationMap != null && configurationMap.containsKey("PARAM_GET_TOKEN_FROM_WIFI_SCREEN")) {
                fromWifiScreen = true;
            }
            // ServiceRef was checked only at the start of the method. The credentials and
            // preference work since then ran without checking the connection again.
            IOperation operation = ServiceRef.getReference().doGetTokens(configurationMap);
            cOperation = operation;
            isSyncOpInProgress = true;
            operation.start();
            result = operation.join();
            long timeAfterReturn = System.currentTimeMillis();
            lastGetTokenSaveTime = timeAfterReturn;
            if (result.getCode() == 0) {
                HashMap<String, Object> dataMap = (HashMap) result.getExtras();
                // A dvAccountStatusCode in a successful result always ends the method here. Codes
                // 4548 and 4546, which the log calls deactivated or blocked, also store the code,
                // record the contacts choice, report failure(4546) and log out once.
                if (dataMap != null && dataMap.containsKey("dvAccountStatusCode")) {
                    int errorCode = (Integer) dataMap.get("dvAccountStatusCode");
                    if (errorCode == 4548 || errorCode == 4546) {
                        getApplicationContext().getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).edit()
                                .putInt("dvAccountStatusCode", errorCode).commit();
                        updateContactsDataClassPref(mSyncConfigurationPrefHelper
                                .isSettingEnabled("contacts.sync"));

                        if (iAuth != null) {
                            iAuth.failure(4546);
                        }

                        mLog.debug(TAG,
                                "Media is deactivated/blocked, logout is called and launching standalone home screen, %b", hasTheUserBeenLoggedOut());

                        // The logout broadcast is sent only when the stored logout flag is not
                        // already set, so repeated token calls do not send repeated logouts.
                        if (!hasTheUserBeenLoggedOut()) {
                            doLogout("standalone_logout", fromWifiScreen);
                        }
                    }

                    return result;
                }
                else {
                    Map<String, Object> accountSummaryHeader = new HashMap<String, Object>();
                    accountSummaryHeader.put("X-SNCR-APP-ID", mApiConfigManager.getApplicationIdentifier());
                    try {
                        boolean fromVztWifiLogin = false;
                        Object vztLoginParam = configurationMap.get("vzt_wifi_login");
                        if (null != vztLoginParam && vztLoginParam instanceof Integer) {
                            int isVztLogin = (int) vztLoginParam;
                            if (isVztLogin == 1) {
                                fromVztWifiLogin = true;
                            }
                        }
                        // A stored lcid that differs from the current user's id means the user logged in
                        // via the WiFi screen with different credentials.
                        if (fromVztWifiLogin && mNabUtil.isAuthorizationTypeVZT()) {
                            String lcid =
                                    getApplicationContext().getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).getString("lcid", null);
                            if (null != lcid && !lcid.equals(mAuthenticationStorage.getDvUserUid())) {
                                SharedPreferences.Editor editor = mNabUtil.getNabPreferences().edit();
                                editor.putString("vztLoginUsername",
                                        (String) configurationMap.get("vztLoginUsername"));
                                editor.putString("vztLoginPassword",
                                        (String) configurationMap.get("vztLoginPassword"));
                                editor.commit();
                                mLog.debug(TAG, "VZT Login ::  lcid change detected.");
                                mLcidChangeListener.onLcidChanged();
                                return result;
                            }
                        }

                        // Runs synchronously on this thread. If it fails, its retry path goes
                        // through handleOperationException and can call getAppTokens again.
                        OperationResult accountSummaryResult =
                                getAccountSummary(accountSummaryHeader, null);
                        if (accountSummaryResult.getCode() == 0) {

                            HashMap<String, Object> summaryDataMap = (HashMap) accountSummaryResult.getExtras();
                            if (summaryDataMap != null) {
                                if (summaryDataMap.size() > 0) {
                                    SignUpObject signupObject =
                                            SignUpObject.parseSignUpGetAccountSummaryResponse(this, summaryDataMap);

                                    // Configuration runs only with the NabAtpHelper
                                    // implementation, a non-empty lcid and no pending provision.
                                    // Its callback then calls afterHybridHuxProvisioning.
                                    if ((mAtpHelper instanceof NabAtpHelper) && signupObject.lcid != null && !TextUtils.isEmpty(signupObject.lcid)
                                        && !signupObject.needProvision) {
                                        new SncConfigTask(mLog, mAtpHelper, this, exception -> SyncManagerService.this.afterHybridHuxProvisioning()).execute();
                                    }
                                    // In this branch dataMap never holds dvAccountStatusCode, so
                                    // the test is effectively "authentication enabled and dataMap
                                    // not null". That case forces a logout and relogin instead of
                                    // reporting success.
                                    if ((mAuthenticationStorage.isAuthEnabled() && !(dataMap == null
                                            || dataMap.containsKey("dvAccountStatusCode")))) {
                                        mLog.debug(TAG,
                                                "Media is reactivate/unblocked, logout is called and launching home screen");
                                        doLogout("app_logout_and_relogin", fromWifiScreen);
                                    }
                                    else {
                                        USER_IS_NOT_AUTHENTICATED_NEED_CREDENTIALS = false;
                                        mLog.verbose(TAG, "Returning success ");
                                        if (iAuth != null) {
                                            iAuth.success();
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            if (iAuth != null) {
                                iAuth.failure(0);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                int errorCode = 0;
                // Only code 3 is examined here. Its data is read as the engine's error code when
                // it is an Integer; otherwise errorCode stays 0.
                if (result.getCode() == 3) {
                    if (result.getData() instanceof Integer) {
                        errorCode = (Integer) result.getData();
                    }
                    if (iAuth != null) {
                        // Sets the flag that enables the short-circuit above for the next 10 s.
                        USER_IS_NOT_AUTHENTICATED_NEED_CREDENTIALS = true;
                        iAuth.failure(37);
                    }

                    if (errorCode == 4551) {
                        // Returns the field result, which now holds this suspended response, after
                        // showing a dialog or reporting the code.
                        return handleSuspendedCase(errorCode);
                    }
                    else if (errorCode == 37) {
                        mLog.verbose(TAG, " GetTokens Response SAM_AUTH_CREDENTIALS_REQUIRED");
                        launchWifiActivity();
                        // For a sync, a credentials prompt also closes the contacts backup as
                        // failed (3) and reports 433 before returning null.
                        if (operationType != null && operationType.equals(SyncServiceOperationType.SYNC_NOW)) {
                            markContactBackupFinished("contacts_backup_status", 3);
                            mSynclistener.onCountChanged(433);
                        }
                        return null;
                    }
                }
                // For code 3 this always throws, since every code-3 branch of isValidResult ends
                // in a NabException. Codes other than 0, 2 and 3 return false, and the result is
                // returned as it is.
                isValidResult(result);
            }
        } finally {
            isSyncOpInProgress = false;
        }
        return result;
    }

    /**
     * Shows the error dialog when the app is in the foreground. Otherwise it passes the code to
     * onProgressChanged so the listener can tell the user later. In both cases it returns the
     * cached token result.
     */
    private OperationResult handleSuspendedCase(int errorCode) {
        boolean appInForeground = mSyncUtils.isAppInForeground();
        if (appInForeground) {
            Intent dialogIntent = new Intent("com.bridato.syncdrive.intent.action.ERROR_DIALOG_ACTIVITY");
            dialogIntent.setPackage(getApplicationContext().getPackageName());
            dialogIntent.putExtra("errorCode", errorCode);
            setIntentFlags(dialogIntent);
            getApplicationContext().startActivity(dialogIntent);
        }
        else {
            mSynclistener.onProgressChanged(errorCode);
        }
        return result;
    }

    private void updateContactsDataClassPref(boolean enabled) {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("IS_CONTACTS_DATACLASS_SELECTED", enabled);
        editor.commit();
    }

    /**
     * Broadcasts the package's LOGOUT action with the app signature bytes, the action name as a
     * true extra, and whether the request came from the login screen. Receivers of the broadcast
     * do the actual logout.
     */
    void doLogout(String action, boolean fromWifiScreen) {
        byte[] certBytes = mPackageSignatureHelperProvider.get().getSignature();
        Intent logoutIntent = new Intent(mPackageNameHelper.getPackageName() + ".LOGOUT");
        logoutIntent.putExtra("cert_bytes", certBytes);
        if (action != null) {
            logoutIntent.putExtra(action, true);
        }
        logoutIntent.putExtra("PARAM_GET_TOKEN_FROM_WIFI_SCREEN", fromWifiScreen);
        sendBroadcast(logoutIntent);
    }

    public boolean hasTheUserBeenLoggedOut() {
        SharedPreferences settings = getApplicationContext().getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
        // Reads the logout flag from ch_prefs. It defaults to false when the flag was never
        // written.
        return settings.getBoolean("logout", false);
    }

    void launchWifiActivity() {
        String wifiloginAction = mPackageNameHelper.getPackageName() + ".wifilogin";
        Intent wifiIntent = new Intent(wifiloginAction);
        // NEW_TASK is required to start an activity from a service context. CLEAR_TOP adds the
        // flag that drops activities stacked above an existing instance of the login screen.
        wifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        wifiIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        wifiIntent.putExtra("use_def_res_handler", true);
        getApplicationContext().startActivity(wifiIntent);
    }

    /**
     * Same pattern as the other thin wrappers below. A failing result becomes a NabException,
     * which goes to handleOperationException: a token-related error is retried once and its
     * outcome returned, code 25 returns null after the login redirect, and any other code is
     * rethrown. The finally block clears the in-progress flag.
     */
    @Override
    public OperationResult getCloudContacts(Map<String, Object> configurationMap) throws NabException {
        OperationResult result = null;
        try {
            try {
                result = performServiceOperation(configurationMap, null, SyncServiceOperationType.GET_CLOUD_CONTACTS);
                isValidResult(result);
            } catch (NabException nbe) {
                mLog.verbose(TAG, "In Cloud contacts, exception code is : %d", nbe.getErrorCode());
                return handleOperationException(nbe, configurationMap, null, SyncServiceOperationType.GET_CLOUD_CONTACTS);
            } catch (RemoteException ex) {
                throw new NabException(ex);
            }
        } finally {
            isSyncOpInProgress = false;
        }
        return result;
    }

    @Override
    public OperationResult setBuddyPreference(Map<String, Object> configurationMap) throws NabException {
        mLog.verbose(TAG, "In setBuddyPreference");
        OperationResult result = null;
        try {
            try {
                result = performServiceOperation(configurationMap, null, SyncServiceOperationType.BUDDY_SET_PREFERENCE);
                isValidResult(result);
            } catch (NabException nbe) {
                mLog.verbose(TAG, "In setBuddyPreference, exception code is : %d", nbe.getErrorCode());
                return handleOperationException(nbe, configurationMap, null, SyncServiceOperationType.BUDDY_SET_PREFERENCE);
            } catch (RemoteException ex) {
                throw new NabException(ex);
            }
        } finally {
            isSyncOpInProgress = false;
        }
        return result;
    }

    @Override
    public OperationResult getBuddyPreference(Map<String, Object> configurationMap) throws NabException {
        mLog.verbose(TAG, "In getBuddyPreference");
        OperationResult result = null;
        try {
            try {
                result = performServiceOperation(configurationMap, null, SyncServiceOperationType.BUDDY_GET_PREFERENCE);
                isValidResult(result);
            } catch (NabException nbe) {
                mLog.verbose(TAG, "In getBuddyPreference, exception code is : %d", nbe.getErrorCode());
                return handleOperationException(nbe, configurationMap, null, SyncServiceOperationType.BUDDY_GET_PREFERENCE);
            } catch (RemoteException ex) {
                throw new NabException(ex);
            }
        } finally {
            isSyncOpInProgress = false;
        }
        return result;
    }

    @Override
    public OperationResult modifyProfileContact(Map<String, Object> configurationMap) throws NabException {
        mLog.verbose(TAG, "In modifyProfileContact");
        OperationResult result = null;
        try {
            try {
                result = performServiceOperation(configurationMap, null, SyncServiceOperationType.SET_PROFILE_CONTACT);
                isValidResult(result);
            } catch (NabException nbe) {
                mLog.verbose(TAG, "In modifyProfileContact, exception code is : %d", nbe.getErrorCode());
                return handleOperationException(nbe, configurationMap, null, SyncServiceOperationType.SET_PROFILE_CONTACT);
            } catch (RemoteException ex) {
                throw new NabException(ex);
            }
        } finally {
            isSyncOpInProgress = false;
        }
        return result;
    }

    @Override
    public OperationResult getProfileContact(Map<String, Object> configurationMap) throws NabException {
        mLog.verbose(TAG, "In GET_PROFILE_CONTACT");
        OperationResult result = null;
        try {
            try {
                result = performServiceOperation(configurationMap, null, SyncServiceOperationType.GET_PROFILE_CONTACT);
                isValidResult(result);
            } catch (NabException nbe) {
                mLog.verbose(TAG, "In GET_PROFILE_CONTACT, exception code is : %d", nbe.getErrorCode());
                return handleOperationException(nbe, configurationMap, null, SyncServiceOperationType.GET_PROFILE_CONTACT);
            } catch (RemoteException ex) {
                throw new NabException(ex);
            }
        } finally {
            isSyncOpInProgress = false;
        }
        return result;
    }

    @Override
    public OperationResult modifyBuddiesStatus(Map<String, Object> configurationMap) throws NabException {
        mLog.verbose(TAG, "In modifyBuddiesStatus");
        OperationResult result = null;
        try {
            try {
                result = performServiceOperation(configurationMap, null, SyncServiceOperationType.MODIFY_BUDDY_STATUS);
                isValidResult(result);
            } catch (NabException nbe) {
                mLog.verbose(TAG, "In GET_PROFILE_CONTACT, exception code is : %d", nbe.getErrorCode());
                return handleOperationException(nbe, configurationMap, null, SyncServiceOperationType.MODIFY_BUDDY_STATUS);
            } catch (RemoteException ex) {
                throw new NabException(ex);
            }
        } finally {
            isSyncOpInProgress = false;
        }
        return result;
    }

    @Override
    public OperationResult getBuddies(Map<String, Object> configurationMap) throws NabException {
        mLog.verbose(TAG, "In getBuddies");
        OperationResult result = null;
        try {
            try {
                result = performServiceOperation(configurationMap, null, SyncServiceOperationType.GET_BUDDIES);
                isValidResult(result);
            } catch (NabException nbe) {
                mLog.verbose(TAG, "In getBuddies, exception code is : %d", nbe.getErrorCode());
                return handleOperationException(nbe, configurationMap, null, SyncServiceOperationType.GET_BUDDIES);
            } catch (RemoteException ex) {
                throw new NabException(ex);
            }
        } finally {
            isSyncOpInProgress = false;
        }
        return result;
    }

    @Override
    public boolean checkForUpgrade(boolean sendActionToBrowser) throws NabException {
        Map<String, Object> configurationMap = new HashMap<String, Object>();
        if (sendActionToBrowser) {
            configurationMap.put("backgroundcheckupdate", true);
        }
        // When sendActionToBrowser is true, a mandatory-update answer leaves doUpdatesCheck as
        // NabException(14) rather than as a true return here.
        OperationResult result = doUpdatesCheck(configurationMap, null);

        // True only for a code-3 result whose data is 14. That is what doUpdatesCheck returns
        // after launching the update screen for a request without the background marker.
        return result != null && result.getCode() == 3
                && result.getData() != null && 14 == ((Integer) result.getData()).intValue();
    }

    @Override
    public OperationResult doGroupsAdd(Map<String, Object> configurationMap) throws NabException {
        mLog.verbose(TAG, "In doGroupsAdd");
        OperationResult result = null;
        try {
            try {
                result = performServiceOperation(configurationMap, null, SyncServiceOperationType.ADD_GROUPS);
                isValidResult(result);
            } catch (NabException nbe) {
                mLog.verbose(TAG, "In doGroupsAdd, exception code is : %d", nbe.getErrorCode());
                return handleOperationException(nbe, configurationMap, null, SyncServiceOperationType.ADD_GROUPS);
            } catch (RemoteException ex) {
                throw new NabException(ex);
            }
        } finally {
            isSyncOpInProgress = false;
        }
        return result;
    }

    @Override
    public OperationResult doGroupsAddContact(Map<String, Object> configurationMap) throws NabException {
        mLog.verbose(TAG, "In doGroupsAddContact");
        OperationResult result = null;
        try {
            try {
                result = performServiceOperation(configurationMap, null, SyncServiceOperationType.ADD_GROUP_CONTACT);
                isValidResult(result);
            } catch (NabException nbe) {
                mLog.verbose(TAG, "In doGroupsAddContact, exception code is : %d", nbe.getErrorCode());
                return handleOperationException(nbe, configurationMap, null,
                        SyncServiceOperationType.ADD_GROUP_CONTACT);
            } catch (RemoteException ex) {
                throw new NabException(ex);
            }
        } finally {
            isSyncOpInProgress = false;
        }
        return result;
    }

    @Override
    public OperationResult doGroupsDeleteContact(Map<String, Object> configurationMap) throws NabException {
        mLog.verbose(TAG, "In doGroupsDeleteContact");
        OperationResult result = null;
        try {
            try {
                result = performServiceOperation(configurationMap, null, SyncServiceOperationType.DELETE_GROUP_CONTACT);
                isValidResult(result);
            } catch (NabException nbe) {
                mLog.verbose(TAG, "In doGroupsDeleteContact, exception code is : %d", nbe.getErrorCode());
                return handleOperationException(nbe, configurationMap, null,
                        SyncServiceOperationType.DELETE_GROUP_CONTACT);
            } catch (RemoteException ex) {
                throw new NabException(ex);
            }
        } finally {
            isSyncOpInProgress = false;
        }
        return result;
    }

    @Override
    public OperationResult doGroupsDelete(Map<String, Object> configurationMap) throws NabException {
        mLog.verbose(TAG, "In doGroupsDelete");
        OperationResult result = null;
        try {
            try {
                result = performServiceOperation(configurationMap, null, SyncServiceOperationType.DELETE_GROUPS);
                isValidResult(result);
            } catch (NabException nbe) {
                mLog.verbose(TAG, "In doGroupsDelete, exception code is : %d", nbe.getErrorCode());
                return handleOperationException(nbe, configurationMap, null, SyncServiceOperationType.DELETE_GROUPS);
            } catch (RemoteException ex) {
                throw new NabException(ex);
            }
        } finally {
            isSyncOpInProgress = false;
        }
        return result;
    }

    @Override
    public OperationResult doModifyCloudContact(Map<String, Object> configurationMap) throws NabException {
        mLog.verbose(TAG, "In doModifyCloudContact");
        OperationResult result = null;
        try {
            try {
                result = performServiceOperation(configurationMap, null, SyncServiceOperationType.MODIFY_CLOUD_CONTACT);
                isValidResult(result);
            } catch (NabException nbe) {
                mLog.verbose(TAG, "In doModifyCloudContact, exception code is : %d", nbe.getErrorCode());
                return handleOperationException(nbe, configurationMap, null,
                        SyncServiceOperationType.MODIFY_CLOUD_CONTACT);
            } catch (RemoteException ex) {
                throw new NabException(ex);
            }
        } finally {
            isSyncOpInProgress = false;
        }
        return result;
    }

    @Override
    public OperationResult doGetGroups(Map<String, Object> configurationMap) throws NabException {
        mLog.verbose(TAG, "In doGetGroups");
        OperationResult result = null;
        try {
            try {
                result = performServiceOperation(configurationMap, null, SyncServiceOperationType.GET_GROUPS);
                isValidResult(result);
            } catch (NabException nbe) {
                mLog.verbose(TAG, "In doGetGroups, exception code is : %d", nbe.getErrorCode());
                return handleOperationException(nbe, configurationMap, null, SyncServiceOperationType.GET_GROUPS);
            } catch (RemoteException ex) {
                throw new NabException(ex);
            }
        } finally {
            isSyncOpInProgress = false;
        }
        return result;
    }

    @Override
    public OperationResult doDownloadShareContacts(Map<String, Object> configurationMap) throws NabException {
        mLog.verbose(TAG, "In doDownloadShareContacts");
        OperationResult result = null;
        try {
            try {
                result = performServiceOperation(configurationMap, null, SyncServiceOperationType.DOWNLOAD_SHARE_CONTACT);
                isValidResult(result);
            } catch (NabException nbe) {
                mLog.verbose(TAG, "In doDownloadShareContacts, exception code is: %d", nbe.getErrorCode());
                return handleOperationException(nbe, configurationMap, null,
                        SyncServiceOperationType.DOWNLOAD_SHARE_CONTACT);
            } catch (RemoteException ex) {
                throw new NabException(ex);
            }
        } finally {
            isSyncOpInProgress = false;
        }
        return result;
    }

    @Override
    public OperationResult doGetAccountInfo(Map<String, Object> configurationMap) throws NabException {
        mLog.verbose(TAG, "In doGetAccountInfo");
        OperationResult result = null;
        try {
            try {
                result = performServiceOperation(configurationMap, null, SyncServiceOperationType.GET_ACCOUNT_INFO);
                isValidResult(result);
            } catch (NabException nbe) {
                mLog.verbose(TAG, "In doGetAccountInfo, exception code is : %d", nbe.getErrorCode());
                return handleOperationException(nbe, configurationMap, null, SyncServiceOperationType.GET_ACCOUNT_INFO);
            } catch (RemoteException ex) {
                throw new NabException(ex);
            }
        } finally {
            isSyncOpInProgress = false;
        }
        return result;
    }

    @Override
    public OperationResult doLinkAccounts(Map<String, Object> configurationMap) throws NabException {
        mLog.verbose(TAG, "In doLinkAccounts");
        OperationResult result = null;
        try {
            try {
                result = performServiceOperation(configurationMap, null, SyncServiceOperationType.LINK_ACCOUNTS);
                isValidResult(result);
            } catch (NabException nbe) {
                mLog.verbose(TAG, "In doLinkAccounts, exception code is : %d", nbe.getErrorCode());
                return handleOperationException(nbe, configurationMap, null, SyncServiceOperationType.LINK_ACCOUNTS);
            } catch (RemoteException ex) {
                throw new NabException(ex);
            }
        } finally {
            isSyncOpInProgress = false;
        }
        return result;
    }

    @Override
    public OperationResult doGetAccountProperties(Map<String, Object> configurationMap) throws NabException {
        mLog.verbose(TAG, "In doGetAccountProperties");
        OperationResult result = null;
        try {
            try {
                result = performServiceOperation(configurationMap, null, SyncServiceOperationType.GET_ACCOUNT_PROPERTIES);
                isValidResult(result);
            } catch (NabException nbe) {
                mLog.verbose(TAG, "In doGetAccountProperties, exception code is : %d", nbe.getErrorCode());
                return handleOperationException(nbe, configurationMap, null,
                        SyncServiceOperationType.GET_ACCOUNT_PROPERTIES);
            } catch (RemoteException ex) {
                throw new NabException(ex);
            }
        } finally {
            isSyncOpInProgress = false;
        }
        return result;
    }

    /**
     * Goes to the engine's doProvision call. The outcome of handleOperationException is dropped,
     * so after a handled failure the first attempt's result is returned.
     */
    @Override
    public OperationResult createAccount(Map<String, Object> configurationMap, IOperationObserver mObserver) throws NabException {
        OperationResult result = null;
        try {
            try {
                result = performServiceOperation(configurationMap, mObserver, SyncServiceOperationType.CREATE_ACCOUNT);
                isValidResult(result);
            } catch (NabException nbe) {
                mLog.verbose(TAG, "In CreateAccount, exception code is : %d", nbe.getErrorCode());
                handleOperationException(nbe, configurationMap, mObserver, SyncServiceOperationType.CREATE_ACCOUNT);
            } catch (RemoteException ex) {
                throw new NabException(ex);
            }
        } finally {
            isSyncOpInProgress = false;
        }
        return result;
    }

    @Override
    public OperationResult deDupe(Map<String, Object> configurationMap) throws NabException {
        OperationResult dedupeOperation = null;
        try {
            try {
                dedupeOperation = performServiceOperation(configurationMap, null, SyncServiceOperationType.DEDUPE);
                isValidResult(dedupeOperation);
            } catch (NabException nbe) {
                mLog.verbose(TAG, "In Dedupe, exception code is : %d", nbe.getErrorCode());
                return handleOperationException(nbe, configurationMap, null, SyncServiceOperationType.DEDUPE);
            } catch (RemoteException ex) {
                throw new NabException(ex);
            }
        } finally {
            isSyncOpInProgress = false;
        }
        return dedupeOperation;
    }

    /**
     * getAppTokens calls this synchronously with the app-identifier header. Its retry path calls
     * getAppTokens again with a null map.
     */
    @Override
    public OperationResult getAccountSummary(Map<String, Object> accountSummary, IOperationObserver mObserver)
            throws NabException {
        OperationResult result = null;
        try {

            try {
                result = performServiceOperation(accountSummary, mObserver,
                        SyncServiceOperationType.GET_ACCOUNT_SUMMARY);
                isValidResult(result);
            } catch (NabException nbe) {
                mLog.verbose(TAG, "In getAccountSummary, exception code is : %d", nbe.getErrorCode());
                return handleOperationException(nbe, accountSummary, mObserver,
                        SyncServiceOperationType.GET_ACCOUNT_SUMMARY);
            } catch (RemoteException ex) {
                throw new NabException(ex);
            }
        } finally {
            isSyncOpInProgress = false;
        }
        return result;
    }

    @Override
    public OperationResult updateAccount(Map<String, Object> updateAccountCall, IOperationObserver mObserver)
            throws NabException {
        OperationResult result = null;
        try {
            try {
                result = performServiceOperation(updateAccountCall, mObserver,
                        SyncServiceOperationType.UPDATE_ACCOUNT);
                isValidResult(result);
            } catch (NabException nbe) {
                mLog.verbose(TAG, "In updateAccount, exception code is : %d", nbe.getErrorCode());
                return handleOperationException(nbe, updateAccountCall, mObserver,
                        SyncServiceOperationType.UPDATE_ACCOUNT);
            } catch (RemoteException ex) {
                throw new NabException(ex);
            }
        } finally {
            isSyncOpInProgress = false;
        }
        return result;
    }

    @Override
    public OperationResult doGetLastSyncStatus(Map<String, Object> getTokens, IOperationObserver iOperationObserver)
            throws NabException {
        mLog.verbose(TAG, "In doGetLastSyncStatus");
        OperationResult result = null;

        try {
            try {
                result = performServiceOperation(getTokens, iOperationObserver,
                        SyncServiceOperationType.GET_LAST_SYNC_STATUS);
                isValidResult(result);
            } catch (NabException nbe) {
                mLog.verbose(TAG, "In doGetLastSyncStatus, exception code is : %d", nbe.getErrorCode());
                return handleOperationException(nbe, getTokens, iOperationObserver,
                        SyncServiceOperationType.GET_LAST_SYNC_STATUS);
            } catch (RemoteException ex) {
                throw new NabException(ex);
            }
        } finally {
            isSyncOpInProgress = false;
        }
        return result;
    }

    /**
     * Routes a failed operation by error code. For 10006, 433 and 434, it gets fresh tokens (using
     * stored credentials, since the map is null) and reruns the operation once. It returns null if
     * the tokens were not obtained. A failure of the rerun is thrown by isValidResult and not
     * retried again. For 25, it cancels the current operation, opens the login screen and returns
     * null. Any other code is rethrown unchanged.
     */
    private OperationResult handleOperationException(NabException nbe, Map<String, Object> configMap,
            IOperationObserver observer, SyncServiceOperationType syncServiceOperationType) throws NabException {
        OperationResult opResult = null;
        if (nbe.getErrorCode() == 10006 || nbe.getErrorCode() == 433
                || nbe.getErrorCode() == 434) {
            // refresh the tokens, then retry the operation once
            OperationResult getToken = getAppTokens(null, null, syncServiceOperationType);
            if (getToken != null && getToken.getCode() == 0) {
                try {
                    opResult = performServiceOperation(configMap, observer, syncServiceOperationType);
                    isValidResult(opResult);
                    // After a successful rerun of a sync, statistics are refreshed for the account
                    // from the last initiateSyncNow. That refresh marks the backup finished, just
                    // as on the normal path.
                    if (accountName != null) {
                        if (syncServiceOperationType.equals(SyncServiceOperationType.SYNC_NOW)) {
                            refreshContactsDataStatistics(accountName);
                        }
                    }
                } catch (RemoteException ex) {
                    throw new NabException(ex);
                }
            }
        }
        else if (nbe.getErrorCode() == 25) {
            mLog.verbose(TAG, "In handleOperationException  SYNC_UNAUTHORIZED_ERROR : %d", nbe.getErrorCode());
            cancelOngoingSyncOp();
            String wifiloginAction = mPackageNameHelper.getPackageName() + ".wifilogin";
            Intent wifiIntent = new Intent(wifiloginAction);
            // Tells the login screen that the request came from a synchronize call.
            wifiIntent.putExtra("service_call", "synchronize");
            wifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(wifiIntent);
        }
        else {
            throw nbe;
        }
        return opResult;
    }

    @SneakyThrows
    @Override
    public OperationResult sendTOSAcceptanceUserEvent(Map<String, Object> configurationMap) {
        OperationResult result = null;
        mLog.verbose(TAG, " sendTOSAcceptanceUserEvent() : configuration -- " + configurationMap);
        try {
            result = performServiceOperation(configurationMap, null,
                    SyncServiceOperationType.EVENT_TERMS_OF_SERVICE_UPDATE);
            isValidResult(result);
            return result;
        } catch (NabException nbe) {
            if (result != null) {
                // Tags the failing result's extras with the operation type under
                // terms_of_service_update before attaching it to the exception.
                result.getExtras().put("terms_of_service_update", SyncServiceOperationType.EVENT_TERMS_OF_SERVICE_UPDATE);
            }
            nbe = new NabException(nbe.getErrorMessage(), nbe.getErrorCode(), result);
            mLog.verbose(TAG, " Exception --- Terms of service send event, exception : %s",
                    nbe.getErrorMessage());
            throw nbe;
        } catch (RemoteException ex) {
            throw new NabException(ex);
        }
    }

    @SneakyThrows
    @Override
    public OperationResult doGetUserEvent(Map<String, Object> configurationMap) {
        OperationResult result = null;
        mLog.verbose(TAG, " doGetUserEvent() : configuration -- " + configurationMap);
        try {
            result = performServiceOperation(configurationMap, null,
                    SyncServiceOperationType.GET_USER_EVENT);
            isValidResult(result);
        } catch (NabException nbe) {
            if (result != null) {
                result.getExtras().put("terms_of_service_update", SyncServiceOperationType.GET_USER_EVENT);
            }
            nbe = new NabException(nbe.getErrorMessage(), nbe.getErrorCode(), result);
            mLog.verbose(TAG, " Exception --- get user event, exception : %s",
                    nbe.getErrorMessage());
            throw nbe;
        } catch (RemoteException ex) {
            result = null;
        }
        return result;
    }

    /**
     * Binds if needed, selects the remote call for the operation type, and stores the returned
     * IOperation in cOperation so cancel and state queries can reach it. It then attaches the
     * observer, starts the operation and blocks in join until the engine's result comes back. The
     * result's code is not checked here; callers pass it to isValidResult.
     */
    private OperationResult performServiceOperation(Map<String, Object> configurationMap,
            IOperationObserver observer, SyncServiceOperationType syncServiceOperationType)
            throws NabException, RemoteException {
        if (!ServiceRef.isMarked()) {
            this.initNabSyncManager();
        }
        switch (syncServiceOperationType) {
        case GET_LAST_SYNC_STATUS:
            cOperation = ServiceRef.getReference().doGetLastSyncStatus(configurationMap);
            break;
        case GET_ACCOUNT_SUMMARY:
            cOperation = ServiceRef.getReference().doGetAccountSummary(configurationMap);
            break;
        case UPDATE_ACCOUNT:
            cOperation = ServiceRef.getReference().doUpdateAccount(configurationMap);
            break;
        case GET_TOKENS:
            cOperation = ServiceRef.getReference().doGetTokens(configurationMap);
            break;
        case DEDUPE:
            cOperation = ServiceRef.getReference().doDedupe(configurationMap);
            break;
        case CREATE_ACCOUNT:
            cOperation = ServiceRef.getReference().doProvision(configurationMap);
            break;
        case RESET_APP:
            cOperation = ServiceRef.getReference().doResetApp(configurationMap);
            break;
        case APPLY_SETTINGS:
            cOperation = ServiceRef.getReference().doApplySettings(configurationMap);
            break;
        case DO_UPDATES_CHECK:
            cOperation = ServiceRef.getReference().doCheckUpdates(configurationMap);
            break;
        case PREPARE_ROLL_BACK:
            cOperation = ServiceRef.getReference().doPrepareRollback(configurationMap);
            break;
        case APPLY_ROLLBACK:
            cOperation = ServiceRef.getReference().doApplyRollback(configurationMap);
            break;
        case SYNC_NOW:
            // A new listener per sync. Its callbacks only log, and completion is detected through
            // the statistics refresh instead.
            ISyncProgressListener listener = new SyncProgressListener();
            cOperation = ServiceRef.getReference().doSynchronize(configurationMap, listener);
            break;
        case GET_CLOUD_CONTACTS:
            cOperation = ServiceRef.getReference().doGetCloudContacts(configurationMap);
            break;
        case BUDDY_SET_PREFERENCE:
            cOperation = ServiceRef.getReference().doModifyBuddyPreference(configurationMap);
            break;
        case BUDDY_GET_PREFERENCE:
            cOperation = ServiceRef.getReference().doGetBuddyPreference(configurationMap);
            break;
        case SET_PROFILE_CONTACT:
            cOperation = ServiceRef.getReference().doModifyProfile(configurationMap);
            break;
        case GET_PROFILE_CONTACT:
            cOperation = ServiceRef.getReference().doGetProfile(configurationMap);
            break;
        case MODIFY_BUDDY_STATUS:
            cOperation = ServiceRef.getReference().doModifyBuddies(configurationMap);
            break;
        case GET_BUDDIES:
            cOperation = ServiceRef.getReference().doGetBuddies(configurationMap);
            break;
        case ADD_GROUPS:
            cOperation = ServiceRef.getReference().doGroupsAdd(configurationMap);
            break;
        case ADD_GROUP_CONTACT:
            cOperation = ServiceRef.getReference().doGroupsAddContact(configurationMap);
            break;
        case DELETE_GROUP_CONTACT:
            cOperation = ServiceRef.getReference().doGroupsDeleteContact(configurationMap);
            break;
        case DELETE_GROUPS:
            cOperation = ServiceRef.getReference().doGroupsDelete(configurationMap);
            break;
        case MODIFY_CLOUD_CONTACT:
            cOperation = ServiceRef.getReference().doModifyCloudContact(configurationMap);
            break;
        case GET_GROUPS:
            cOperation = ServiceRef.getReference().doGetGroups(configurationMap);
            break;
        case DOWNLOAD_SHARE_CONTACT:
            cOperation = ServiceRef.getReference().doDownloadShareContacts(configurationMap);
            break;
        case GET_SHARED_CONTACT_OR_GROUP:
            cOperation = ServiceRef.getReference().doGetSharedContact(configurationMap);
            break;
        case EVENT_TERMS_OF_SERVICE_UPDATE:
            cOperation = ServiceRef.getReference().sendUserEvent(configurationMap);
            break;
        case DEVICE_ELIGIBILITY_CHECK:
            cOperation = ServiceRef.getReference().deviceEligibilityCheck(configurationMap);
            break;
        case REGISTER_DEVICE_GCM:
            cOperation = ServiceRef.getReference().registerDeviceForGcm(configurationMap);
            break;
        case GET_USER_EVENT:
            cOperation = ServiceRef.getReference().doGetUserEvent(configurationMap);
            break;
        case GET_ACCOUNT_INFO:
            cOperation = ServiceRef.getReference().doGetAccountInfo(configurationMap);
            break;
        case LINK_ACCOUNTS:
            cOperation  = ServiceRef.getReference().doLinkAccounts(configurationMap);
            break;
        case GET_ACCOUNT_PROPERTIES:
            cOperation = ServiceRef.getReference().doGetAccountProperties(configurationMap);
            break;
        default:
            break;

        }
        // A null observer is passed on as it is. The operation is held here: a call on another
        // thread replaces cOperation, and joining that one too would leave one caller waiting.
        IOperation operation = cOperation;
        operation.setObserver(observer);
        // Set before start so that isSyncOpInProgress reports true for the whole time join is
        // waiting.
        isSyncOpInProgress = true;
        operation.start();
        return operation.join();
    }

    @SneakyThrows
    private boolean isValidResult(OperationResult result) {
        if (result != null) {
            switch (result.getCode()) {

            case 0:
                return true;

            case 2:
                return true;

            case 3:
                Integer errorCodeInt = ((Integer) result.getData());
                if (errorCodeInt == null) {
                    throw new NabException(11);
                }
                if (checkingErrorCodes(errorCodeInt)) {
                    // When the extras hold no exception, or its message is null, control falls to
                    // the plain throw below with the same code.
                    if (result.getExtras().containsKey("exception")) {
                        Exception ex = (Exception) result.getExtras().get("exception");
                        if (ex.getMessage() != null) {
                            throw new NabException(ex.getMessage(), errorCodeInt.intValue());
                        }
                    }
                }
                else if (45 == errorCodeInt
                        && result.getExtras().containsKey("GOOGLE_RETRY_AFTER_TIME")) {
                    String googleTimeInterval =
                            (String) result.getExtras().get("GOOGLE_RETRY_AFTER_TIME");
                    int intGoogleTimeInterval = 0;
                    if (googleTimeInterval != null && (googleTimeInterval.length() > 0)) {
                        intGoogleTimeInterval = Integer.parseInt(googleTimeInterval);
                    }
                    // Stores an absolute time in seconds. Example: now = 1,000,000 ms and a
                    // retry-after of "30" give 1,000 + 30 = 1,030. An empty or missing value
                    // stores the current second.
                    long timeInterval = (System.currentTimeMillis() / 1000) + intGoogleTimeInterval;
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(
                            "ch_prefs", Context.MODE_PRIVATE).edit();
                    editor.putLong("googleTimeInterval", timeInterval);
                    editor.commit();
                }
                throw new NabException(errorCodeInt.intValue());
            default:
                return false;
            }
        }
        else {
            return false;
        }
    }

    final boolean isSasNotificationEnabled() {
        // Read from a boolean resource, so the answer depends on the build's resources, not on any
        // runtime setting.
        return getResources().getBoolean(R.bool.isSasNotificationEnabled);
    }

    /**
     * Binder callback handed to doSynchronize for SYNC_NOW. It only logs state changes and ignores
     * item and estimate callbacks.
     */
    private class SyncProgressListener extends ISyncProgressListener$Stub {

        @Override
        public void stateChanged(int state) {
            // The engine reports each item the server adds (1), replaces (2) or deletes (4) here;
            // the end of the backup is marked when the statistics refresh after the sync.
            mLog.debug(TAG, "Contact sync state changed to -->%d", state);
        }

        @Override
        public void sendingItem(String item) {
            // NOP
        }

        @Override
        public void receivingItem(String item) {
            // NOP
        }

        @Override
        public void receivedChangesEstimation(String dataClass, int count) {
            // NOP
        }
    }

    /**
     * Runs the shared contact or group lookup through the engine's doGetSharedContact call, using
     * the usual handling of failures and retries.
     */
    @Override
    public OperationResult doGetSharedContact(Map<String, Object> configurationMap) throws NabException {
        OperationResult result = null;
        try {
            try {
                result = performServiceOperation(configurationMap, null,
                        SyncServiceOperationType.GET_SHARED_CONTACT_OR_GROUP);
                isValidResult(result);
            } catch (NabException nbe) {
                mLog.verbose(TAG, "In GetSharedContact, exception code is : %d", nbe.getErrorCode());
                return handleOperationException(nbe, configurationMap, null,
                        SyncServiceOperationType.GET_SHARED_CONTACT_OR_GROUP);
            } catch (RemoteException ex) {
                throw new NabException(ex);
            }
        } finally {
            isSyncOpInProgress = false;
        }
        return result;
    }

    /**
     * No isValidResult check here. A code-3 result is returned to the caller as it is, and a
     * NabException from binding is only logged, leaving a null return.
     */
    @Override
    public OperationResult checkDeviceEligibility(Map<String, Object> map) throws NabException {
        OperationResult operationResult = null;
        mLog.verbose(TAG, "SyncManagerService DeviceEligibility Check()");
        try {
            operationResult =
                    performServiceOperation(map, null, SyncServiceOperationType.DEVICE_ELIGIBILITY_CHECK);
        } catch (NabException nbe) {
            mLog.verbose(TAG, "SyncManagerService Exception --- DeviceEligibilityCheck, exception : %s",
                    nbe.getErrorMessage());
        } catch (RemoteException ex) {
            throw new NabException(ex);
        }
        return operationResult;

    }

    /**
     * Same handling as checkDeviceEligibility: engine failure codes are returned unchecked, and a
     * bind failure logged with a null return.
     */
    @Override
    public OperationResult registerDeviceForGcm(Map<String, Object> map) throws NabException {
        OperationResult operationResult = null;
        mLog.verbose(TAG, "SyncManagerService DeviceEligibility Check()");
        try {
            operationResult =
                    performServiceOperation(map, null, SyncServiceOperationType.REGISTER_DEVICE_GCM);
        } catch (NabException nbe) {
            mLog.verbose(TAG, "SyncManagerService Exception --- DeviceEligibilityCheck, exception : %s",
                    nbe.getErrorMessage());
        } catch (RemoteException ex) {
            throw new NabException(ex);
        }
        return operationResult;
    }

    /**
     * Answers from the last started operation only. With no operation yet, it returns false. State
     * 4 counts as done (false), and any other state counts as ongoing (true). A RemoteException
     * while reading the state also gives true.
     */
    @Override
    public boolean isTaskOngoing() {
        try {
            if (cOperation == null) {
                return false;
            }
            int state = cOperation.getState();
            mLog.verbose(TAG, "checking for any ongoing tasks, state is : %d", state);
            if (state == 4) {
                mLog.debug(TAG, "all tasks are completed");
                return false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Selects the error codes for which isValidResult puts the message of the engine's exception
     * into the NabException. Any other code gets only the numeric code. Being protected, a
     * subclass can override this to change the set.
     */
    protected boolean checkingErrorCodes(int errorCodeInt) {
        switch (errorCodeInt) {
        case 46:
        case 3003:
        case 4549:
        case 4550:
            return true;
        }
        return false;
    }
}
