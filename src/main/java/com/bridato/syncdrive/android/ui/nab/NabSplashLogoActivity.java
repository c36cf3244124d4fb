/*
 * Splash activity that decides where a launch goes and drives the first-run and account-summary
 * setup through asynchronous service calls. onCreate sends tablet and camera-app builds to their
 * own screens; on other devices it inflates the splash layout and calls the base class's
 * initialize. All launches then configure analytics from an environment-specific asset. Requests
 * go out through serviceHandler.makeServiceCall, and their results come back in onNabCallSuccess
 * and onNabCallFail, which chain further calls and update the shared button, progress-bar and
 * signUpObject fields. Preference flags such as "not_first_run", "show_mct_choice_screen" and
 * "MDN_CHANGED_RESET_APP" carry state between launches. mOnStartCalled and mShowMdnChangedDialog
 * hold back the MDN dialog until onResume.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.app.NotificationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.atp.NabAtpHelper;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager.ApiConfigManagerChangeListener;
import com.bridato.syncdrive.android.model.configuration.ConfigChangedType;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPointImpl;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.SncConfigDownloadCallBack;
import com.bridato.syncdrive.android.model.nab.Util.SncConfigTask;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.LocalContentsTask;
import com.bridato.syncdrive.android.ui.nab.util.MctNetworkCheck;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;

/**
 * Splash screen activity shows the sync drive logo while initilazing the
 * required services and starting the main activity.
 */
public class NabSplashLogoActivity extends NabBaseSplashActivity implements
		Constants, ApiConfigManagerChangeListener, NabResultHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.debug(TAG, ".onCreate.called");
		
		// Portrait orientation unless running on a tablet
		if(!mApiConfigManager.isTablet()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// In tablet mode, display login screen.
		if (mApiConfigManager.isTablet()) {
			mActivityLauncher.launchTabletLogin(this,
					getIntent());
			finish();
		} else if(mApiConfigManager.isCameraApp()){
			mActivityLauncher.launchCameraSplash(this, getIntent());
			finish();
		}else {
			// Both splash layouts must contain R.id.text_switcher, because viewSwitcher is looked
			// up whichever layout is inflated, and later code such as initiateChoiceScreen calls
			// showNext on it.
			if (mApiConfigManager.isCarrierBuild()) {
				setContentView(R.layout.nab_splash_logo_carrier);
			} else {
				setContentView(R.layout.nab_splash_logo);
			}

			viewSwitcher = (ViewSwitcher) findViewById(R.id.text_switcher);
			initialize();
		}

	     InputStream str;
	        try {
	            // The asset name comes from getAnalyticsConfigFilePath; if the asset cannot be
	            // opened, the IOException is only logged, and analytics is neither configured nor
	            // given the "SplashScreen" state.
	            str = getAssets().open(getAnalyticsConfigFilePath());
	            mClientAnalytics.configure(getApplicationContext(), str);
	            mClientAnalytics.trackState("SplashScreen");
	        } catch (IOException e) {
	        	mLog.error(TAG, "IOException in onCreate");
	        }
		
	}
	private static final String TAG = NabSplashLogoActivity.class.getSimpleName();
	/**
	 * The four accepted environment codes become the suffix of the analytics asset name, so each
	 * one needs a matching ADBMobileConfig_<code>.json asset.
	 */
	private static final String ENV_DEV = "DEV";//fix if the name of config files changed
	private static final String ENV_UAT = "UAT";
	private static final String ENV_PROD = "PROD";
	private static final String ENV_INVALID = "INVALID";
	

	/**
	 * Builds the analytics asset name from the resource environment code, letting a non-empty
	 * debug property override it. For example, a resource code of PROD with no override gives
	 * ADBMobileConfig_PROD.json; an override of DEV gives ADBMobileConfig_DEV.json; an override of
	 * QA is not one of the four known codes and falls back to ADBMobileConfig_UAT.json.
	 */
	private String getAnalyticsConfigFilePath() {
		StringBuilder analyticsConfigFilePath = new StringBuilder("ADBMobileConfig_");
		String appEnvironmentCode = getString(R.string.application_env_key);
		String overrideEnvironmentCode = mDebugProperties.getString("analytics.config.environment", "");
		if (!TextUtils.isEmpty(overrideEnvironmentCode)) {
			appEnvironmentCode = overrideEnvironmentCode;
		}
		
		// Any code that is not exactly one of the four constants, including a value that differs
		// only in letter case, is replaced with UAT, so the name always refers to one of four
		// assets.
		if (!ENV_DEV.equals(appEnvironmentCode)
			&& !ENV_UAT.equals(appEnvironmentCode)
			&& !ENV_PROD.equals(appEnvironmentCode)
			&&!ENV_INVALID.equals(appEnvironmentCode)
			) {
			appEnvironmentCode = ENV_UAT;
		}
		
		analyticsConfigFilePath.append(appEnvironmentCode);
		analyticsConfigFilePath.append(".json");
		
		mLog.debug(TAG, "getAnalyticsConfigFilePath - using config file : %s", analyticsConfigFilePath.toString());
		
		return analyticsConfigFilePath.toString();
	}

	/**
	 * Chooses the first interactive screen. A pending MDN-change flag wins outright. Otherwise,
	 * when the parameter says the device was not provisioned by HH, there are three cases: a first
	 * run with MCT enabled shows the get-started button and terms; a user who has not yet chosen
	 * sees the MCT/cloud choice screen; a returning user goes straight to processGetStarted on the
	 * first screen.
	 */
	@Override
	protected void initializeSetUp(boolean isAlreadyProvisionedByHH) {

		// This preferences store, named after the application info name, holds the MCT flags;
		// firstRun, the button handlers and isMainActivityToLaunch each open their own instance
		// over the same name.
		PreferencesEndPointImpl mctPreferences = new PreferencesEndPointImpl(
				getApplicationContext(), getApplication()
						.getApplicationInfo().name);
		boolean mctNotFirstTime = mctPreferences.getBoolean("not_first_run");

		SharedPreferences preferences = mNabUiUtils.getNabPreferences();
		boolean mdnChanged = preferences.getBoolean("MDN_CHANGED_RESET_APP", false);
        // The flag is written with commit in the RESET_APP success branch and removed in the MDN
        // dialog's OK handler, so while it is set, this dialog is the only thing shown.
        if(mdnChanged){
            showMdnChangedDialog();
        }else{
		if (!isAlreadyProvisionedByHH) {
			if (getResources().getBoolean(R.bool.mct_enabled) && firstRun()) {
				showGetStartedButton(R.id.button8);
				makeTermsAndConditionsClickable(R.id.text5);
				mNabUiUtils.getNabPreferences().edit()
						.putInt("app_version_code_old",mPackageNameHelper.getVersionCode());
			}else if(!isAlreadyProvisionedByHH(isStateProvisioned)){
				if(!mctNotFirstTime){
					viewSwitcher.showNext();
					initilizeMCTOrCloudChoiceScreen();
					signUpButton.setVisibility(View.VISIBLE);
				}else{
					// true selects the first screen's progress bar in processGetStarted, so no
					// choice screen is shown to a user who has already run the app.
					processGetStarted(true);
				}
			}	
		}
     }
	}

	/**
	 * Returns true only when the provisioned state passed in is true and "ch_prefs" holds
	 * provision_hybrid_hux as true; a missing key reads as false.
	 */
	private boolean isAlreadyProvisionedByHH(boolean isStateProvisioned) {
		SharedPreferences hhPreferences = getSharedPreferences(
				"ch_prefs", Context.MODE_PRIVATE);
		return isStateProvisioned && hhPreferences.getBoolean("provision_hybrid_hux", false);
	}

	/**
	 * The checks run in a fixed priority order: a pending reset shows the DV status dialog first.
	 * An MDN change on a provisioned account resets the app, but only while MDN_CHANGED_RESET_APP
	 * is absent, so the reset is not started again once that flag exists. A provisioned account
	 * otherwise goes home. An unprovisioned account does nothing here.
	 */
	@Override
	protected void runThroughTheSignUpFlow() {
		new PreferencesEndPointImpl(
				getApplicationContext(), getApplication()
						.getApplicationInfo().name);
		boolean accountSummmaryChecked = mNabUtil.isStateProvisioned();
		if(isResetPending()){
			showDvStatusDialog();
		}else if(hasMDNChanged()&&!mNabUiUtils.getNabPreferences().contains("MDN_CHANGED_RESET_APP")
				&& accountSummmaryChecked){
			resetApp();
			// The settings action is replaced with ACTION_MAIN because later launches such as
			// launchMainActivity pass getIntent() on.
			if("com.vcast.mediamanager.ACTION_SETTINGS".equals(getIntent().getAction())){
				getIntent().setAction(Intent.ACTION_MAIN);
			}
			mLog.debug(TAG, "MDN has changed, and its provisioned and not a tablet");
		} 
		else if (accountSummmaryChecked) {// Already SignedUp
			launchHomeScreen();
		}
	}
    /**
     * Wires the second view of the switcher: Transfer starts the MCT flow and finishes, while Sign
     * Up records "not_first_run" and then either begins setup on the second screen or goes home
     * when already provisioned.
     */
    private void initilizeMCTOrCloudChoiceScreen(){
        transferButton = (Button)findViewById(R.id.button7);
        signUpButton = (Button)findViewById(R.id.sign_up_button_00e5);
        signUpButton.setVisibility(View.VISIBLE);

        transferButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both buttons are disabled so a second tap cannot start a parallel flow;
                // onNabCallSuccess and onNabCallFail re-enable them when they are not null.
                transferButton.setEnabled(false);
                signUpButton.setEnabled(false);
                mActivityLauncher.launchMCTFlow(NabSplashLogoActivity.this);
                finish();
            }

        });

        signUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                transferButton.setEnabled(false);
                PreferencesEndPointImpl mctPreferences = new PreferencesEndPointImpl(
                        getApplicationContext(), getApplication()
                                .getApplicationInfo().name);
                // Setting "not_first_run" makes initializeSetUp skip the choice screen next time
                // and is one of the conditions isMainActivityToLaunch requires.
                mctPreferences.putBoolean("not_first_run",true);
                signUpButton.setEnabled(false);
                boolean isProvisioned = mNabUtil.isStateProvisioned();
                if(!isProvisioned){
                    // false makes processGetStarted use progress_second, the bar on the choice
                    // screen.
                    processGetStarted(false);
                }else{
                    launchHomeScreen();
                }
            }

        });
    }

    /**
     * Colours, underlines and makes clickable the part of the terms text between the base class's
     * token markers, so a tap opens the terms of service. Carrier builds use different text. The
     * LinkMovementMethod is needed for the ClickableSpan to receive taps.
     */
    final void makeTermsAndConditionsClickable(int id) {
        TextView tv = (TextView) findViewById(id);
        String termsAndCondText = mApiConfigManager.isCarrierBuild()? getString(
                        R.string.bulk_personalize_terms_n_condition_text):
                            (getString(R.string.getStartedTermsAndCondText));

        tv.setText(SpanTokensHelper
                .applySpanBetweenTokens(termsAndCondText, token,
                        new ForegroundColorSpan(getResources().getColor(
                                R.color.terms_condition)), new UnderlineSpan(),
                        new ClickableSpan() {

                            @Override
                            public void onClick(View widget) {
                                mActivityLauncher
                                        .launchTermsOfService(getApplicationContext());

                            }
                        }));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setVisibility(View.VISIBLE);

    }

	/**
	 * The button shown depends on the id passed in, and signUpButton is reassigned to it. A tap
	 * shows the first progress bar and stores "show_mct_choice_screen", so firstRun returns false
	 * from then on. It then requests INITIAL_SETUP, whose success runs the network check.
	 */
	final void showGetStartedButton(int id) {
		signUpButton = (Button) findViewById(id);
		signUpButton.setVisibility(View.VISIBLE);
		signUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progress_first = (ProgressBar) findViewById(R.id.progress_first);
				progress_first.setVisibility(View.VISIBLE);
				signUpButton.setEnabled(false);
				PreferencesEndPointImpl mctPreferences = new PreferencesEndPointImpl(
						getApplicationContext(), getApplication()
								.getApplicationInfo().name);
				mctPreferences.putBoolean("show_mct_choice_screen",true);
				serviceHandler.makeServiceCall(NabActions.INITIAL_SETUP, null);
			}
		});
	}


	@Override
	public void onNabCallSuccess(int action, Map<String, Object> outputData) {
        if (signUpButton != null) {
            signUpButton.setEnabled(true);
		}
        if (transferButton != null) {
        	transferButton.setEnabled(true);
		}
		if (signUpObject != null) {
			if (signUpObject.needProvision && progress_second != null
					&& action != 1) {
				progress_second.setVisibility(ProgressBar.INVISIBLE);
			}
		}

		mLog.debug(TAG, "onNabCallSuccess, action: %s", action);

		switch (action) {
		case NabActions.INITIAL_SETUP:
                checkForNetworkStatusAndDisplayDialog();
			break;

		case NabActions.GET_ACCOUNT_SUMMARY:
			if (outputData != null && outputData.size() > 0) {
				// The summary is parsed first; allow_feature_change and deactivateCloudType
				// overwrite the parsed fields only when their keys are present.
				signUpObject = SignUpObject.parseSignUpGetAccountSummaryResponse(
						NabSplashLogoActivity.this, outputData);

				if (outputData.containsKey("allow_feature_change")) {
					signUpObject.allowFeatureChange = (Boolean) outputData
							.get("allow_feature_change");
				}

				if (outputData.containsKey("deactivateCloudType")) {
					signUpObject.deactivateCloudType = (String) outputData
							.get("deactivateCloudType");
				}

				mNabUtil.checkAndUpdateDVAccountStatus(outputData,mSyncConfigurationPrefHelper, mAuthenticationStorage);
				// The SNC config download starts only for an account that has an lcid, needs no
				// provisioning and is not logged out; its completion goes through
				// handleSplashPostExectueForSncDownload.
				if (!TextUtils.isEmpty(signUpObject.lcid)&&!signUpObject.needProvision && !mAuthenticationStorage.isLoggedOut()) {
					executeSyncConfigTask();
				}
				// When the server reports that it processed an MDN change, the app goes to the
				// main activity; otherwise the sign-up flow launches, and the flag set here stops
				// GET_LAST_SYNC_TIME from launching it a second time.
				if (outputData.containsKey("serverProcessMDNChange")) {
					mActivityLauncher.launchMainActivity(this,
							getIntent());
				} else {
					isSignUpDataClassAlreadyLaunched = true;
					mActivityLauncher.launchNewSignUpFlow(
							NabSplashLogoActivity.this, signUpObject);
				}
			} else {
				mErrorDisplayFactory.newErrorDisplayer( NabSplashLogoActivity.this).showErrorDialog("Error initializing the app.");
			}
			break;

		// With tokens in hand, the account summary is requested with only the app id header,
		// unlike onConfigDownloadSuccess, which also adds account credentials.
		case NabActions.GET_APP_TOKENS: {
			Map<String, Object> appIdValues = new HashMap<String, Object>();
			appIdValues.put("X-SNCR-APP-ID", mApiConfigManager.getAppId());
			serviceHandler.makeServiceCall(NabActions.GET_ACCOUNT_SUMMARY, appIdValues);
			break;
		}

		case NabActions.GET_LAST_SYNC_TIME:
			if (progress_first != null) {
				progress_first.setVisibility(View.INVISIBLE);
			}
			if (!isSignUpDataClassAlreadyLaunched) {
				mActivityLauncher.launchNewSignUpFlow(
						NabSplashLogoActivity.this, signUpObject);
			}
			break;

		case NabActions.USER_EVENT_TOS_UPDATE:
			termsOfServiceUpdateCheck.handleNabCallSuccess(action, outputData);
			launchHomeScreen();
			break;
		case NabActions.GET_USER_EVENTS:
			// Terms-of-service results are processed only when isFromLaunch is set, and home is
			// launched only if that check did not start an update.
			if(isFromLaunch){
				termsOfServiceUpdateCheck.handleNabCallSuccess(action,
						outputData);
				if (!termsOfServiceUpdateCheck
						.isUpdateInProgress()) {
					launchHomeScreen();
				}
			}
			break;
		// A completed reset logs out, clears the pending-reset key and the preferences, and marks
		// the user logged out. It then chooses the Wi-Fi login, the MDN-changed dialog, or a fresh
		// config download.
		case NabActions.RESET_APP:
			runLogoutTask();
            mNabUiUtils.getNabPreferences().edit().remove("resetPendingWithStatusCode").commit();
            mPreferenceManager.clearPreferences();
            mAuthenticationStorage.setLoggedIn(false);
            if(mBaseActivityUtils.shouldLaunchWifiLogin()){
                mActivityLauncher.launchWifiLogin(this);
            }else{
                mAuthenticationStorage.setLoggedIn(false);
                if(hasMDNChanged()){
                    SharedPreferences prefs = mNabUiUtils.getNabPreferences();
                    // The flag is committed synchronously, so initializeSetUp on a later launch
                    // sees it and shows the MDN dialog first.
                    prefs.edit().putBoolean("MDN_CHANGED_RESET_APP", true).commit();
                    mNabUiUtils.removeCloudAccountReset();
                    showMdnChangedDialog();
                }else{
                    downloadConfigAccountSummary();
                }
            }
            break;
		}

	}

    /**
     * get() blocks the calling thread until MctNetworkCheck finishes. The MCT dialog appears only
     * when the resource flag and the check result are both true, and any other result opens the
     * choice screen. If the wait is interrupted or the task fails, only a stack trace is printed
     * and neither screen appears.
     */
    public void checkForNetworkStatusAndDisplayDialog() {
        boolean needClass = getResources().getBoolean(R.bool.need_to_check_if_managed_network);
        try {
            boolean result = new MctNetworkCheck(mLog, getApplicationContext()).execute().get();
            if (needClass && result) {
                constructDialogForMCTNetwork();
            } else {
                initiateChoiceScreen();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

    }

    public void initiateChoiceScreen() {
        hideProgress();
        viewSwitcher.showNext();
        initilizeMCTOrCloudChoiceScreen();
        signUpButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the MCT network dialog, which either closes the screen or
     * continues to the MCT flow.
     */
    final void constructDialogForMCTNetwork() {
        // Cancel finishes the activity, and Next starts the MCT flow before finishing.
        DialogDetails details = new DialogDetails(this,
                DialogDetails.MessageType.INFORMATION,
                getString(R.string.appName),
                getString(R.string.mct_network_check_message_text),
                getString(R.string.dialog_cancel_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                },
                getString(R.string.next),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivityLauncher.launchMCTFlow(NabSplashLogoActivity.this);
                        finish();
                    }
                });
        CustomAlertDialog nameEditDialog;
        // Layouts whose dialogs vary by orientation also get the detail text.
        if (getResources().getBoolean(R.bool.dialogs_vary_by_orientation)) {
            nameEditDialog = mDialogFactory.createDialog(details,
                    getString(R.string.mct_network_check_detail_text));
        } else {
            nameEditDialog = mDialogFactory.createDialog(details);
        }
        nameEditDialog.setOwnerActivity(this);
        // Back and outside taps are blocked, so the user must pick one of the two buttons.
        nameEditDialog.setCancelable(false);
        nameEditDialog.setCanceledOnTouchOutside(false);
        nameEditDialog.show();
    }

	/**
	 * Used to check if this is the first run Shared Preference present
	 * SHOW_MCT_CHOICE_SCREEN not present -> true -> first run
	 * 
	 * SHOW_MCT_CHOICE_SCREEN present -> false -> not first run
	 * 
	 */
	protected boolean firstRun() {
		PreferencesEndPointImpl mctPreferences = new PreferencesEndPointImpl(
				getApplicationContext(), getApplication()
						.getApplicationInfo().name);

		if (mctPreferences.getBoolean("show_mct_choice_screen")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * With an NabAtpHelper, the SNC config is downloaded first, and authentication runs only after
	 * the download succeeds; any other helper type registers the listener and authenticates at
	 * once.
	 */
	private void executeSyncConfigTask() {
		if (mAtpHelper instanceof NabAtpHelper) {
			SncConfigTask mDownloadTask = new SncConfigTask(mLog, mAtpHelper,
					getApplicationContext(),new SncConfigDownloadCallBack() {
            @Override
            public void sncConfigDownloadSuccess(Exception exception) {
                handleSplashPostExectueForSncDownload(exception);
            }
        });
			mDownloadTask.execute();
		} else {
			mApiConfigManager.addChangeListener(this);
			mInjectIntentActivityManager.doAuthIfNeeded();
		}
	}
	/**
     *
     * Handles the end of the SNC config download.
     *
     * @param exception
     *            the download failure, or null on success.
     */
	final void handleSplashPostExectueForSncDownload(Exception exception) {
        if (exception == null) {
            // Registering here lets onConfigChanged load the content-to-restore check once client
            // config arrives; onDestroy removes the listener again.
            mApiConfigManager.addChangeListener(this);
            mInjectIntentActivityManager.doAuthIfNeeded();
        } else {
        	mErrorDisplayFactory.newErrorDisplayer(this).showSncConfigDownloadFailureDialog(null);
        }
    }

	/**
	 * Error code 5 is for RESULT_UNKNOWN_HOST
	 * 
	 * @param nabException
	 *            An NabException can be result of
	 *            OperationResult.RESULT_UNKNOWN_HOST or else
	 */
    @Override
	public void onNabCallFail(NabException nabException) {

		mLog.debug(TAG, "Error Code %d", nabException.getErrorCode());
		if (nabException.getErrorCode() == 5) {

			// UI work is posted with runOnUiThread so it runs on the UI thread whichever thread
			// reports the failure; processGetStarted also calls this method directly.
			runOnUiThread(new Runnable() {
				public void run() {
					constructDialogForMCTNetwork();
				}
			});
		} else if (nabException.getOperationResult() != null
				&& nabException.getOperationResult().getExtras() != null
				&& nabException.getOperationResult().getExtras()
						.containsKey("terms_of_service_update")) {
			termsOfServiceUpdateCheck.handleNabException(nabException);
			launchHomeScreen();
		} else {
			if (signUpButton != null) {
				runOnUiThread(new Runnable() {
					public void run() {
						signUpButton.setEnabled(true);
						hideProgress();
					}
				});
			}
			if (transferButton != null) { 
				runOnUiThread(new Runnable() {
					public void run() {
						transferButton.setEnabled(true);
					}
				});
			}
            // Once the buttons are re-enabled, error codes 37, 15 and 44 each have a dedicated
            // screen (Wi-Fi login, MDN dialog, multi-user dialog), and any other code falls
            // through to the generic error display.
            if (nabException.getErrorCode() == 37) {

                mActivityLauncher.launchWifiLogin(this);
            } else if (nabException.getErrorCode() == 15) {
                // The dialog is shown directly only between onStart and onPause or onStop;
                // otherwise the request is stored and onResume shows it.
                if (mOnStartCalled) {
                    mLog.debug(TAG, "onStart already called, so show the diag, it's safe");
                    showMdnChangedDialog();
                } else {
                    mShowMdnChangedDialog = true;
                    mLog.debug(TAG, "onStart has not been run, so show the diag later");
                }
            } else if (nabException.getErrorCode() == 44) {
                handleUserChanged();
            } else {
                handleAnyNabExceptionAndDisplayErrorMessage(nabException);
            }
        }
	}

	/**
	 * Shows the multi-user dialog on the UI thread, and its button finishes the activity.
	 */
	private void handleUserChanged() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mErrorDisplayFactory.newErrorDisplayer(
						NabSplashLogoActivity.this).showErrorDialog(
						getString(R.string.multi_user_not_supported_dialog_message),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								finish();
							}
						}, false);
			}
		});
	}

	/**
	 * Sends newMdn and accountName only when the device MDN is non-empty; the app id header is
	 * always included.
	 */
	private void callGetAccountSummary() {

				Map<String, Object> dataValues = new HashMap<String, Object>();
				String MDN = mNabUtil.getDeviceMdn();
				if (!TextUtils.isEmpty(MDN)) {
					dataValues.put("newMdn", MDN);
					dataValues.put("accountName", MDN);
	            }
	            dataValues.put("X-SNCR-APP-ID", mApiConfigManager.getAppId());
	            serviceHandler.makeServiceCall(NabActions.GET_ACCOUNT_SUMMARY, dataValues);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		mLog.debug(TAG, "resultCode: %d", resultCode);

		// Returning from sign-up always re-inflates the non-carrier splash layout with the first
		// progress bar visible, which is why hideProgress looks the bar up again.
		if (requestCode == ActivityLauncher.REQUEST_SIGN_UP) {
			mLog.debug(TAG, "Exit signup flow");
			setContentView(R.layout.nab_splash_logo);
			findViewById(R.id.progress_first).setVisibility(View.VISIBLE);
		}
		
		// Request code 38 goes to termsOfServiceUpdateCheck before any result code is checked; for
		// other requests, RESULT_OK goes home and RESULT_CANCELED goes through the back-key
		// handling.
		if (requestCode == 38) {
			termsOfServiceUpdateCheck.handleActivityResult(this,requestCode, resultCode, data);
		} else if(resultCode == RESULT_OK){
			mLog.debug("TermsOfServiceUpdateCheck",
					"RESULT_OK");
			launchHomeScreen();
		} else if (resultCode == RESULT_CANCELED) {
				handlePrevBackKeyAction(data);
			
		}
	}
	
	/**
	 * Hide progress bar and finish the activity
	 * 
	 * @param data
	 *            , back_key_action
	 */
	protected void handlePrevBackKeyAction(Intent data) {
		// Both branches finish the activity; a back_key_action of 1 also hides the first progress
		// bar. A missing extra reads as 0.
		if (progress_second != null) {
			progress_second.setVisibility(ProgressBar.INVISIBLE);
		}

		if (data != null) {
			int backKeyAction = data.getIntExtra("back_key_action", 0);
			mLog.debug(TAG, "backKeyAction: %d", backKeyAction);

			if (backKeyAction != 1) {
				finish();
			} else {
				hideProgress();
				finish();
			}

		} else {
			finish();
		}
	}
	

	protected void onDestroy() {
		super.onDestroy();
		// The service is unbound only when no tasks are running, and the config listener is
		// removed in case executeSyncConfigTask or the SNC download registered it.
		if (serviceHandler != null
				&& !serviceHandler.checkForOnGoingTasks()) {
			serviceHandler.unBindService();
		}
		if (mApiConfigManager != null) {
			mApiConfigManager.removeChangeListener(this);
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		SyncDrive.handleBackPressed(this);
	}
    /**
     * true only from onStart until the next onPause or onStop; onNabCallFail reads it to decide
     * whether to show the MDN dialog now or defer it.
     */
    private boolean mOnStartCalled = false;
    private boolean mShowMdnChangedDialog = false;

	@Override
	protected void onStart() {
		super.onStart();
        mOnStartCalled = true;
	}


    @Override
    protected void onPause() {
        super.onPause();
        mOnStartCalled = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        mOnStartCalled = false;
    }



    @Override
    protected void onResume() {
        super.onResume();
        // The deferred flag is cleared before the dialog is shown, so each deferral shows the
        // dialog once.
        if (mShowMdnChangedDialog) {
            mShowMdnChangedDialog = false;
            mLog.debug(TAG, "ShowMdnChanged is true, so show the diag here in onStart");
            showMdnChangedDialog();
        }
    }

    /**
     * On OK, the dialog cancels notification 6 and runs LocalContentsTask. It then shows the
     * get-started button and terms again and removes MDN_CHANGED_RESET_APP and phoneNumber, so
     * initializeSetUp does not show the dialog again.
     */
    private void showMdnChangedDialog() {
		showAlertDialog(
				getString(R.string.mdn_changed_warning,
						mNabUtil.getDisplayMdn(mNabUtil.getDeviceMdn())),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						notificationManager.cancel(6);

						mAsyncTaskHandler.executeAsyncTask(new LocalContentsTask(getApplicationContext(), mLog,
								mLocalDescriptionCheckerProvider, null));
						runOnUiThread(new Runnable() {
							public void run() {
								if (progress_first != null) {
									progress_first.setVisibility(View.INVISIBLE);
								}
								showGetStartedButton(R.id.button8);
								makeTermsAndConditionsClickable(R.id.text5);
								mNabUiUtils.getNabPreferences().edit().remove("MDN_CHANGED_RESET_APP").commit();
								mNabUiUtils.getNabPreferences().edit().remove("phoneNumber").commit();
							}
						});
					}
				});
				

	}

    @Override
    protected void onRestart() {
        super.onRestart();
    }

	@Override
	public void onConfigChanged(ConfigChangedType type) {
		// Only CLIENT or CARRIER_AND_CLIENT changes count, and confListenerAlreadyTriggered limits
		// the restore check to the first such change.
		if ((type == ConfigChangedType.CLIENT || type == ConfigChangedType.CARRIER_AND_CLIENT)
				&& !confListenerAlreadyTriggered) {
			confListenerAlreadyTriggered = true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SignUpObject.determineIfUserHasContentToRestore(mServerMessageStore, serviceHandler, signUpObject);
				}
			});

		}

	}

    private void hideProgress() {
		runOnUiThread(new Runnable() {
            public void run() {
                // The bar is looked up again on each call because onActivityResult can inflate a
                // new layout and leave the stored reference stale.
                progress_first = (ProgressBar) findViewById(R.id.progress_first);
                progress_first.setVisibility(ProgressBar.INVISIBLE);
            }
		});
	}
    
    /**
	 * Shows the progress bar of the first or the second screen and downloads
	 * the global config, or reports a failure when there is no connection.
	 * 
	 * @param isFirstScreen
	 */
	final void processGetStarted(boolean isFirstScreen) {
			// Only Wi-Fi connectivity is checked. Without Wi-Fi, a NabException with code 5 goes
			// to onNabCallFail, which shows the MCT network dialog.
			if (isFirstScreen) {
				progress_first = (ProgressBar) findViewById(R.id.progress_first);
			} else {
				progress_second = (ProgressBar) findViewById(R.id.progress_second);
			}

            if (mWifiStatusProvider.isWifiConnected()) {
				if (isFirstScreen) {
					progress_first.setVisibility(ProgressBar.VISIBLE);
				} else {
					progress_second.setVisibility(ProgressBar.VISIBLE);
				}
                mAsyncTaskHandler.executeAsyncTask(
                        mDownloadGlobalConfigTaskFactory.newDownloadGlobalConfigTask(mHandler));
			} else {
				onNabCallFail(new NabException(
						5));
			}
	}
    
    /**
     * Hides the transfer and sign up buttons
     */
    protected void disableButtons() {
        if (transferButton != null) {
        	transferButton.setVisibility(View.INVISIBLE);
		}
        if (signUpButton != null) {
        	signUpButton.setVisibility(View.INVISIBLE);
		}
    }
    
    @Override
    protected void onConfigDownloadSuccess() {
    	hideProgress();
    	mNabUtil.settingUpVobsFeature();
    	Map<String, Object> dataStoreValues = new HashMap<String, Object>();
		dataStoreValues.put("X-SNCR-APP-ID", mApiConfigManager.getAppId());
        // With VZT authorization on an unprovisioned state, the MDN comes from preferences; in
        // every other case it comes from the device.
        String deviceMdn = ((mNabUtil.isAuthorizationTypeVZT() && !isStateProvisioned) ? mNabUtil.getProvisionedMdnFromPreferences() : mNabUtil.getDeviceMdn());
    	SharedPreferences prefs = mNabUiUtils.getNabPreferences();
    	String vztUserName=prefs.getString("vztLoginUsername",null);
    	String vztLoginPassword=prefs.getString("vztLoginPassword", null);
    	// Stored vzt credentials take precedence and also set the SSO domain header; otherwise the
    	// MDN becomes accountName, and a null MDN leaves only the app id.
    	if(vztUserName!=null && vztLoginPassword!=null){
    		dataStoreValues.put("loginUsername", vztUserName);
            dataStoreValues.put("loginPassword", vztLoginPassword);
            dataStoreValues.put("accountName", vztUserName);
            dataStoreValues.put("SAM_DOMAIN_HEADER", "vzt.portal.sso");
    	}else if (deviceMdn != null) {
            dataStoreValues.put("accountName", deviceMdn);
        }
		serviceHandler.makeServiceCall(NabActions.GET_ACCOUNT_SUMMARY, dataStoreValues);
    }
    
    @Override
    protected boolean isMainActivityToLaunch() {
		PreferencesEndPointImpl mctPreferences = new PreferencesEndPointImpl(
				getApplicationContext(), getApplication()
						.getApplicationInfo().name);
		boolean mctNotFirstTime = mctPreferences.getBoolean("not_first_run");
        mLog.debug(this.getLocalClassName(), "mctNotFirstTime " + mctNotFirstTime);
    	// The main activity is launched only when all five conditions hold, so a missing
    	// "not_first_run" flag alone keeps the user on the splash flow.
    	return mNabUtil.isStateProvisioned()&&!hasMDNChanged() && !mNabUiUtils.hasTheUserBeenLoggedOut()
    			&&mctNotFirstTime && !isResetPending();
    }
    
    public void downloadConfigAccountSummary() {
        ((SyncDrive)getApplication()).restartSync();
        mLocalMediaScanner.scheduleRescan();
        mAsyncTaskHandler.executeAsyncTask(
                mDownloadGlobalConfigTaskFactory.newDownloadGlobalConfigTask(mHandler));
    }
	/**
	 * Reassigned by showGetStartedButton or the choice screen, and read by both result callbacks,
	 * so it can refer to either layout's button.
	 */
	Button signUpButton;
    Button transferButton;
	private boolean isSignUpDataClassAlreadyLaunched = false;
	SignUpObject signUpObject;
	@Inject
	SpanTokensHelper mSpanTokensHelper;
	@Inject
	PreferencesEndPoint mPep;
	@Inject
	DebugProperties mDebugProperties;
	@Inject
	Log mLog;
	/**
	 * Assigned only by processGetStarted(false), so every use checks it for null.
	 */
	private ProgressBar progress_second;
	private ViewSwitcher viewSwitcher;

}
