/*
 * Shows the logo layout while it decides how to start the sign-in. If no carriers are known, it
 * first runs the global config download and starts the sign-in from that task's handler, whatever
 * the outcome; otherwise it starts at once. startAuthentication copies the launch intent without
 * its component, fills in the main action when there is none, switches to the anonymous action for
 * a content request, hands the intent to the intent activity manager and finishes without an
 * animation.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.bridato.syncdrive.android.model.Constants.AuthResponseStage;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.util.DownloadGlobalConfigTaskFactory;

import javax.inject.Inject;

/**
 * Second step of the start, after the logo: it starts the sign-in run for the action the app was
 * started with (the home screen by default). The run opens the screen of that action straight
 * away, marked as waiting for the sign-in; without a valid session the sign-in screen opens over
 * it. An app started only to set itself up for another app's content request opens no screen.
 * Sign-in reads the carriers, so on a first start the global config that lists them is downloaded
 * before the run.
 */
public class SplashConnectingActivity extends MainActivity {

    private static final String TAG = "gui.activities.SplashConnectingActivity";

    @Inject
    DownloadGlobalConfigTaskFactory mDownloadGlobalConfigTaskFactory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes even before
        // the parent's set-up.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }
        setContentView(R.layout.splash_logo);
        mIsListenToWifiInBase = false;

        if (mApiConfigManager.getCarriers() == null) {
            // The handler is created here on the main thread, so the result and
            // startAuthentication run there. The outcome in msg.what is only logged, so a failed
            // download still starts the sign-in.
            mDownloadGlobalConfigTaskFactory.newDownloadGlobalConfigTask(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    mLog.debug(TAG, "global config downloaded: %b", msg.what == 0);
                    startAuthentication();
                }
            }).execute();
        } else {
            startAuthentication();
        }
    }

    private void startAuthentication() {
        // The copy keeps this screen's own intent unchanged. Dropping the component leaves the
        // action to say which screen follows.
        Intent intent = new Intent(getIntent());
        intent.setComponent(null);
        if (intent.getAction() == null) {
            intent.setAction(mIntentActivityManager.getMainAction());
        }
        // Checked after the default action is filled in, so a content request always ends with the
        // anonymous action.
        if (intent.getBooleanExtra("is_get_content_intent", false)) {
            // The content picker waits for the set-up and opens its own screen afterwards.
            intent.setAction(mIntentActivityManager.getAnonymousAction());
        }
        mLog.debug(TAG, "startAuthentication(action: %s, user logged in: %b)", intent.getAction(),
                intent.getBooleanExtra("user_login_already", false));
        mIntentActivityManager.startAuthentication(intent);
        // finish together with overridePendingTransition(0, 0) closes the splash screen without an
        // animation.
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState state) {
        // Part of the start itself.
        return state != ApplicationState.CRASHED;
    }

    @Override
    protected void doAuthOnResume() {
        // This screen starts the run itself.
    }

    @Override
    protected void setUpViews(AuthResponseStage stage, boolean isOffline) {
    }

    @Override
    protected void refreshViews() {
    }
}
