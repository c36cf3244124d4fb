/*
 * Answers an ACTION_GET_CONTENT request from another app by opening an in-app picker and passing
 * its result back to the caller. onCreate finishes at once when a mandatory update is needed;
 * otherwise it creates the NAB callback and the service handler that later steps use. Each
 * onResume walks a chain: a killed activity shows a warning, and a detected MDN change logs out
 * and exits. An unprovisioned or unconfigured app is relaunched and then polled once a second
 * through provisionCheckTask, while a ready app runs the terms-of-service check. The callback
 * starts the picker once that check ends with no update in progress. The prov_started intent extra
 * carries state across resumes so that the relaunch happens only once.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.Util.AsyncTaskHandler;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.UpdateCheckUtil;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.nab.NabSplashLogoActivity;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.LocalContentsTask;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.LogOutTaskFactory;
import com.bridato.syncdrive.android.ui.util.TermsOfServiceUpdateCheck;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Special activity that is invoked when another application wants
 * to get content using the ACTION_GET_CONTENT intent.
 *
 */
public class GetContentActivity extends RootActivity implements Constants {
	/**
	 * Runs provisionCheckTask on the UI thread. onPause removes pending posts so polling stops
	 * while the activity is not in front.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Stays null when onCreate finishes for a mandatory update. It is used by the MDN-change path
	 * and by the terms check, and reports back through nabCallback.
	 */
	private NabSyncServiceHandler syncServiceHandler;

	@Inject
	protected ActivityLauncher mActivityLauncher;

	@Inject
	AsyncTaskHandler mAsyncTaskHandler;

	@Inject
	AuthenticationStorage mAuthenticationStorage;

	@Inject
	BaseActivityUtils mBaseActivityUtils;

	@Inject
	DialogFactory mDialogFactory;

	@Inject
	Provider<LocalDescriptionChecker> mLocalDescriptionCheckerProvider;

	@Inject
	LogOutTaskFactory mLogOutTaskFactory;

	@Inject
	NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

	@Inject
	NabUiUtils mNabUiUtils;

	@Inject
	NabUtil mNabUtil;

	@Inject
	PreferenceManager mPreferenceManager;

	@Inject
	SyncListener mSynclistener;

	@Inject
	UpdateCheckUtil mUpdateCheckUtil;

    @Inject
    TermsOfServiceUpdateCheck termsOfServiceUpdateCheck;

	private NabCallback nabCallback;

    private boolean restarted = false;

    /**
     * Set by checkTermsOfService and never cleared, so onResume and provisionCheckTask may both
     * call that method without starting a second check.
     */
    private boolean termsCheckStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When a mandatory update is required the activity ends here and no NAB objects are built.
		if (mUpdateCheckUtil.checkMandatoryUpdate(getApplicationContext(), -1)) {
			finish();
		} else {
            nabCallback = new NabCallback() {

                @Override
                public void onNabCallSuccess(int actionId, Map<String, Object> resultMap) {
                    mLog.verbose("GetContentActivity", "onNabCallSuccess nabAction:%d values -- %s", actionId, resultMap.toString());
                    switch (actionId) {
                        case NabActions.RESET_APP:
                            // commit() stores the flag synchronously before the next screen is
                            // launched.
                            mNabUiUtils.getNabPreferences().edit().putBoolean("MDN_CHANGED_RESET_APP", true)
                                    .commit();
                            // Phones go to the splash screen, large screens to the tablet login.
                            if (!mBaseActivityUtils.isLargeScreen()) {
                                Intent nabSplash = new Intent(getApplicationContext(), NabSplashLogoActivity.class);
                                startActivity(nabSplash);
                            } else {
                                mActivityLauncher.launchTabletLogin(GetContentActivity.this, new Intent());
                            }
                            break;
                        // Both terms-related actions go to termsOfServiceUpdateCheck. Any other
                        // action id is ignored, since the switch has no default.
                        case NabActions.USER_EVENT_TOS_UPDATE:
                        case NabActions.GET_USER_EVENTS:
                            termsOfServiceUpdateCheck.handleNabCallSuccess(actionId, resultMap);
                            if (!termsOfServiceUpdateCheck.isUpdateInProgress()) {
                                mLog.debug("GetContentActivity", "startPicker: %s", getIntent());
                                String mimeType = getIntent().getType();
                                mLog.debug("GetContentActivity", "startPicker: mimeType=%s", mimeType);
                                // For example "video/mp4" maps to MOVIE. A null or unmatched type
                                // such as "application/pdf" gives null, which startPicker turns
                                // into a picture picker with the drawer menu.
                                startPicker(GetContentActivity.this, getPickerType(mimeType, null));
                            }

                    }
                }

                @Override
                public void onNabCallFail(NabException ex) {
                    // A failed call still opens the picker unless the terms check reports an
                    // update in progress, so a failing check does not end the request without a
                    // picker.
                    termsOfServiceUpdateCheck.handleNabException(ex);
                    if (!termsOfServiceUpdateCheck.isUpdateInProgress()) {
                        mLog.debug("GetContentActivity", "startPicker: %s", getIntent());
                        String mimeType = getIntent().getType();
                        mLog.debug("GetContentActivity", "startPicker: mimeType=%s", mimeType);
                        startPicker(GetContentActivity.this, getPickerType(mimeType, null));
                    }
                }
            };
            syncServiceHandler = mNabSyncServiceHandlerFactory.newNabSyncServiceHandler(nabCallback);
        }
	}

    @Override
    protected void onRestart() {
        mLog.debug("GetContentActivity", "onRestart");
        restarted = true;
        super.onRestart();
    }

    @Override
	protected void onResume() {
		super.onResume();

        mLog.debug("GetContentActivity", "onResume");

		// Check if something unexpected occurred.
		Intent intent = getIntent();
		// A killed runtime state ends the request with a warning instead of a picker.
		if (mActivityRuntimeState.isActivityKilled()) {
			showWarningActivity(getString(R.string.WrnActivityHasBeenKilledTitle),
					getString(R.string.WrnActivityHasBeenKilledTitleText));
			finish();
        } else if (intent != null) {

        	/*
        	 * check to see if the MDN change code is set
        	 */

        		if (mNabUtil.isMDNChangeDetected()) {

        			boolean preProvisioned = mNabUtil.isStateProvisioned();

                    mLog.debug("GetContentActivity",
                            "Mobile number change detected for ACTION_GET_CONTENT!");
    		            // Cleanup runs only for a provisioned app: a logout without exiting, a
    		            // local contents task, and a service call whose result arrives in
    		            // nabCallback. The request is finished either way.
    		            if (preProvisioned) {
                    		mLogOutTaskFactory.createLogOutTaskWithoutExit(getApplicationContext(), true, new ResultReceiver(null) {

    								@Override
    								protected void onReceiveResult(int resultCode, Bundle resultData) {
    									super.onReceiveResult(resultCode, resultData);
    								}
    							}, false).execute();
                    		mAsyncTaskHandler.executeAsyncTask(
                                new LocalContentsTask(getApplicationContext(), mLog, mLocalDescriptionCheckerProvider, null));
                    		syncServiceHandler.makeServiceCall(15, null);
    		            }
                    	finish();
                } else {
                	// Read before the provisioning check runs. It decides below whether an
                	// unfinished provisioning is waited for or the picker gives up.
                	boolean authTmp = mAuthenticationStorage.isAuthFlag();
        			try {
        				// False means already provisioned, so the terms check runs. True means the
        				// app was relaunched to provision and this activity waits for a later
        				// resume.
        				if (! doProvisioningIfNecessary(intent)) {
        					checkTermsOfService();
        				}
            		} catch (ProvisioningNotFinishedException pnfe) {
            			// Shows a progress layout and polls once a second through
            			// provisionCheckTask.
            			if (authTmp) {
            				 mLog.debug("GetContentActivity", "Provisioning not finished yet, let us check later");
            				setContentView(R.layout.get_content_provisioning_in_progress);
            				// Wait about 1s and then try again.
            				scheduleProvisionCheck();
            			} else {
                            mLog.debug("GetContentActivity", "Provisioning aborted, exiting picker");
                            pnfe.printStackTrace();
	            			finish();
            			}
            		}
                }
             // activity was started without an intent
            } else {
                // Without an intent there is no request to answer, so the activity closes.
                finish();
            }
    }

	@Override
	protected void onPause() {
	    // Stops pending polls; the next onResume runs the provisioning check again from the start.
	    mainHandler.removeCallbacks(provisionCheckTask);
        super.onPause();
    }

	/**
	 * Schedules a delayed Runnable for checking provisioning
	 */
	final void scheduleProvisionCheck() {
	    // Each run of provisionCheckTask that still sees the auth flag calls this again, so
	    // polling repeats every 1000 ms until the flag clears or the activity pauses.
	    mainHandler.postDelayed(provisionCheckTask, 1000);
	}

	/**
	 * Returns true provisioning needed to be done.
	 *
	 */
	final boolean doProvisioningIfNecessary(Intent intent) throws ProvisioningNotFinishedException {
		mLog.debug("GetContentActivity", "doProvisioningIfNecessary: %s", intent);
		// Stays true unless the user is logged in, the location URI is non-empty and both config
		// versions are nonzero.
		boolean relaunchApp = true;
	    if (mPreferenceManager.isUserLoggedIn()) {
	    	boolean emptyLocationUri = TextUtils.isEmpty(mApiConfigManager.getSncLocationUri());

			boolean missingConfigVersion = mPreferenceManager.getConfigVersion() == 0
					|| mPreferenceManager.getGlobalConfigVersion() == 0;
			if (!emptyLocationUri && !missingConfigVersion) {
				relaunchApp = false;
			} else {
				mLog.debug("GetContentActivity",
						"doProvisioningIfNecessary: calling relaunchApp because (emptyLocationUri:%b || missingConfigVersion:%b) == true",
						emptyLocationUri, missingConfigVersion);
			}
		} else {
			mLog.debug("GetContentActivity", "doProvisioningIfNecessary: calling relaunchApp because loginStatus==false");
		}
		if (relaunchApp) {
            // Loop detection
            if (intent.getBooleanExtra("prov_started", false)) {
                // The first relaunch marks the intent with prov_started and stores it through
                // setIntent. Any later call from onResume or provisionCheckTask reads getIntent,
                // sees the mark and throws here instead of relaunching again.
                throw new ProvisioningNotFinishedException("Provisioning aborted or not completed yet");
            } else {
                intent.putExtra("prov_started", true);
                this.setIntent(intent);
            }
            // Relaunch the app so that provisioning runs
			Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.putExtra("is_get_content_intent", true);
			startActivity(launchIntent);
			// The logged-in state is cleared after the launcher activity has been started.
			mAuthenticationStorage.setLoggedIn(false);
		} else {
			mLog.debug("GetContentActivity", "doProvisioningIfNecessary: Already provisioned");
		}
        // True tells callers that provisioning was started and the picker must wait.
        return relaunchApp;
	}

    /**
     * Runs once per activity instance, so returning from another activity does not start a second
     * terms check or picker. The MDN lookups ignore their results.
     */
    final void checkTermsOfService() {
        if (!termsCheckStarted) {
            termsCheckStarted = true;
            // The MDN source depends on screen size. The terms check starts next, and its outcome
            // reaches nabCallback, which opens the picker.
            if (!mBaseActivityUtils.isLargeScreen()) {
                mNabUtil.getDeviceMdn();
            } else {
              mNabUtil.getProvisionedMDN();
            }
            termsOfServiceUpdateCheck.startUpdateCheck(this, syncServiceHandler, mPreferenceManager, mLog, mDialogFactory, mApiConfigManager, true);
        }
    }


	/**
	 * Checks whether provisioning has finished, rescheduling itself while it is still running.
	 */
	private Runnable provisionCheckTask = new Runnable() {
		@Override
		public void run() {
			// An auth flag that is still set means provisioning is running, so the task reposts
			// itself.
			if (mAuthenticationStorage.isAuthFlag()) {
				mLog.debug("GetContentActivity", "Provisioning still not finished, let us check later...");
				scheduleProvisionCheck();
			} else {
				mLog.debug("GetContentActivity", "Provisioning finished, let's check the result...");
				try {
					Intent intent = getIntent();
					// The intent already carries prov_started here, because polling starts only
					// after that extra caused the exception. An app that is still not ready
					// therefore throws, and the picker exits.
					if (! doProvisioningIfNecessary(intent)) {
                        // let's finally try to launch the picker
                        checkTermsOfService();
                    }
				} catch (ProvisioningNotFinishedException pnfe) {
					mLog.debug("GetContentActivity", "Provisioning aborted, exiting picker");
					pnfe.printStackTrace();
					finish(); // we give up
				}
			}
		};
	};

    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState applicationState) {
        // Always valid for this activity.
        mResetAppStateToRunning = true;
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        mLog.debug("GetContentActivity", "onNewIntent");
        super.onNewIntent(intent);
    }

    private static String getPickerType(String mimeType, String action) {
		if (mimeType != null) {
			String typePrefix = mimeType.split("/")[0];
			if ("video".equals(typePrefix)) {
				return "MOVIE";
			} else if ("audio".equals(typePrefix)) {
				return "SONG";
			} else if ("image".equals(typePrefix)) {
				return "PICTURE";
			}
		}
		return null;
	}

	private static void startPicker(GetContentActivity refActivity, String strAdapterType) {
	    // show_drawer_menu is true only when no picker type was derived, and that case falls back
	    // to the picture adapter.
	    boolean isFromOtherApp = (strAdapterType == null);
		strAdapterType = strAdapterType == null ? "PICTURE" : strAdapterType;
		refActivity.mLog.debug("GetContentActivity", "startPicker()");
		// Songs are picked with the music picker
		if ("SONG".equals(strAdapterType)) {
			// Songs open MusicViewPager without an adapter_type; every other type opens
			// GridListViewPager with one. Both use request code 49379, which onActivityResult
			// matches.
			final Bundle bundle = new Bundle();
			bundle.putInt("MODE", 1);
			bundle.putBoolean("is_picker_for_get_content", true);
			bundle.putBoolean("show_drawer_menu", isFromOtherApp);
			final Intent intent = new Intent(refActivity, MusicViewPager.class);
			intent.putExtras(bundle);
			refActivity.startActivityForResult(intent, 49379);
		} else {
			final Bundle bundle = new Bundle();
			bundle.putInt("MODE", 1);
			bundle.putString("adapter_type", strAdapterType);
			bundle.putBoolean("is_picker_for_get_content", true);
			bundle.putBoolean("show_drawer_menu", isFromOtherApp);
			final Intent intent = new Intent(refActivity, GridListViewPager.class);
			intent.putExtras(bundle);
			refActivity.startActivityForResult(intent, 49379);
		}
	}

	/**
	 * Catch the pick results and forward them back to the calling activity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 49379) {
			// A cancel or empty result finishes without calling setResult, so the caller receives
			// the activity's default RESULT_CANCELED.
			if (resultCode != Activity.RESULT_OK || data == null) {
				mLog.debug("GetContentActivity", "Picker canceled");
				finish();
				return;
			}
			mLog.debug("GetContentActivity", "Got result from picker: %s", data);
			// The picker's intent goes back to the caller unchanged.
			setResult(Activity.RESULT_OK, data);
			finish();
			return;
        } else if (requestCode == 38) {
            // Results for request code 38 are handed to the terms check.
            termsOfServiceUpdateCheck.handleActivityResult(this, requestCode, resultCode, data);
		} else {
			// Other request codes go to the base class.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	 @Override
	 protected void setAllowConnectivityWarnings() {}

	 @Override
	 protected void setInMctActivity() {}

    /**
     * Exception class for indicating provisioning is not finished or still in
     * progress.
     */
    private class ProvisioningNotFinishedException extends Exception {

        public ProvisioningNotFinishedException(String detailMessage) {
            super(detailMessage);
        }

    }
}
