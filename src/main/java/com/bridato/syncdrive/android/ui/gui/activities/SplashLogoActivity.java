/*
 * Entry screen shown at launch. It marks the app as starting, loads the configuration and records
 * the screen orientation of the first launch. When another app started it with a download, upload,
 * share, view, edit or search action, it also emits an app-interaction event. A user who is
 * already logged in goes straight to SplashConnectingActivity and the splash finishes. Otherwise a
 * runnable waits for the display length on the UI thread, then opens a connection-problem warning
 * when Wi-Fi is off, or SplashConnectingActivity when it is on. Both routes forward the login flag
 * and "is_get_content_intent".
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;

import com.bridato.syncdrive.android.model.Constants.AuthResponseStage;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.configuration.AndroidVersion;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;

import java.lang.reflect.InvocationTargetException;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

public class SplashLogoActivity extends MainActivity {

	private static final String TAG = "gui.activities.SplashLogoActivity";

	/**
	 * Delays in milliseconds before the not-logged-in path moves on: 2000 while splashShown is
	 * false, 500 otherwise; onCreate copies the chosen one into displayLength.
	 */
	private final int longDisplayLength = 2000;
	private final int shortDisplayLength = 500;
	private int displayLength;

	/**
	 * Static, so every instance shares it for the life of the process. -1 means not recorded yet;
	 * the first onCreate replaces it with the Configuration orientation in effect at that moment.
	 */
	private static int orientation = -1;

	private static boolean splashShown = false;

	/**
	 * The no-argument constructor runs while the activity is built, so the handler posts to the UI
	 * thread's looper and connectRunnable runs on that thread.
	 */
	private final Handler handler = new Handler();

	private Runnable connectRunnable;
	/**
	 * Read from mPreferenceManager in onCreate; it chooses between the immediate and the delayed
	 * path and is forwarded as "user_login_already".
	 */
	boolean userLoggedIn = false;
    boolean getContentIntent = false;

    @Inject
    PreferenceManager mPreferenceManager;

    @Inject
    Appenrich mAppenrich;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		// The flag is put on this activity's own intent before onCreateCommon runs, so the base
		// setup already sees it when it reads the intent.
		getIntent().putExtra("is_app_entry_activity", true);
		super.onCreateCommon(savedInstanceState, true);

		mLog.debug(TAG, "onCreate()");
		mApiConfigManager.setAppRunning(false);
		if (!mDataStorage.appAlive) {
			mLog.debug(TAG, "\tisAppAlive -> true");
			mDataStorage.appAlive = true;
		}
		mIsListenToWifiInBase = false;
		// An early return here skips the STARTING state, the config load and all navigation.
		if (getExited()) {
			return;
		}

		mApiConfigManager.setApplicationState(ApplicationState.STARTING);

		((SyncDrive) getApplication()).initializeApplication();
        Intent intent = getIntent();
        getContentIntent = intent.getBooleanExtra("is_get_content_intent", false);
		setContentView(R.layout.splash_logo);
		// set display length depending on the splash screen flag
		if (!splashShown) {
			displayLength = longDisplayLength;
		} else {
			displayLength = shortDisplayLength;
		}
		// check whether the user is already logged in
        userLoggedIn = mPreferenceManager.isUserLoggedIn();
		mLog.debug(TAG, "Saved getInstance state %s, userLogin: %b, mDisplayLength: %dms", savedInstanceState,
				Boolean.valueOf(userLoggedIn), Integer.valueOf(displayLength));
		// Only the first instance in the process records it, so later instances keep that value
		// even after a rotation.
		if (SplashLogoActivity.orientation == -1)
		{
			SplashLogoActivity.orientation = this.getResources().getConfiguration().orientation;
		}

        mApiConfigManager.loadConfig();
		String action = null;
		if (getIntent() != null) {
			action = getIntent().getAction();
		}
		boolean isAppInteractions = false;
		if (action != null) {
			// Another app asked this one to download, upload, share, view, edit or search.
			String packageName = mPackageNameHelper.getPackageName();
			// Actions are compared without regard to case. Download, view, edit and search are the
			// package name plus a suffix, e.g. "<package>.ACTION_VIEW"; upload and share come from
			// mIntentActivityManager.
			isAppInteractions = action.equalsIgnoreCase(packageName + ".ACTION_DOWNLOAD")
					|| action.equalsIgnoreCase(mIntentActivityManager.getUploadAction())
					|| action.equalsIgnoreCase(mIntentActivityManager.getShareAction())
					|| action.equalsIgnoreCase(packageName + ".ACTION_VIEW")
					|| action.equalsIgnoreCase(packageName + ".ACTION_EDIT")
					|| action.equalsIgnoreCase(packageName + ".ACTION_SEARCH");
		}

		if (isAppInteractions) {
            mAppenrich.emitAppEvent("CLOUD_APP_INTERACTIONS");
		}

		int delayMillis = displayLength;

		mApiConfigManager.registerActivity(this);

		// Logged-in users skip both the display delay and the Wi-Fi check.
		if (userLoggedIn) {
			// start activity immediately
			Intent connectingIntent = new Intent(SplashLogoActivity.this, SplashConnectingActivity.class);
			String connectingAction = connectingIntent.getAction();

            // As on the delayed path, is_get_content_intent is forwarded here.
            connectingIntent.putExtra("user_login_already", userLoggedIn);
            connectingIntent.putExtra("is_get_content_intent", getContentIntent);

			// A newly built Intent carries no action, so getAction returns null and the main
			// action from mIntentActivityManager is set.
			if (Intent.ACTION_MAIN.equals(connectingAction) || TextUtils.isEmpty(connectingAction)) {
				connectingIntent.setAction(mIntentActivityManager.getMainAction());
			} else {
				connectingIntent.setAction(connectingAction);
			}

			startActivity(connectingIntent);
			finish();
		} else {
			connectRunnable = new Runnable() {
				@Override
				public void run() {
					mLog.debug(TAG, "startConnecting().runActivity.run(): %b", getExited());
					// The activity may have exited during the delay, so the exit flag is checked
					// when the runnable runs, not when it is posted.
					if (!getExited()) {
                        if(!mWifiStatusProvider.isWifiConnected()) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("TITLE", R.string.dlg_title_connection_problem);
                            bundle.putInt("HEAD", R.string.WifiAndDataOffPartOne);
                            bundle.putInt("BODY", R.string.WifiAndDataOffPartTwo);
                            // With DO_EXIT true the warning is started in a new task, and the
                            // splash finishes right after.
                            bundle.putBoolean("DO_EXIT", true);

                            Intent warningIntent = new Intent(SplashLogoActivity.this, WarningActivity.class);
                            warningIntent.putExtras(bundle);
                            warningIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(warningIntent);
                            finish();
                        } else {
                            Intent connectingIntent = new Intent(SplashLogoActivity.this, SplashConnectingActivity.class);
                            String connectingAction = connectingIntent.getAction();

                            connectingIntent.putExtra("user_login_already", userLoggedIn);
                            connectingIntent.putExtra("is_get_content_intent", getContentIntent);

                            if (Intent.ACTION_MAIN.equals(connectingAction) || TextUtils.isEmpty(connectingAction)) {
                                connectingIntent.setAction(mIntentActivityManager.getMainAction());
                            } else {
                                connectingIntent.setAction(connectingAction);
                            }

                            startActivity(connectingIntent);
                            // Passing 0, 0 starts SplashConnectingActivity with no transition
                            // animation; this branch does not finish the splash.
                            overridePendingTransition(0, 0);

                            mLog.debug(TAG, "Connecting activity set to start");
                        }
					}
				}
			};

			handler.removeCallbacks(connectRunnable);
			// start connecting after the display length
			handler.postDelayed(connectRunnable, delayMillis);

			mLog.debug(TAG, "Posted delayed Connecting activity");
		}
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * Locks the requested orientation to the orientation the splash screen
	 * was first shown in (portrait or landscape).
	 */
	@Override
	public void onConfigurationChanged(Configuration orientation) {
		mLog.debug(TAG, "onConfigurationChanged()");
		// Reads the static recorded in the first onCreate, not the parameter that shadows its
		// name. Any value other than portrait, including the -1 sentinel, locks the screen to
		// landscape.
		if (SplashLogoActivity.orientation == Configuration.ORIENTATION_PORTRAIT) {
			SplashLogoActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			SplashLogoActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		super.onConfigurationChanged(orientation);
	}

	@Override
	public void onDestroy() {
		mLog.debug(TAG, "onDestroy");
		super.onDestroy();
	}

	/**
	 * Finishes all activities and, on newer Android versions, applies the
	 * fade-out transition via reflection.
	 */
	@Override
	public final void finishAllActivities2() {
		super.finishAllActivities2();

	    mLog.debug(TAG, "finishAllActivities()");
		if (mApiConfigManager.getAndroidVersion() == AndroidVersion.AFTER_2_0_VERSION) {
			try {
				// Looks up the public overridePendingTransition(int, int) by reflection and calls
				// it with no enter animation and the fade-out as the exit animation. A reflection
				// failure is only printed, so finishing still completes.
				SplashLogoActivity.class.getMethod("overridePendingTransition", new Class[] { int.class, int.class })
						.invoke(this, new Object[] { Integer.valueOf(0), Integer.valueOf(R.animator.fadeout) });
			} catch (final SecurityException e) {
				e.printStackTrace();
			} catch (final NoSuchMethodException e) {
				e.printStackTrace();
			} catch (final IllegalArgumentException e) {
				e.printStackTrace();
			} catch (final IllegalAccessException e) {
				e.printStackTrace();
			} catch (final InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}


	@Override
	protected boolean isApplicationStateValidForActivity(final ApplicationState state) {
		// Accepts every application state, including the STARTING state that onCreate sets.
		return true;
	}

	@Override
	protected void setUpViews(AuthResponseStage stage, boolean isNewSession) {

	}

	@Override
	protected void refreshViews() {

	}

	@Override
	protected void doAuthOnResume() {

	}

}
