/*
 * Runs the app's launch sequence. It authenticates the user through the user endpoint, waiting for
 * a data connection first when needed, and can block until an initial vault sync finishes. It then
 * forwards the launch intent to the screen that matches its action. startAuthentication builds the
 * result callback and registers a dialog receiver. It then either calls authenticateUser at once
 * or registers a connectivity receiver together with a 200 ms delayed retry, and authenticateUser
 * issues at most one token fetch per attempt. The callback sets authResponseStage and
 * connectedNetworkType, notifies the weakly held auth listener, and ends each completed path
 * through releaseResources, which clears the in-progress flags. Action strings are the package
 * name plus a fixed suffix, and routeIntent maps each one to an activity.
 */
package com.bridato.syncdrive.android.ui.nativeintegration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.Constants.AuthResponseStage;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager.ApiConfigManagerChangeListener;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.configuration.ConfigChangedType;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.SnsAuthToken;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.UserEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTaskFactory;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityAuthListener;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.FileFactory;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager$OnVaultSyncListener;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager$RequestSyncType;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.AboutActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.activities.ArtistViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.BackupActionActivity;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.activities.ContactsViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.GridActivity;
import com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.ListActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MusicViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.PlayNowActivity;
import com.bridato.syncdrive.android.ui.gui.activities.SongsActivity;
import com.bridato.syncdrive.android.ui.gui.activities.UploadMediaActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.ActivityState;
import com.bridato.syncdrive.android.ui.util.ActivityStateHandler;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * The javax.inject Singleton scope makes the injector hand out one shared instance, so the auth
 * flags, receivers and callback below are shared by every caller of the manager interface.
 */
@Singleton
public class IntentActivityManagerImpl implements Constants, ApiConfigManagerChangeListener,
        IntentActivityManager, VaultSyncManager$OnVaultSyncListener
{
    /**
     * Fetched only inside startAuthentication, and only when Wi-Fi is not connected, so it stays
     * null on Wi-Fi launches.
     */
    private TelephonyManager telephonyManager;

    /**
     * Set to true together with the connectivity receiver registration in startAuthentication, and
     * read by authenticateUser so the receiver is unregistered at most once per registration.
     */
    private boolean telephonyReceiverRegistered = false;

    /**
     * Built once with this instance and reused: it is registered again on each launch that waits
     * for mobile data, and unregistered when the token fetch is posted.
     */
    private final BroadcastReceiver telephonyStateListener = new TelephonyStateListener(this);

    /**
     * Volatile because receivers, the callback and other threads read it. It is null until the
     * first startAuthentication sets ALL_BLOCKED, and resetAuthState sets it back to null.
     */
    volatile AuthResponseStage authResponseStage;

    /**
     * Set only by the error callback when it gets a null exception. doAuthIfNeeded clears it
     * before starting a new attempt.
     */
    volatile boolean authAborted = false;
    /**
     * True from startAuthentication until releaseResources runs. While it is false,
     * authenticateUser and the connectivity receiver return without fetching.
     */
    volatile boolean authInProgress = false;
    /**
     * Stops a second fetch when several triggers fire for one attempt: the delayed runnable, a
     * connectivity broadcast and a dialog broadcast. releaseResources clears it.
     */
    private boolean authRequestPosted = false;

    /**
     * The intent given to startAuthentication. releaseResources drops it unless it is called with
     * keepRef set.
     */
    private Intent launchIntent;

    /**
     * Rebuilt on every startAuthentication and handed to fetchAuthToken by authenticateUser, so
     * authenticateUser needs a prior startAuthentication to have a callback to pass.
     */
    private GuiCallback<SnsAuthToken> authCallback;

    /**
     * A weak reference, so this singleton does not keep the listener alive. getAuthListener
     * returns null once the listener has been collected or was never set.
     */
    private WeakReference<IntentActivityAuthListener> authListenerRef;

    /**
     * A new instance is created on each startAuthentication, and its constructor registers it.
     * releaseResources unregisters it and sets the field back to null.
     */
    private AuthDialogEventReceiver authDialogReceiver = null;

    /**
     * The value -1 means no network type is recorded. It is refreshed from wifiStatusProvider
     * after each auth outcome, and resetAuthState resets it to -1.
     */
    volatile int connectedNetworkType = -1;

    /**
     * Set by markClientConfigChanged and by client config changes, and passed to onAuthFailed. No
     * method here sets it back to false.
     */
    boolean clientConfigChanged = false;

    /**
     * True while the current attempt came from the anonymous action. In that case a failed initial
     * sync takes the silent offline path instead of showing the error popup.
     */
    volatile boolean anonymousLaunch = false;

    final Context context;
    private final UserEndPoint userEndPoint;
    final ApiConfigManager apiConfigManager;
    final Log log;
    final WifiStatusProvider wifiStatusProvider;
    final PreferenceManager preferenceManager;
    private final DataStorage dataStorage;
    private final FileFactory fileFactory;
    final OfflineModeManager offlineModeManager;
    final Resources resources;
    private final SyncConfigurationPrefHelper syncConfigPrefHelper;
    private final Provider<ActivityStateHandler> activityStateHandlerProvider;
    final StorageMeterTaskFactory storageMeterTaskFactory;
    private final BaseActivityUtils baseActivityUtils;
    final WarningFactory warningFactory;
    private final PackageNameHelper packageNameHelper;
    /**
     * Set on every successful token callback. isAuthSucceeded combines it with an ALL_PASS stage.
     */
    volatile boolean authSucceeded = false;
    final VaultSyncManager vaultSyncManager;
    /**
     * Monitor for the wait and notify handshake between the success callback and the sync listener
     * methods. syncNotified is only read and written while this lock is held.
     */
    final Object syncLock = new Object();
    boolean syncNotified = false;
    final NabUiUtils nabUiUtils;
    final ActivityRuntimeState activityRuntimeState;

    /**
     * Posted with a 200 ms delay, so the fetch is attempted even if no connectivity broadcast
     * arrives. The guards in authenticateUser make a second trigger return without fetching.
     */
    private final Runnable authRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            authenticateUser();
        }
    };

    /**
     * Only stores the injected collaborators. Receivers, listeners and auth work all start later,
     * in startAuthentication.
     */
    @Inject
    public IntentActivityManagerImpl(Context context,
                                     UserEndPoint userEndPoint,
                                     ApiConfigManager apiConfigManager,
                                     Log log,
                                     WifiStatusProvider wifiStatusProvider,
                                     PreferenceManager preferenceManager,
                                     DataStorage dataStorage,
                                     FileFactory fileFactory,
                                     OfflineModeManager offlineModeManager,
                                     Resources resources,
                                     SyncConfigurationPrefHelper syncConfigPrefHelper,
                                     Provider<ActivityStateHandler> activityStateHandlerProvider,
                                     StorageMeterTaskFactory storageMeterTaskFactory,
                                     BaseActivityUtils baseActivityUtils,
                                     WarningFactory warningFactory,
                                     PackageNameHelper packageNameHelper,
                                     VaultSyncManager vaultSyncManager,
                                     NabUiUtils nabUiUtils, ActivityRuntimeState activityRuntimeState)
    {
        this.context = context;
        this.userEndPoint = userEndPoint;
        this.apiConfigManager = apiConfigManager;
        this.log = log;
        this.wifiStatusProvider = wifiStatusProvider;
        this.preferenceManager = preferenceManager;
        this.dataStorage = dataStorage;
        this.fileFactory = fileFactory;
        this.offlineModeManager = offlineModeManager;
        this.resources = resources;
        this.syncConfigPrefHelper = syncConfigPrefHelper;
        this.activityStateHandlerProvider = activityStateHandlerProvider;
        this.storageMeterTaskFactory = storageMeterTaskFactory;
        this.baseActivityUtils = baseActivityUtils;
        this.warningFactory = warningFactory;
        this.packageNameHelper = packageNameHelper;
        this.vaultSyncManager = vaultSyncManager;
        this.nabUiUtils = nabUiUtils;
        this.activityRuntimeState = activityRuntimeState;
    }

    @Override
    public final String getContactsAction()
    {
        // With package name com.example, this returns com.example.ACTION_CONTACTS. Every getter
        // below builds its action the same way, so actions are unique per installed package.
        return packageNameHelper.getPackageName() + ".ACTION_CONTACTS";
    }

    @Override
    public final String getPicturesAction()
    {
        return packageNameHelper.getPackageName() + ".ACTION_PICTURES";
    }

    @Override
    public final String getPicturesCategoryAction()
    {
        return packageNameHelper.getPackageName() + ".ACTION_PICTURES_CATEGORY";
    }

    @Override
    public final String getMusicAction()
    {
        return packageNameHelper.getPackageName() + ".ACTION_MUSIC";
    }

    @Override
    public final String getPlayNowAction()
    {
        return packageNameHelper.getPackageName() + ".ACTION_PLAY_NOW";
    }

    @Override
    public final String getVideosAction()
    {
        return packageNameHelper.getPackageName() + ".ACTION_VIDEOS";
    }

    @Override
    public final String getVideosCategoryAction()
    {
        return packageNameHelper.getPackageName() + ".ACTION_VIDEOS_CATEGORY";
    }

    @Override
    public final String getDocumentsAction()
    {
        return packageNameHelper.getPackageName()
                + ".ACTION_DOCUMENTS";
    }

    @Override
    public final String getFilesAction()
    {
        return packageNameHelper.getPackageName()
                + ".ACTION_FILES";
    }

    @Override
    public final String getSettingsAction()
    {
        // When baseActivityUtils reports an override, the action comes from a string resource
        // instead. routeIntent and isAllowedAction compare against this value, so an override also
        // changes which intents reach NabSettingsActivity.
        return baseActivityUtils.isSettingsActionOverridden() ? context.getString(R.string.settings_override_action) :
                packageNameHelper.getPackageName() + ".ACTION_SETTINGS";
    }

    @Override
    public final String getAboutAction()
    {
        return packageNameHelper.getPackageName() + ".ACTION_ABOUT";
    }

    @Override
    public final String getUploadAction()
    {
        return packageNameHelper.getPackageName() + ".ACTION_UPLOAD";
    }

    @Override
    public final String getAnonymousAction()
    {
        return packageNameHelper.getPackageName() + ".ACTION_ANONYMOUS";
    }

    @Override
    public final String getMainAction()
    {
        return packageNameHelper.getPackageName() + ".ACTION_MAIN";

    }

    @Override
    public final String getLastAction()
    {
        return packageNameHelper.getPackageName() + ".LAST_ACTION";
    }

    @Override
    public final String getShareAction()
    {
        return packageNameHelper.getPackageName() + ".ACTION_SHARE";
    }

    /**
     * route intent internally based on action profile, this method should be called for intents
     * whose destination is internal activity
     *
     * @return true we handled the intent, false we cannot handle the intent otherwise
     */

    private boolean routeIntent(Intent intent, Bundle bundle)
    {
        // Each pass of the loop checks the current action once. Only the LAST_ACTION branch uses
        // continue, re-running with the action and bundle of the saved state, and that state's
        // action differs from LAST_ACTION, so at most two passes run.
        Intent target = null;
        while (true)
        {
            String action = intent.getAction();
            // A null or empty action cannot be matched, so the intent is reported as not handled.
            if (TextUtils.isEmpty(action))
            {
                return false;
            }
            // This branch has no break, but no later test matches the pictures action, so the loop
            // reaches the closing break with the GridListViewPager target.
            if (getPicturesAction().equals(action))
            {
                bundle.putString("adapter_type", "PICTURE");
                target = new Intent(context, GridListViewPager.class);
                target.putExtras(bundle);
            }
            // Both category actions open the same grid screen; what it shows comes only from the
            // caller's bundle and the intent extras.
            if (getPicturesCategoryAction().equals(action) || getVideosCategoryAction().equals(action))
            {
                target = new Intent(context, GridActivity.class);
                target.putExtras(bundle);
                break;
            }
            if (getMusicAction().equals(action))
            {
                target = new Intent(context, MusicViewPager.class);
                target.putExtras(bundle);
                break;
            }
            if ((packageNameHelper.getPackageName() + ".ACTION_MUSIC_CATEGORY").equals(action))
            {
                target = new Intent(context, SongsActivity.class);
                target.putExtras(bundle);
                break;
            }
            if ((packageNameHelper.getPackageName() + ".ACTION_MUSIC_ARTIST").equals(action))
            {
                target = new Intent(context, ArtistViewPager.class);
                target.putExtras(bundle);
                break;
            }
            // PlayNowActivity gets no bundle here. It receives only the original intent's extras,
            // which are copied after the loop.
            if (getPlayNowAction().equals(action))
            {
                target = new Intent(context, PlayNowActivity.class);
                break;
            }
            if (getVideosAction().equals(action))
            {
                bundle.putString("adapter_type", "MOVIE");
                target = new Intent(context, GridListViewPager.class);
                target.putExtras(bundle);
                break;
            }
            if (getDocumentsAction().equals(action))
            {
                bundle.putString("adapter_type", "DOCUMENT");
                bundle.putString("field", "versionCreated");
                bundle.putString("direction", "desc");
                // A name supplied by the caller is kept. Otherwise the localized documents title
                // is used.
                if (!bundle.containsKey("name"))
                {
                    bundle.putString("name", context.getString(R.string.home_documents_title));
                }
                bundle.putInt("options_menu_res_id", R.menu.document_0015);
                target = new Intent(context, GridListViewPager.class);
                target.putExtras(bundle);
                break;
            }
            if (getFilesAction().equals(action))
            {
                // putDefaultString keeps any value the caller already set, so a files intent can
                // choose its own adapter type and title.
                putDefaultString(bundle, "adapter_type", "REPOSITORY");
                putDefaultString(bundle, "name", context.getString(R.string.title_all_files_default));
                target = new Intent(context, ListActivity.class);
                target.putExtras(bundle);
            }
            else if (getContactsAction().equals(action))
            {
                // If the contacts sync setting is off, the user goes to the backup action screen
                // with adapter_type CONTACTS. Otherwise the contacts pager opens directly.
                if (!syncConfigPrefHelper.isSettingEnabled("contacts.sync"))
                {
                    bundle.putString("adapter_type", "CONTACTS");
                    target = new Intent(context, BackupActionActivity.class);
                    target.putExtras(bundle);
                }
                else
                {
                    target = new Intent(context, ContactsViewPager.class);
                    target.putExtras(bundle);
                }
            }
            else if (getSettingsAction().equals(action))
            {
                target = new Intent(context, NabSettingsActivity.class);
                target.putExtras(bundle);
            }
            else if (getAboutAction().equals(action))
            {
                target = new Intent(context, AboutActivity.class);
                target.putExtras(bundle);
            }
            else if (getUploadAction().equals(action))
            {
                target = new Intent(context, UploadMediaActivity.class);
                target.putExtras(bundle);
            }
            else if (getMainAction().equals(action))
            {
                target = new Intent(context, MainMenuActivity.class);
            }
            else if (getLastAction().equals(action))
            {
                // The handler is taken from the provider on each call, and getLatestState returns
                // the most recently saved screen state, or null if none is saved.
                ActivityState state = activityStateHandlerProvider.get().getLatestState();
                // A saved state whose action is LAST_ACTION itself would make the loop repeat
                // forever, so that case, like having no state at all, falls back to the main menu.
                if (state != null && !getLastAction().equals(state.getActionName()))
                {
                    intent.setAction(state.getActionName());
                    bundle = state.getBundle();
                    continue;
                }
                else
                {
                    target = new Intent(context, MainMenuActivity.class);
                }
            }
            else if (getShareAction().equals(action))
            {
                // The share branch writes its bundle into the source intent instead of the target.
                // The extras copy after the loop then moves adapter_type SHARE onto the target.
                target = new Intent(context, GridListViewPager.class);
                bundle.putString("adapter_type", "SHARE");
                intent.putExtras(bundle);
            }
            break;
        }
        if (target != null)
        {
            // The intent's own extras are copied after the bundle, so on a shared key the intent's
            // value replaces the bundle's.
            if (intent.getExtras() != null)
            {
                target.putExtras(intent.getExtras());
            }
            // NEW_TASK is required because the context need not be an activity. Combined with
            // CLEAR_TASK, it clears the existing task so the routed screen becomes its only
            // activity.
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(target);
            return true;
        }
        else
        {
            log.debug("IntentActivityManagerImpl", "not handled, action: %s", intent.getAction());
        }
        return false;
    }

    /**
     * Writes the value only when the key is absent. A key that is present with a null value counts
     * as present and is left alone.
     */
    private static void putDefaultString(Bundle bundle, String key, String val)
    {
        if (!bundle.containsKey(key))
        {
            bundle.putString(key, val);
        }
    }

    @Override
    public final boolean isAllowedAction(String action)
    {
        // The action must be in the listed set. The app must also be either in quiet offline mode
        // or not blocked. Documents, category, artist, play-now, about and upload actions are not
        // in the set, so they return false here.
        return (offlineModeManager.isQuietOfflineMode() || !offlineModeManager.isAppBlocked()) &&
                (getContactsAction().equals(action) ||
                        getPicturesAction().equals(action) ||
                        getVideosAction().equals(action) ||
                        getFilesAction().equals(action) ||
                        getMusicAction().equals(action) ||
                        getSettingsAction().equals(action) ||
                        getAnonymousAction().equals(action) ||
                        getMainAction().equals(action) ||
                        getLastAction().equals(action) ||
                        getShareAction().equals(action)
                );
    }


    /**
     * Synchronized on this instance, like startAuthentication and releaseResources. The delayed
     * runnable, the direct calls, the connectivity receiver and the dialog receiver all reach it.
     * It returns early if a fetch is already posted or if no attempt is in progress. Otherwise it
     * posts the fetch, and the result arrives in authCallback.
     */
    final synchronized void authenticateUser()
    {
        log.debug("IntentActivityManagerImpl", "authenticateUser start");

        if (authRequestPosted)
        {
            log.debug("IntentActivityManagerImpl", "authentication request already posted, just return");
            return;
        }

        if (!authInProgress)
        {
            log.debug("IntentActivityManagerImpl", "authenticateUser, auth still in progressing");
            return;
        }

        // The connectivity receiver is unregistered before fetching, so later network changes do
        // not trigger again. A failed unregister only prints its stack trace, and the flag is
        // cleared either way.
        if (telephonyReceiverRegistered)
        {
            try
            {
                if (telephonyStateListener != null && context != null)
                {
                    context.unregisterReceiver(telephonyStateListener);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            telephonyReceiverRegistered = false;
        }

        // Set before the fetch is issued. If the callback ran on this thread and released
        // resources, that release clears the flag, whereas setting it afterwards would leave it
        // stuck true.
        authRequestPosted = true;

        userEndPoint.fetchAuthToken(authCallback, false);
    }

    @Override
    public final void setAuthResponseStage(AuthResponseStage authResponseStage)
    {
        this.authResponseStage = authResponseStage;
    }


    @Override
    public final void startAuthentication(Intent intent)
    {
        // All setup runs under this instance's monitor. Setup registers the config listener,
        // defaults the stage, builds the dialog receiver and callback, and chooses between
        // fetching now, waiting for data, or skipping auth. It then marks the app as running and
        // routes the launch intent, unless the launch is anonymous.
        final boolean needAuth;
        synchronized (this)
        {
            authInProgress = true;
            // Registers this manager so onConfigChanged is told about client config updates during
            // and after the attempt.
            apiConfigManager.addChangeListener(this);
            if (authResponseStage == null)
            {
                // On the first attempt the stage starts as ALL_BLOCKED, so the offline check below
                // always compares against a non-null value.
                authResponseStage = AuthResponseStage.ALL_BLOCKED;
            }
            synchronized (this)
            {
                // The receiver's constructor registers it for the auth-dialog-resumed broadcast.
                // From then on it can re-trigger authenticateUser until releaseResources
                // unregisters it.
                authDialogReceiver = new AuthDialogEventReceiver(this);
            }
            launchIntent = intent;
            log.debug("IntentActivityManagerImpl", "initCallback()");
            // Callback for fetchAuthToken. onSuccess handles initial sync and routing of the
            // outcome, onError handles offline fallback and warning dialogs, and onResult handles
            // intermediate stage reports.
            authCallback = new AbstractGuiCallback()
            {

                @SuppressWarnings("synthetic-access")
                @Override
                public final void onSuccess(Object result)
                {
                    log.debug("IntentActivityManagerImpl", "onSuccess()");
                    authSucceeded = true;

                    boolean interrupted = false;
                    // With sync enabled, a successful login also needs an initial vault sync: the
                    // cloud account is created if missing, a sync is triggered, and this thread
                    // may block until the sync reports back.
                    if(apiConfigManager.isSyncEnabled()) {
                        log.debug("IntentActivityManagerImpl", "sync enabled");
                        if (!nabUiUtils.cloudAccountExists()) {
                            nabUiUtils.addAccount();
                        }
                        synchronized (syncLock) {
                            syncNotified = false;
                        }
                        // The flag is reset and this listener is added before the sync is
                        // triggered, so a sync that finishes quickly still sets syncNotified and
                        // is not missed.
                        vaultSyncManager.addListener(IntentActivityManagerImpl.this);
                        AccountManager am = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
                        // Takes the first account of the cloud account type. The addAccount call
                        // above is what creates it when none existed.
                        Account account = am.getAccountsByType(resources
                                .getString(R.string.cloud_account_type))[0];
                        vaultSyncManager.setAccount(account);
                        vaultSyncManager.triggerSync(VaultSyncManager$RequestSyncType.INITIAL);

                        // The preference records whether an earlier initial vault sync succeeded.
                        // If it did, or if this session's initial sync already completed, the
                        // thread does not wait.
                        boolean appInitialSyncSuccess = preferenceManager.isVaultSyncEnabled();
                        if (appInitialSyncSuccess || vaultSyncManager.isInitialSyncComplete()) {
                            log.debug("IntentActivityManagerImpl", "sessioninitialSyncCompleted: %b, appInitialSyncSuccess: %b",
                                    vaultSyncManager.isInitialSyncComplete(), appInitialSyncSuccess);
                        } else {

                            // wait releases syncLock so onSyncSucceed or onSyncFailed can acquire
                            // it. The loop re-checks syncNotified after each wake-up, so a
                            // spurious wake-up does not end the wait.
                            synchronized (syncLock) {
                                log.debug("IntentActivityManagerImpl", "wait for app initial sync completed");
                                try {
                                    // Blocks the callback thread until onSyncSucceed or
                                    // onSyncFailed sets syncNotified and calls notifyAll.
                                    while (!syncNotified) {
                                        syncLock.wait();
                                    }
                                } catch (InterruptedException ie) {
                                    // An interrupt ends the wait early. Recording it lets the
                                    // failure check below skip the error popup.
                                    log.debug("IntentActivityManagerImpl", "getInterrupted");
                                    interrupted = true;
                                }
                                if (!interrupted) {
                                    log.debug("IntentActivityManagerImpl", "get notified, continue");
                                }
                            }
                            vaultSyncManager.removeListener(IntentActivityManagerImpl.this);
                        }
                    }

                    // The preference is read again after the sync. If sync is enabled and no
                    // initial sync has succeeded, login counts as failed. Example: not interrupted
                    // and not anonymous leads to onError with err_generic, which shows a warning
                    // dialog.
                    if (apiConfigManager.isSyncEnabled() && !preferenceManager.isVaultSyncEnabled()) {
                        // Anonymous background runs and interrupted waits skip the error popup.
                        if (!interrupted && !anonymousLaunch) {
                            log.debug("IntentActivityManagerImpl", "sync enabled, initial sync failed, report as generic error");
                            // onError releases resources itself, so this branch does not release
                            // them again.
                            onError(new ModelException("err_generic"));
                        } else {
                            log.debug("IntentActivityManagerImpl", "anonymous action! or interrupted: %b, no pop up", interrupted);
                            // Silent failure path: the stage becomes OFFLINE_MODE_ONLY only if
                            // cached config files allow it, the network type is recorded, and the
                            // attempt is released with launchIntent dropped.
                            if (isOfflineModeAvailable()) {
                                authResponseStage = AuthResponseStage.OFFLINE_MODE_ONLY;
                            } else {
                                log.warning("IntentActivityManagerImpl", "config file might not be valid!");
                            }
                            connectedNetworkType = wifiStatusProvider.getActiveNetworkType();
                            releaseResources(false);
                            return;
                        }
                    } else {
                        // Success path. The storage meter task and onAuthSucceed run only when a
                        // listener is still alive, and releaseResources sits in finally so the
                        // flags reset even if the listener throws.
                        authResponseStage = AuthResponseStage.ALL_PASS;
                        connectedNetworkType = wifiStatusProvider.getActiveNetworkType();
                        log.debug("IntentActivityManagerImpl", "onSuccess, AuthResponseStage: %s, mConnectedNetworkType: %d",
                                authResponseStage, connectedNetworkType);
                        try {
                            if (getAuthListener() != null) {
                                storageMeterTaskFactory.createStorageMeterTask(null).execute();
                                getAuthListener().onAuthSucceed();
                            }
                            offlineModeManager.notifyAppOnline();
                        } finally {
                            releaseResources(false);
                        }
                    }
                }

                @SuppressWarnings("synthetic-access")
                @Override
                public final boolean onError(Exception e)
                {
                    // keepRef becomes true only when handleGuiException starts a warning screen.
                    // In that case launchIntent is kept, and the value is also returned to the
                    // caller.
                    boolean keepRef = false;
                    log.debug("IntentActivityManagerImpl", "onError()");

                    // A failed login falls back to offline-only when the saved config version and
                    // files allow it. Otherwise the stage keeps its previous value.
                    if (isOfflineModeAvailable())
                    {
                        authResponseStage = AuthResponseStage.OFFLINE_MODE_ONLY;
                    }
                    else
                    {
                        log.warning("IntentActivityManagerImpl", "config file might not be valid!");
                    }
                    connectedNetworkType = wifiStatusProvider.getActiveNetworkType();

                    try
                    {
                        // A null exception is treated as an abort. No listener callback or dialog
                        // follows, only the network error notification and the release.
                        if (e != null)
                        {
                            if (getAuthListener() != null)
                            {
                                getAuthListener().onAuthFailed(authResponseStage, clientConfigChanged);
                            }
                            else
                            {
                                log.debug("IntentActivityManagerImpl", "mAuthListener is null");
                            }
                            keepRef = handleGuiException(e);
                        }
                        else
                        {
                            // no error given: mark the auth as aborted
                            authAborted = true;
                        }
                        // always notify network error
                        offlineModeManager.notifyNetworkError(e);
                    }
                    finally
                    {
                        releaseResources(keepRef);
                    }
                    return keepRef;

                }

                @Override
                public final void onResult(Object result)
                {
                    // Intermediate stage reports from the endpoint. Any AuthResponseStage is
                    // stored and the network type refreshed. Only OFFLINE_MODE_ONLY notifies the
                    // listener, passing false; ALL_BLOCKED adds nothing.
                    if (result instanceof AuthResponseStage)
                    {
                        authResponseStage = (AuthResponseStage) result;
                        connectedNetworkType = wifiStatusProvider.getActiveNetworkType();
                        log.debug("IntentActivityManagerImpl", "AuthResponseStage: %s, mConnectedNetworkType: %d",
                                authResponseStage, connectedNetworkType);
                        if (result == AuthResponseStage.ALL_BLOCKED)
                        {
                        }
                        else if (result == AuthResponseStage.OFFLINE_MODE_ONLY)
                        {
                            if (getAuthListener() != null)
                            {
                                getAuthListener().onAuthReadOnly(false);
                            }
                        }
                    }

                }

            };

            log.debug("IntentActivityManagerImpl", "authenticateUser.called");

            // Unless an earlier attempt passed, the app starts in offline-only mode when cached
            // config files exist, so screens can open read-only while the fetch is pending.
            if (authResponseStage != AuthResponseStage.ALL_PASS
                    && isOfflineModeAvailable())
            {
                authResponseStage = AuthResponseStage.OFFLINE_MODE_ONLY;
            }

            // skip auth when requested and an earlier auth already passed
            needAuth = !(intent
                    .getBooleanExtra("no_auth_if_succeed_earlier", false)
                    && authResponseStage == AuthResponseStage.ALL_PASS);

            // Example: the extra no_auth_if_succeed_earlier is true and the stage is ALL_PASS, so
            // needAuth is false. No fetch happens, releaseResources(true) keeps the launch intent,
            // and routing still runs with waiting_for_auth false.
            if (needAuth)
            {
                // Wi-Fi is checked first. Without it, mobile data state decides whether to fetch
                // now or wait for a connectivity broadcast.
                if (!wifiStatusProvider.isWifiConnected())
                {
                    telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager.getDataState() != TelephonyManager.DATA_CONNECTED)
                    {
                        context.registerReceiver(telephonyStateListener, new IntentFilter(
                                ConnectivityManager.CONNECTIVITY_ACTION));
                        telephonyReceiverRegistered = true;
                        // Whichever comes first, a connectivity broadcast or this 200 ms runnable,
                        // performs the fetch, and authRequestPosted makes the other return. The
                        // runnable fetches even if data is still down.
                        handler.postDelayed(authRunnable, 200);
                    }
                    else
                    {
                        authenticateUser();
                    }
                }
                else
                {
                    authenticateUser();
                }
            }
            else
            {
                log.debug("IntentActivityManagerImpl", "no need for auth, mAuthResponseStage: %s, flag noAuthIfSucceed: %b",
                        authResponseStage, intent.getBooleanExtra("no_auth_if_succeed_earlier", false));
                // keepRef true keeps launchIntent for the routing below. The release also clears
                // authInProgress, so a later authenticateUser call does nothing.
                releaseResources(true);
            }
            // Marked RUNNING on every path, including skipped auth. cancelAuth sets EXITING
            // instead.
            apiConfigManager.setApplicationState(ApplicationState.RUNNING);

            // Anonymous launches, such as those from doAuthIfNeeded, authenticate in the
            // background and open no screen.
            if (getAnonymousAction().equals(launchIntent.getAction()))
            {
                anonymousLaunch = true;
                log.debug("IntentActivityManagerImpl", "anonymous action, don't need launch activity");
                return;
            }
            anonymousLaunch = false;
            // Tells the routed screen whether auth is still pending. routeIntent's boolean result
            // is not used here.
            launchIntent.putExtra("waiting_for_auth", needAuth);
            Bundle bundle = new Bundle();
            bundle.putInt("MODE", 1);
            routeIntent(launchIntent, bundle);
        }
    }

    @Override
    public final AuthResponseStage getAuthResponseStage()
    {
        return authResponseStage;
    }

    /**
     * Returns true only when a warning screen is started. No-space errors use the factory's
     * warning intent. Codes meaning no connection return false and leave the app offline. Other
     * model errors, including a null code, show one of three dialogs unless connectivity warnings
     * are disallowed. Any non-model exception goes straight to the generic warning screen.
     */
    private boolean handleGuiException(Exception e)
    {
        boolean handled = false;
        if (context == null)
        {
            log.debug("IntentActivityManagerImpl", "mContext is null");
        }
        else
        {
            log.debug("IntentActivityManagerImpl", "handleGuiException.called, after, e: %s", e);

            Bundle bundle = new Bundle();
            // Every warning started here carries this flag, including the no-space warning, which
            // copies it into the factory's intent.
            bundle.putBoolean("do_intent_activity_manager_exit", true);

            Intent errorIntent;
            if (e instanceof ModelException)
            {
                String errorCode = ((ModelException) e).getCode();
                if ("err_no_space_on_device".equals(errorCode))
                {
                    errorIntent = warningFactory.getWarningIntent(context, "err_no_space_on_device");
                    errorIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    errorIntent.putExtras(bundle);
                    context.startActivity(errorIntent);
                    handled = true;
                    return handled;
                }
                else if (errorCode == null
                        || (!"err_conn".equals(errorCode) &&
                        !errorCode.contains(
                                "Network unreachable") &&
                                !errorCode
                                        .contains("java.net.UnknownHostException")))
                {
                    // When runtime state disallows connectivity warnings, no screen is shown and
                    // false is returned, so the error callback drops launchIntent.
                    if (!activityRuntimeState.isConnectivityWarningAllowed())
                    {
                        return false;
                    }
                    // A non-empty message is checked first. Example: code 401 with an empty
                    // message shows the session-expired dialog, but the same code with a message
                    // shows the connection warning.
                    if (((ModelException) e).getMessage() != null
                            && !"".equals(((ModelException) e).getMessage()))
                    {
                        bundle.putInt("TITLE", R.string.dialog_title_warning_default);
                        bundle.putInt("HEAD", R.string.connection_warning_head);
                        bundle.putInt("BODY", R.string.connection_warning_body);
                    }
                    else if (String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED)
                              .equals(((ModelException) e).getCode()))
                    {
                        bundle.putInt("BODY", R.string.session_expired_body);
                        bundle.putInt("TITLE", R.string.session_expired_title);
                        bundle.putInt("HEAD", R.string.session_expired_title);
                    }
                    else
                    {
                        // Fallback dialog: the head and body strings are joined into one BODY_FULL
                        // text under a connection-problem title.
                        bundle.putString(
                                "BODY_FULL",
                                 resources.getString(R.string.connection_warning_head)
                                + resources.getString(R.string.connection_warning_body));
                        bundle.putInt("TITLE", R.string.connection_problem_title);
                        bundle.putInt("HEAD", R.string.connection_problem_title);
                    }
                }
                else
                {
                    log.debug("IntentActivityManagerImpl", "entering offline mode, errorCode: %s", errorCode);
                    return false;
                }
            }
            // Shared by the model-error dialogs above and by any non-model exception, which
            // arrives here with only the exit flag in its bundle.
            errorIntent = new Intent(context, WarningActivity.class);
            errorIntent.putExtras(bundle);
            errorIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(errorIntent);
            handled = true;
        }
        return handled;
    }

    /**
     * Registers itself on the manager's context in its constructor, so each instance must be
     * unregistered exactly once through unregister, which releaseResources does.
     */
    private class AuthDialogEventReceiver extends BroadcastReceiver
    {
        final IntentActivityManagerImpl manager;

        public AuthDialogEventReceiver(IntentActivityManagerImpl manager)
        {
            this.manager = manager;
            IntentFilter filter = new IntentFilter("com.bridato.syncdrive.android.ui.atp.AUTH_DIALOG_RESUMED");
            manager.context.registerReceiver(this, filter);
        }

        public final void unregister()
        {
            manager.context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean registrationProcess = false;
            boolean appForceClosed = false;
            if (intent != null)
            {
                registrationProcess = intent
                        .getBooleanExtra("app_in_registration_process", false);
                appForceClosed = intent.getBooleanExtra("activity_force_closed", false);
                manager.log.debug("IntentActivityManagerImpl", "appInReg: %b, appForceClosed: %b", registrationProcess,
                        appForceClosed);
            }
            // If registration is in progress, there is no retry. If the app was only force closed,
            // it retries. With no intent, or neither flag set, it retries only when the locale is
            // set and is not "default". Example: null intent with locale "default" gives no retry.
            boolean shouldRetryAuth = true;

            if (intent != null
                    && (registrationProcess || appForceClosed))
            {
                // app in registration process, don't retry auth
                if (registrationProcess)
                {
                    shouldRetryAuth = false;
                }
            }
            else
            {
                manager.log.debug("IntentActivityManagerImpl",
                        "resume, AuthDialogEventReceiver.onReceive: Finishing the retry dialog.");

                String locale = manager.apiConfigManager.getSncLocale();
                if (TextUtils.isEmpty(locale))
                {
                    shouldRetryAuth = false;
                }
                else if ("default".equals(locale))
                {
                    shouldRetryAuth = false;
                }
            }
            if (shouldRetryAuth)
            {
                // The fetch is still subject to authenticateUser's guards, so this does nothing if
                // a fetch is already posted or the attempt is over.
                manager.authenticateUser();
            }
        }
    }

    /**
     * Receives connectivity broadcasts while a launch waits for data. It ignores them once the
     * attempt has ended, and triggers the fetch as soon as any network is connected.
     */
    @SuppressWarnings("synthetic-access")
    private class TelephonyStateListener extends BroadcastReceiver
    {

        final IntentActivityManagerImpl manager;

        TelephonyStateListener(IntentActivityManagerImpl manager)
        {
            this.manager = manager;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            manager.log.debug("IntentActivityManagerImpl", "onReceive.called");
            if (!manager.authInProgress)
            {
                manager.log.debug("IntentActivityManagerImpl", "onReceive, auth is not under processing, may get canceled or finished already.");
                return;
            }
            if (manager.wifiStatusProvider.isNetworkConnected())
            {
                manager.log.debug("IntentActivityManagerImpl", " data connection established, do auth");
                manager.authenticateUser();
            }
            else
            {
                manager.log.debug("IntentActivityManagerImpl", "no data connection");
            }
        }

    }

    /**
     * Ends an attempt. The monitor is reentrant, so calls from synchronized methods nest. It
     * unregisters the dialog receiver, drops launchIntent unless keepRef, and clears the flags so
     * late broadcasts and runnables do nothing. The stage and listener are left unchanged.
     */
    private void releaseResources(boolean keepRef)
    {
        synchronized (this) {
            log.debug("IntentActivityManagerImpl", "releaseResources, keepRef: %b", keepRef);
            synchronized (this) {
                // release receiver
                if (authDialogReceiver != null) {
                    authDialogReceiver.unregister();
                    authDialogReceiver = null;
                }
            }

            // clear ref to the launch intent
            if (!keepRef) {
                launchIntent = null;
            }
            authRequestPosted = false;
            authInProgress = false;
            anonymousLaunch = false;
        }
    }

    @Override
    public final void setAuthListener(IntentActivityAuthListener authListener)
    {
        log.debug("IntentActivityManagerImpl", "setIntentActivityAuthListener: %s", authListener);
        // A null listener is ignored and any previous one is kept. Only resetAuthState clears the
        // reference.
        if (authListener != null)
        {
            authListenerRef = new WeakReference<IntentActivityAuthListener>(authListener);
        }
    }

    final IntentActivityAuthListener getAuthListener()
    {
        return authListenerRef != null ? authListenerRef.get() : null;
    }

    @Override
    public final void cancelAuth()
    {
        log.debug("IntentActivityManagerImpl", "onCancelAuth.called");
        // If an attempt is running, the app state becomes EXITING and the endpoint request is
        // cancelled. In every case the finally block releases resources and drops launchIntent.
        try {
            if (authInProgress) {
                apiConfigManager.setApplicationState(ApplicationState.EXITING);
                if (userEndPoint != null) {
                    userEndPoint.cancel();
                } else {
                    log.debug("IntentActivityManagerImpl", "mUserEndPoint is null");
                }
            } else {
                log.debug("IntentActivityManagerImpl", "no auth yet!");
            }
        } finally {
            releaseResources(false);
        }
    }

    @Override
    public final boolean isAuthInProgress()
    {
        return authInProgress;
    }

    @Override
    public final void closeApp()
    {
        if (getAuthListener() != null)
        {
            getAuthListener().closeApp();
        }
        else
        {
            log.warning("IntentActivityManagerImpl", "closeApp, mAuthListener is null");
        }
        // Resources are released even when no listener was available to close the app.
        releaseResources(false);
    }

    /**
     * Returns true once the listener has received onAuthReadOnly(true). Callers post one retry
     * after 1000 ms when it returns false.
     */
    final boolean handleOnAuthReadOnly()
    {
        log.debug("IntentActivityManagerImpl", "handleOnAuthReadOnly, mAuthListener: %s", getAuthListener());

        if (getAuthListener() != null)
        {
            getAuthListener().onAuthReadOnly(true);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Bound to the main looper, so the delayed retries and the auth runnable run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public final void markClientConfigChanged()
    {
        clientConfigChanged = true;
        // Only matters in offline mode. If no listener is set yet, it retries once after one
        // second, and the result of that retry is not used.
        if (offlineModeManager.isAppInOfflineMode())
        {
            boolean shown = handleOnAuthReadOnly();
            if (!shown)
            {
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        handleOnAuthReadOnly();
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void onConfigChanged(ConfigChangedType configChangedType)
    {
        // Only CLIENT and CARRIER_AND_CLIENT changes count. The read-only prompt is shown only
        // while the stage is OFFLINE_MODE_ONLY, with the same single one-second retry as
        // markClientConfigChanged.
        if (configChangedType == ConfigChangedType.CLIENT || configChangedType == ConfigChangedType.CARRIER_AND_CLIENT)
        {
            clientConfigChanged = true;
            if (authResponseStage == AuthResponseStage.OFFLINE_MODE_ONLY)
            {
                boolean shown = handleOnAuthReadOnly();
                if (!shown)
                {
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            handleOnAuthReadOnly();
                        }
                    }, 1000);
                }
            }
        }
    }

    @Override
    public final void doAuthIfNeeded()
    {
        // Starts a background attempt only when none is running. The anonymous action makes
        // startAuthentication return before routing, so no screen opens.
        if (!authInProgress)
        {
            log.debug("IntentActivityManagerImpl", "doAuthIfNeeded, try to auth user");
            authAborted = false;
            Intent intent = new Intent(getAnonymousAction());
            startAuthentication(intent);
        }
    }

    @Override
    public final boolean isClientConfigChanged()
    {
        return clientConfigChanged;
    }

    /**
     * Checks that the saved config app version matches the current app version and that the
     * carrier, client and snc config files exist on the device.
     *
     * @return true if offline mode can be used, false otherwise
     */
    public final boolean isOfflineModeAvailable()
    {
        // The saved config version must equal the current version code, and the carrier, client
        // and snc config files must all exist, checked in that order. Example: saved 41 against
        // current 42 returns false before any file is checked.
        boolean result = false;
        int savedConfigAppVersion = preferenceManager.getSavedConfigAppVersion();
        int currentAppVersion = packageNameHelper.getVersionCode();
        if (savedConfigAppVersion != currentAppVersion)
        {
            log.debug("IntentActivityManagerImpl", "not equal, savedConfigAppVersion: %d, currentAppVersion: %d",
                    savedConfigAppVersion, currentAppVersion);
        }
        else
        {
            if (!fileFactory.create(
                    dataStorage.getCarrierConfigPath()).exists())
            {
                log.debug("IntentActivityManagerImpl", "no carriers");
            }
            else
            {
                if (!fileFactory.create(
                        dataStorage.getClientConfigPath()).exists())
                {
                    log.debug("IntentActivityManagerImpl", "no client config");
                }
                else
                {
                    if (!fileFactory.create(
                            dataStorage.getSncConfigPath()).exists())
                    {
                        log.debug("IntentActivityManagerImpl", "no snc config");
                    }
                    else
                    {
                        log.debug("IntentActivityManagerImpl", "all good, offline mode!");
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final boolean isAuthAborted()
    {
        return authAborted;
    }
    
    @Override
    public final void resetAuthState()
    {
        // Marks the user as not authenticated and releases the attempt. A null stage makes the
        // next startAuthentication default to ALL_BLOCKED, and dropping the listener reference
        // stops callbacks to the old screen.
        offlineModeManager.onLoggedIn();
        preferenceManager.setUserAuthenticated(false);
        releaseResources(false);
        connectedNetworkType = -1; // reset connected network type
        authResponseStage = null;
        authListenerRef = null;
    }

    @Override
    public void onSyncSucceed(long syncId, boolean firstRun) {
        // The flag is set under the lock before waking waiters, so a wait that starts after this
        // call sees it and does not block. Both listener methods do the same thing, and the
        // waiting thread tells the outcomes apart by re-reading the vault-sync preference.
        log.debug("IntentActivityManagerImpl", "onSyncSucceed.called");
        synchronized (syncLock) {
            syncNotified = true;
            syncLock.notifyAll();
        }
    }

    @Override
    public void onSyncFailed() {
        log.debug("IntentActivityManagerImpl", "sync failed!, notify");
        synchronized (syncLock) {
            syncNotified = true;
            syncLock.notifyAll();
        }
    }

    @Override
    public final boolean isAuthSucceeded()
    {
        // True after any successful token callback in this process, or whenever the stored stage
        // is ALL_PASS.
        return authSucceeded || authResponseStage == AuthResponseStage.ALL_PASS;
    }

    @Override
    public final boolean isInitialSyncCompleted()
    {
        // With sync disabled, the initial sync counts as complete. Otherwise the answer is whether
        // an initial vault sync has succeeded.
        return apiConfigManager.isSyncEnabled() ? preferenceManager.isVaultSyncEnabled() : true;
    }

}
