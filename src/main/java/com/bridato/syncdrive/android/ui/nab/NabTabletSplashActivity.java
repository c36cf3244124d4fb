/*
 * Splash screen for phones and tablets that sets the splash layout, runs the shared initialize(),
 * and handles results of the service calls it starts. Sign-up routing depends on the
 * MDN_CHANGED_RESET_APP preference. A detected MDN change without the key triggers a reset, and
 * the key set to true shows the MDN-changed dialog. Otherwise any cloud account is removed and the
 * Wi-Fi login opens. A successful RESET_APP sets the key and shows that dialog, and
 * terms-of-service results lead back to launchHomeScreen().
 */
package com.bridato.syncdrive.android.ui.nab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.vcast.mediamanager.R;

import java.util.Map;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;

/**
 * The Splash activity for phone/tablets
 */
public class NabTabletSplashActivity extends NabBaseSplashActivity implements NabResultHandler {

    private static final String TAG = NabTabletSplashActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, since window features cannot be requested once content
        // has been added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.nab_activity_splash);
        // Runs after the layout is set so that launchHomeScreen() and resetApp() can find the
        // accountProgress bar.
        initialize();
    }

    /**
     * Runs the sign-up flow: resets the app when the MDN has changed, shows the MDN change
     * dialog after such a reset, or otherwise launches the Wi-Fi login.
     */
    @Override
    protected void runThroughTheSignUpFlow() {
        // MDN changes handling
        if (hasMDNChanged() && !mNabUiUtils.getNabPreferences().contains(
                "MDN_CHANGED_RESET_APP")) {
            // The first branch tests only for the key's presence. If the key is stored as false,
            // no second reset starts, getBoolean returns false, and the Wi-Fi login branch runs.
            resetAppForMDNChange();
            // A settings-action intent is rewritten to ACTION_MAIN once the reset has been
            // started.
            if ("com.vcast.mediamanager.ACTION_SETTINGS".equals(getIntent().getAction())) {
                getIntent().setAction(Intent.ACTION_MAIN);
            }
        } else if (mNabUiUtils.getNabPreferences().getBoolean("MDN_CHANGED_RESET_APP",
                false)) {
            showMdnChangedDialog();
        } else {

            if (mNabUiUtils.cloudAccountExists()) {
                mNabUiUtils.removeCloudAccount();
            }

            mActivityLauncher.launchWifiLogin(this);
        }
    }

    /**
     * Shows the MDN change Dialog
     */
    private void showMdnChangedDialog() {
        // Keeps the device MDN in the base-class field and formats it for the dialog message.
        manualDeviceMdn = mNabUtil.getDeviceMdn();
        showAlertDialog(
                getString(R.string.tabletAlertMessage, mNabUtil.getDisplayMdn(manualDeviceMdn)),
                new MdnChangedClickListener(this));
    }

    @Override
    public void initView() {}

    @Override
    public void onNabCallSuccess(int action, Map<String, Object> resultbundle) {

        mLog.debug(getLocalClassName(), "onNabCallSuccess, action: %s", action);

        switch (action) {

            case NabActions.INITIAL_SETUP:
                // The global config is only downloaded after the initial setup succeeds, and it
                // reports to mHandler.
                mAsyncTaskHandler.executeAsyncTask(
                        mDownloadGlobalConfigTaskFactory.newDownloadGlobalConfigTask(mHandler), new Void[0]);
                break;
            case NabActions.RESET_APP:
                // commit() writes synchronously, so the key is stored before the dialog shows; the
                // dialog's button removes it again.
                mNabUiUtils.getNabPreferences().edit().putBoolean("MDN_CHANGED_RESET_APP", true)
                        .commit();

                mNabUiUtils.removeCloudAccountReset();
                showMdnChangedDialog();
                break;
            case NabActions.USER_EVENT_TOS_UPDATE:
                termsOfServiceUpdateCheck.handleNabCallSuccess(action, resultbundle);
                launchHomeScreen();
                break;

            case NabActions.GET_USER_EVENTS:
                // Handled only after launchHomeScreen() has started the terms check; home is
                // launched only when that check has no update pending.
                if (isFromLaunch) {
                    termsOfServiceUpdateCheck.handleNabCallSuccess(action, resultbundle);
                    if (!termsOfServiceUpdateCheck.isUpdateInProgress()) {
                        launchHomeScreen();
                    }
                }
                break;
        }

    }

    @Override
    public void onNabCallFail(NabException e) {

        mLog.debug(TAG, "Error Code %d", e.getErrorCode());

        // Only failures whose operation extras carry terms_of_service_update are acted on: they go
        // to the terms check, and the home launch is retried. All other failures are only logged,
        // since this override replaces the base error display.
        if (e.getOperationResult() != null && e.getOperationResult().getExtras() != null
                && e.getOperationResult().getExtras().containsKey("terms_of_service_update")) {
            termsOfServiceUpdateCheck.handleNabException(e);
            launchHomeScreen();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLog.debug(TAG, "resultCode: %d", resultCode);
        // Back from the sign-up flow: show the splash layout with its progress bar again
        if (requestCode == ActivityLauncher.REQUEST_SIGN_UP) {
            mLog.debug(TAG, "Exit signup flow");
            setContentView(R.layout.nab_activity_splash);
            findViewById(R.id.accountProgress).setVisibility(View.VISIBLE);
        }
        // Request code 38 goes to the terms check. Other codes fall through to the result-code
        // handling, where RESULT_OK launches home without finishing, unlike the base class.
        if (requestCode == 38) {
            termsOfServiceUpdateCheck.handleActivityResult(this, requestCode, resultCode, data);
        } else if (resultCode == Activity.RESULT_OK) {
            mLog.debug(TAG, "RESULT_OK");
            launchHomeScreen();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            mLog.debug(TAG, "RESULT_CANCELED");
            finish();
        }
    }

}
