/*
 * Shared base for the splash screens that decide at start-up whether to go straight to the home
 * screen or through sign-up. initialize() builds the sync-service handler and config handler, and
 * starts local content sizing and the initial setup call when the device is not provisioned. It
 * then either makes sure an account exists and goes home, or hands off to the subclass's
 * runThroughTheSignUpFlow(). Service results come back through the NabCallback methods, and
 * failures are shown by an ErrorDisplayRunnable on the UI thread. launchHomeScreen() picks the
 * main activity by auth mode, camera-app config and mandatory-update state, and runs its
 * terms-of-service start-up work once per activity.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.Util.AsyncTaskHandler;
import com.bridato.syncdrive.android.model.nab.Util.UpdateCheckUtilsTask;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.model.util.UpdateCheckUtil;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStore;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.nab.util.DownloadGlobalConfigTaskFactory;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayFactory;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayer;
import com.bridato.syncdrive.android.ui.nab.util.LocalContentsTask;
import com.bridato.syncdrive.android.ui.nab.util.LocalContentsTaskFactory;
import com.bridato.syncdrive.android.ui.util.LogOutTaskFactory;
import com.bridato.syncdrive.android.ui.util.TermsOfServiceUpdateCheck;
import com.vcast.mediamanager.R;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;

public abstract class NabBaseSplashActivity extends NabBaseActivity implements NabCallback {

    @Inject
    DialogFactory mDialogFactory;
    @Inject
    LocalContentsTaskFactory mLocalContentsTaskFactory;
    @Inject
    LogOutTaskFactory mLogOutTaskFactory;
    @Inject
    LocalMediaScanner mLocalMediaScanner;
    @Inject
    PreferenceManager mPreferenceManager;
    @Inject
    ApiConfigManager mApiConfigManager;
    @Inject
    AuthenticationStorage mAuthenticationStorage;
    @Inject
    AsyncTaskHandler mAsyncTaskHandler;
    @Inject
    TermsOfServiceUpdateCheck termsOfServiceUpdateCheck;
    @Inject
    ServerMessageStore mServerMessageStore;
    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;
    @Inject
    ErrorDisplayFactory mErrorDisplayFactory;
    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;
    @Inject
    IntentActivityManager mInjectIntentActivityManager;
    @Inject
    AtpHelper mAtpHelper;
    @Inject
    Provider<LocalDescriptionChecker> mLocalDescriptionCheckerProvider;

    @Inject
    PackageNameHelper mPackageNameHelper;

    @Inject
    DownloadGlobalConfigTaskFactory mDownloadGlobalConfigTaskFactory;

    @Inject
    UpdateCheckUtil mUpdateCheckUtil;

    @Inject
    ToastFactory mToastFactory;

    @Inject
    WifiStatusProvider mWifiStatusProvider;

    protected boolean confListenerAlreadyTriggered = false;

    /**
     * Looked up from R.id.accountProgress only in resetApp() and launchHomeScreen(); it stays null
     * until one of them runs, which is why users check for null.
     */
    protected ProgressBar progress_first;
    /**
     * Last dialog built by showAlertDialog(); resetApp() dismisses it before the reset starts.
     */
    protected CustomAlertDialog alertDialog;

    /**
     * Tracks window attachment; set true in onAttachedToWindow() and false in
     * onDetachedFromWindow().
     */
    protected boolean isAttachedToWindows = false;

    /**
     * Created in initialize(), which must run before resetApp(), initializeSetUp() or
     * launchHomeScreen() pass it on or call it.
     */
    NabSyncServiceHandler serviceHandler = null;

    /**
     * Set by the first launchHomeScreen() call that reaches the terms check, so the progress bar,
     * MDN lookup and terms check start only once. The tablet subclass only handles GET_USER_EVENTS
     * results once it is set.
     */
    protected boolean isFromLaunch = false;

    /**
     * Filled by the tablet subclass with the device MDN when it shows the MDN-changed dialog.
     */
    String manualDeviceMdn = null;

    protected String token = "##";
    /**
     * Snapshot taken in initialize(); isMainActivityToLaunch() and launchHomeScreen() query
     * mNabUtil again instead of reading this field.
     */
    protected boolean isStateProvisioned;

    /**
     * Handler given to the global-config download task; built in initialize().
     */
    protected ConfigHandler mHandler;

    /**
     * Subclasses call this after setting their layout, as the tablet splash does in onCreate. The
     * order matters: serviceHandler and mHandler must exist before initializeSetUp() and the
     * sign-up flow use them.
     */
    protected void initialize() {
        serviceHandler = mNabSyncServiceHandlerFactory.newNabSyncServiceHandler(this);
        mHandler = new ConfigHandler(this);
        isStateProvisioned = mNabUtil.isStateProvisioned();
        if (!isStateProvisioned) {
            // the sign-up's data classes screen waits for the phone's content sizes
            mAsyncTaskHandler.executeAsyncTask(mLocalContentsTaskFactory.newLocalContentsTask(null));
        }
        // Issues INITIAL_SETUP only when the device is not provisioned; the subclass's
        // onNabCallSuccess() handles the success.
        initializeSetUp(isStateProvisioned);
        // If the device is provisioned, no reset is pending, the MDN is unchanged and the user is
        // not logged out, the app goes home; if any of these fails, the subclass's sign-up flow
        // runs.
        if (isMainActivityToLaunch()) {
            checkIfAccountExistsAndAddAcount();
        } else {
            runThroughTheSignUpFlow();
        }
        // Runs on both branches, after the routing decision has been made.
        initRunTimeState();
    }

    protected abstract void runThroughTheSignUpFlow();

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so launchHomeScreen() can be entered many times; isFromLaunch
        // limits its start-up work to the first call.
        if (isMainActivityToLaunch()) {
            launchHomeScreen();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttachedToWindows = false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window w = getWindow();
        w.setFormat(PixelFormat.RGBA_8888);// to support alpha
        isAttachedToWindows = true;
    }

    @Override
    public void initView() {}

    protected void initRunTimeState() {
        ((SyncDrive) getApplication()).initializeApplication();
    }

    /**
     * Looks up accounts of this app's account type in the platform AccountManager. With none it
     * delegates to addAccountIfNotPresent(); otherwise it goes home.
     */
    protected void checkIfAccountExistsAndAddAcount() {
        AccountManager accountManager = AccountManager.get(getApplicationContext());
        // Check if already an account has been created.
        Account[] accounts = accountManager.getAccountsByType(getString(R.string.account_type));
        if (accounts.length == 0) {
            addAccountIfNotPresent();
        } else {
            launchHomeScreen();
        }
    }

    /**
     * Used by the reset dialog button and the MDN-change path. It dismisses the current alert,
     * shows the progress bar, clears the logged-out flag, rescans local content sizes and requests
     * RESET_APP; the subclass handles its success in onNabCallSuccess().
     */
    protected void resetApp() {
        mDialogFactory.dismissDialog(this,alertDialog);
        progress_first = (ProgressBar) findViewById(R.id.accountProgress);
        if (progress_first != null) {
            progress_first.setVisibility(View.VISIBLE);
        }
        mNabUtil.setLoggedOutFalse();
        mAsyncTaskHandler.executeAsyncTask(new LocalContentsTask(this.getApplicationContext(), mLog, mLocalDescriptionCheckerProvider, null),
                new Void[0]);
        serviceHandler.makeServiceCall(NabActions.RESET_APP, null);
    }

    protected void runLogoutTask(){
        // Because the receiver is built with this activity and not a Wi-Fi login, it skips the
        // logout notification and the media rescan.
        mLogOutTaskFactory.createLogOutTask(getApplicationContext(), true, new LogOutResultReceiver(this, null)).execute();
    }

    /**
     * Chooses the strings from the stored resetPendingWithStatusCode value. 4548 uses the
     * dvStatusBackedUp title and text, 4546 uses dvStatusRestoredTitle with the default text, and
     * any other value, including the default 0, uses the default pair. The positive button resets
     * the app; the negative one exits.
     */
    protected void showDvStatusDialog() {

        int statusCode = mNabUiUtils.getNabPreferences().getInt("resetPendingWithStatusCode", 0);
        String title = getString(R.string.dvStatusDvTitle);
        String text = getString(R.string.dvStatusDvText);

        if (statusCode == 4548) {
            text = getString(R.string.dvStatusBackedUpText);
            title = getString(R.string.dvStatusBackedUpTitle);
        } else if (statusCode == 4546) {
            text = getString(R.string.dvStatusDvText);
            title = getString(R.string.dvStatusRestoredTitle);
        }

        mNabUiUtils.showAlertDialog(this, MessageType.INFORMATION, title, text,
                getString(R.string.dloadreset_again), new ResetAppClickListener(this),
                getString(R.string.cancel), new ExitClickListener(this));
    }

    /**
     * Builds a cancelable warning dialog whose single OK button calls backListener. Cancelling the
     * dialog finishes the activity through ExitCancelListener. The dialog is kept in alertDialog
     * so that resetApp() can dismiss it.
     */
    protected void showAlertDialog(String msg,
            DialogInterface.OnClickListener backListener) {

        DialogDetails details = new DialogDetails(this, MessageType.WARNING,
                getString(R.string.tabletAlertTitle), msg,
                getString(R.string.tabletAlertOK), backListener, null, null);
        alertDialog = mDialogFactory.createDialog(details);

        alertDialog.setCancelable(true);
        alertDialog.setOwnerActivity(this);
        alertDialog.setOnCancelListener(new ExitCancelListener(this));
        mDialogFactory.showDialog(this, alertDialog);
    }

    protected boolean isMainActivityToLaunch() {
        boolean launchMainActivity = !isResetPending() && mNabUtil.isStateProvisioned() && !hasMDNChanged()
                && !mNabUiUtils.hasTheUserBeenLoggedOut();
        return launchMainActivity;
    }

    /**
     * An MDN change only counts when the featureMdnChnageResetsApp resource is true; when it is
     * false, isMDNChangeDetected() is never called because of short-circuiting.
     */
    protected boolean hasMDNChanged() {
        boolean mdnFeatureEnabled = getResources().getBoolean(R.bool.featureMdnChnageResetsApp);
        return mdnFeatureEnabled && mNabUtil.isMDNChangeDetected();
    }

    protected boolean isResetPending() {
        // A pending reset is marked by the key's presence, whatever its value;
        // showDvStatusDialog() reads that value.
        return mNabUiUtils.getNabPreferences().contains("resetPendingWithStatusCode");
    }

    @Override
    public void onNabCallSuccess(int action, Map<String, Object> resultbundle) {

    }

    @Override
    public void onNabCallFail(NabException e) {

        mLog.debug(getLocalClassName(), "Error Code %d", e.getErrorCode());
        handleAnyNabExceptionAndDisplayErrorMessage(e);
    }

    protected void initializeSetUp(boolean isProvisioned) {
        if (!isProvisioned) {
            serviceHandler.makeServiceCall(NabActions.INITIAL_SETUP, null);
        }
    }

    /**
     * runOnUiThread runs the displayer at once when already on the UI thread and posts it
     * otherwise, so callbacks from any thread can report errors.
     */
    protected void handleAnyNabExceptionAndDisplayErrorMessage(NabException e) {
        final ErrorDisplayer errorDisplayer = mErrorDisplayFactory.newErrorDisplayer(this);
        runOnUiThread(new ErrorDisplayRunnable(this,errorDisplayer,e));
    }

    protected void onConfigDownloadSuccess() {
        mNabUtil.settingUpVobsFeature();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLog.debug(getLocalClassName(), "resultCode: %d", resultCode);
        if (resultCode == Activity.RESULT_OK) {
            launchHomeScreen();
            finish();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            finish();
        }
    }

    /**
     * Picks the destination in order: the stand-alone main activity when auth is enabled, then the
     * main activity for the camera-app config. Otherwise the normal path runs, but only if
     * checkMandatoryUpdate() returns false; if it returns true, nothing is launched. The main
     * activity opens only once no terms update is in progress, which is why the tablet's terms
     * callbacks call this method again.
     */
    protected void launchHomeScreen() {
        if(mAuthenticationStorage.isAuthEnabled()) {
            mActivityLauncher.launchStandAloneMainActivity(this, getIntent());
        } else if (mApiConfigManager.isCameraApp()) {
           mActivityLauncher.launchMainActivity(this, getIntent());
        } else if (!mUpdateCheckUtil.checkMandatoryUpdate(getApplicationContext(), -1)) {
            if (!isFromLaunch) {
                isFromLaunch = true;
                progress_first = (ProgressBar) findViewById(R.id.accountProgress);
                if (progress_first != null) {
                    progress_first.setVisibility(View.VISIBLE);
                }
                if (!mNabUtil.isStateProvisioned()) {
                    mNabUtil.getDeviceMdn();
                } else {
                    mNabUtil.getProvisionedMDN();
                }
                termsOfServiceUpdateCheck.startUpdateCheck(this, serviceHandler,
                        mPreferenceManager, mLog, mDialogFactory, mApiConfigManager, false);
            }

            if (!termsOfServiceUpdateCheck.isUpdateInProgress()) {
                mLog.debug("TermsOfServiceUpdateCheck", "started update check after terms check");
                // The static in-progress check keeps a second update-check task from starting
                // while one is running.
                if (!UpdateCheckUtilsTask.isInProgress()) {
                    new UpdateCheckUtilsTask(mLog, this, null, false)
                            .execute();
                }
                overridePendingTransition(R.anim.fade_in, R.anim.fade_in);
                mActivityLauncher.launchMainActivity(this, getIntent());
            }
        }
    }

    /**
     * Hook for the MDN-change path; by default it does the same as resetApp().
     */
    protected void resetAppForMDNChange(){
        resetApp();
    }

}
