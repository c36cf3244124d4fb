/*
 * Base activity that wires every screen into the app's shared state. onCreate injects the fields
 * and reports the creation to ActivityRuntimeState. onResume checks the stored ApplicationState
 * and either leaves, relaunching through the launcher, or marks the screen active and reports its
 * connectivity and transfer-flow settings; onPause clears the active mark. The exited flag is set
 * on leaving or on the exit broadcast, and subclasses test it right after super.onCreate to stop
 * building their views. Subclasses change behaviour by overriding the state check and the two
 * settings hooks, and call registerReceiver to follow the exit broadcast.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.fragments.SlidingMenuFragment;

import javax.inject.Inject;

/**
 * Root of every screen of the app: injects the screen from the application's graph, leaves when
 * the app exits (the exit broadcast, or a crash recorded in the application state), and keeps
 * the shared runtime state told which screen is in front and what it allows.
 */
public abstract class RootActivity extends ActionBarActivity implements ActivityStateListener {

    private static final String TAG = "gui.activities.RootActivity";

    @Inject
    public Log mLog;
    @Inject
    protected ApiConfigManager mApiConfigManager;
    /**
     * Shared across screens. It is told of each creation, resume and pause, and of each screen's
     * warning and flow settings.
     */
    @Inject
    protected ActivityRuntimeState mActivityRuntimeState;
    @Inject
    protected NotificationCreator mNotificationCreator;

    /**
     * Set by subclasses that have a sliding menu. refreshSlidingMenu does nothing while it is
     * null.
     */
    protected SlidingMenuFragment mSlidingMenuFragment;

    // Set by a screen that may run in any application state; the state becomes RUNNING when it
    // resumes.
    protected boolean mResetAppStateToRunning = false;

    /**
     * Set once the screen is leaving. It is read and written only through the synchronized
     * accessors, because the exit receiver sets it too.
     */
    private boolean mExited = false;
    /**
     * True from onResume until onPause. mStopped is true until onStart and again after onStop.
     */
    private boolean mInForeground = false;
    private boolean mStopped = true;
    private BroadcastReceiver mExitEventReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((InjectedApplication) getApplication()).inject(this);
        // A screen counts as the app's entry only when its intent carries is_app_entry_activity
        // set to true. A null intent counts as not.
        boolean appEntry = getIntent() != null && getIntent().getBooleanExtra("is_app_entry_activity", false);
        // The saved-state test tells the runtime state whether this is a re-creation rather than a
        // fresh start.
        mActivityRuntimeState.onActivityCreated(this, savedInstanceState != null, appEntry);
    }

    @Override
    protected void onStart() {
        mStopped = false;
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationState state = mApiConfigManager.getApplicationState();
        if (!isApplicationStateValidForActivity(state)) {
            // Returns before setActive, so a screen leaving because of the app state is never
            // reported as active.
            leaveForApplicationState(state);
            return;
        }
        // One-shot: the flag is cleared here, so later resumes do not set the state again.
        if (mResetAppStateToRunning) {
            mResetAppStateToRunning = false;
            mApiConfigManager.setAppStateIfNotCrashed(ApplicationState.RUNNING);
        }
        mInForeground = true;
        mActivityRuntimeState.setActive(this, true);
        // Both hooks run on every resume after setActive, so a subclass override applies each time
        // this screen comes to the front.
        setAllowConnectivityWarnings();
        setInMctActivity();
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so the runtime state stops counting this screen as active
        // as soon as it starts pausing.
        mInForeground = false;
        mActivityRuntimeState.setActive(this, false);
        super.onPause();
    }

    @Override
    protected void onStop() {
        mStopped = true;
        super.onStop();
    }

    /**
     * Whether this screen may show in the given application state. By default only a running app
     * shows its screens: a screen brought back after the process was killed, or after a crash,
     * sends the user through the launcher screen again.
     */
    protected boolean isApplicationStateValidForActivity(ApplicationState state) {
        return state == ApplicationState.RUNNING;
    }

    private void leaveForApplicationState(ApplicationState state) {
        mLog.debug(TAG, "%s not valid in application state %s", getClass().getName(), state);
        // Marked exited first, so a subclass that checks getExited after super sees true and
        // stops.
        setExited(true);
        if (!isFinishing()) {
            finish();
        }
        // The three cases: CRASHED moves the state to EXITING, cancels the notification and
        // relaunches; EXITING only finishes; any other invalid state, such as a screen brought
        // back after the process restarted, finishes and relaunches.
        if (state == ApplicationState.CRASHED) {
            // After a crash the app exits and starts again through its launcher intent.
            mApiConfigManager.setApplicationState(ApplicationState.EXITING);
            mNotificationCreator.cancelNotification();
            relaunchAppWithAction(null);
        } else if (state != ApplicationState.EXITING) {
            relaunchAppWithAction(null);
        }
    }

    /**
     * Tells the runtime state whether this screen may show connectivity warnings; by default it
     * may.
     */
    protected void setAllowConnectivityWarnings() {
        mActivityRuntimeState.setConnectivityWarningAllowed(this, true);
    }

    /**
     * Tells the runtime state whether this screen belongs to the content transfer flow; by
     * default it does not.
     */
    protected void setInMctActivity() {
        mActivityRuntimeState.setInMctActivity(this, false);
    }

    @Override
    public boolean isInForeground() {
        return mInForeground;
    }

    @Override
    public boolean isStopped() {
        return mStopped;
    }

    public final synchronized boolean getExited() {
        return mExited;
    }

    public final synchronized void setExited(boolean exited) {
        mExited = exited;
    }

    /**
     * Listens for the application exit broadcast; each registration is undone by
     * unregisterReceiver.
     */
    protected void registerReceiver() {
        // The null check means repeated calls register one receiver only. unregisterReceiver
        // clears the field, so a later call can register again.
        if (mExitEventReceiver == null) {
            mExitEventReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    mLog.debug(TAG, "exit broadcast received by %s", RootActivity.this.getClass().getName());
                    // Locks on the class rather than the instance, so exit handling of all screens
                    // runs one at a time.
                    synchronized (RootActivity.class) {
                        onApplicationExitBroadcastReceived();
                    }
                }
            };
            SyncDrive.registerAppReceiver(this, mExitEventReceiver, new IntentFilter(SyncDrive.ACTION_APPLICATION_EXIT));
        }
    }

    protected void unregisterReceiver() {
        if (mExitEventReceiver != null) {
            unregisterReceiver(mExitEventReceiver);
            mExitEventReceiver = null;
        }
    }

    protected void onApplicationExitBroadcastReceived() {
        setExited(true);
        mApiConfigManager.setAppStateIfNotCrashed(ApplicationState.EXITING);
        // isFinishing keeps a screen that is already closing from being finished twice.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes registerReceiver so the receiver does not outlive the screen. It does nothing if
        // none was registered.
        unregisterReceiver();
        super.onDestroy();
    }

    protected boolean hasActionBar() {
        return getSupportActionBar() != null;
    }

    public Bundle getExtras() {
        // Null when there is no intent, or when the intent has no extras.
        return getIntent() != null ? getIntent().getExtras() : null;
    }

    /**
     * Whether the sliding menu of this screen shows badges with the count of new items; screens
     * that show them return true.
     */
    public boolean isNewItemsCountBadgesVisibleOnSlidingMenu() {
        return false;
    }

    public void refreshSlidingMenu() {
        if (mSlidingMenuFragment != null) {
            mSlidingMenuFragment.refreshListAdapter();
        }
    }

    /**
     * Shows a warning screen with the given title and text.
     */
    public void showWarningActivity(String title, String text) {
        Intent intent = new Intent(this, WarningActivity.class);
        intent.putExtra("TITLE_FULL", title);
        intent.putExtra("BODY_FULL", text);
        startActivity(intent);
    }

    /**
     * Starts the app again from its launcher screen, with the given action when there is one.
     */
    public void relaunchAppWithAction(String action) {
        // Falls back to SplashLogoActivity when the package manager finds no launcher intent for
        // this package.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) {
            intent = new Intent(this, SplashLogoActivity.class);
        }
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // CLEAR_TOP closes the screens above an existing launcher screen in the task, so the app
        // starts from that screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With null, the launcher intent keeps its own action.
        if (action != null) {
            intent.setAction(action);
        }
        startActivity(intent);
    }
}
