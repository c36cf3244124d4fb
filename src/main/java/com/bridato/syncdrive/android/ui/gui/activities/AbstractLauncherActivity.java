/*
 * Base of the content screens, tying them to the sign-in run. onCreate reads whether the screen
 * must wait for the run and whether it is its task's root. Each onResume registers the screen as
 * the run's listener in doAuthOnResume and, if the subclass opts in, listens for share info
 * broadcasts until onPause. The run's outcome callbacks switch to the UI thread, dismiss the
 * waiting dialog and call setUpViews with the stage and offline flag, while closeApp broadcasts an
 * exit to every screen. Subclasses supply setUpViews and refreshViews and may override the share
 * info hooks.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.Constants.AuthResponseStage;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTaskFactory;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityAuthListener;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.share.ShareStateManager;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import javax.inject.Inject;

/**
 * Base of the screens that show cloud content. Each one listens to the sign-in run of the
 * intent activity manager: it sets its views up once the run passes, or in offline mode when
 * only cached content can be shown. A screen started while the run is still going gets
 * "waiting_for_auth" in its intent and waits for the result before loading.
 */
public abstract class AbstractLauncherActivity extends BaseActivity implements IntentActivityAuthListener {

    private static final String TAG = "gui.activities.AbstractLauncherActivity";

    @Inject
    protected IntentActivityManager mIntentActivityManager;
    @Inject
    protected ShareStateManager mShareStateManager;
    @Inject
    protected PackageNameHelper mPackageNameHelper;
    /** The dialogs of the screens (progress, errors, questions). */
    @Inject
    public DialogFactory mDialogFactory;
    /**
     * Used here only to refresh the storage meter when a run that a screen waited for had already
     * passed.
     */
    @Inject
    StorageMeterTaskFactory mStorageMeterTaskFactory;

    // True until the sign-in run reports back, when the screen was started while it was going.
    protected boolean mWaitForAuth = false;
    // Set once the screen has put its content views in place.
    protected boolean mUIInitialised = false;
    // An offline screen reloads its content once; this records that it has.
    protected boolean mOfflineModeRefreshed = false;
    // True for a screen with nothing to go back to (the root of its task): leaving it leaves the
    // app.
    protected boolean mHideBackOption = false;

    /**
     * Created on the first registration in a resume and dropped on pause, so at most one receiver
     * is registered at a time.
     */
    private BroadcastReceiver mShareInfoReceiver;
    // Shown while the screen waits for the sign-in run (see displayProgressDialog).
    private Dialog mAuthProgressDialog;

    /**
     * Sets the views up for the outcome of the sign-in run.
     *
     * @param stage what the run allows
     * @param isOffline true when only cached content can be shown
     */
    protected abstract void setUpViews(AuthResponseStage stage, boolean isOffline);

    /**
     * Reloads the views after the screen comes back.
     */
    protected abstract void refreshViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            // A missing extra means the screen does not wait.
            mWaitForAuth = getIntent().getBooleanExtra("waiting_for_auth", false);
        }
        // Read once at creation and not updated later.
        mHideBackOption = isTaskRoot();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Screens that have already exited or are finishing neither join the run nor listen for
        // share info.
        if (getExited() || isFinishing()) {
            return;
        }
        doAuthOnResume();
        if (isInterestedInShareInfoUpdates()) {
            // Registered on every resume and unregistered on every pause, so broadcasts arrive
            // only while the screen is in front.
            registerShareInfoReceiver();
            if (isStartingShareInfoUpdatesOnResume()) {
                mShareStateManager.startUpdateService();
            }
        }
    }

    @Override
    protected void onPause() {
        // Done before the base pause; it does nothing when nothing was registered, for example
        // after an early return in onResume.
        unregisterShareInfoReceiver();
        super.onPause();
    }

    /**
     * Listens to the sign-in run, catches up with one that ended while the screen was away, and
     * starts one when the app has none going and has not passed yet. Screens that take no part in
     * the run (the start and sign-in screens) override it with nothing.
     */
    protected void doAuthOnResume() {
        // Registered first, even while a run is going, so that the run reports to this screen when
        // it ends.
        mIntentActivityManager.setAuthListener(this);
        if (mIntentActivityManager.isAuthInProgress()) {
            // A run in progress will call back, so nothing more is started here.
            return;
        }
        AuthResponseStage stage = mIntentActivityManager.getAuthResponseStage();
        if (stage == AuthResponseStage.ALL_PASS) {
            // A screen that was not started waiting does nothing here once the run has passed;
            // only a waiting screen loads now.
            if (mWaitForAuth) {
                // The run passed before this screen listened: the storage meter refresh it starts
                // for its listener starts here.
                mStorageMeterTaskFactory.createStorageMeterTask(null).execute();
                setUpViews(stage, false);
            }
        } else if (stage == AuthResponseStage.OFFLINE_MODE_ONLY) {
            // Offline-only: cached content is shown first, then the manager is asked to run
            // sign-in again if it sees the need.
            setUpViews(stage, true);
            mIntentActivityManager.doAuthIfNeeded();
        } else {
            // Any other stage leaves the views alone and asks the manager for a run, whose outcome
            // arrives through the callbacks below.
            mIntentActivityManager.doAuthIfNeeded();
        }
    }

    @Override
    public void onAuthSucceed() {
        mLog.debug(TAG, "onAuthSucceed: %s", getClass().getName());
        // The run may report from another thread, so the views are changed on the UI thread, and a
        // screen that is finishing by then is left alone.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    dismissProgressDialog();
                    setUpViews(AuthResponseStage.ALL_PASS, false);
                }
            }
        });
    }

    @Override
    public void onAuthFailed(final AuthResponseStage stage, boolean clientConfigChanged) {
        mLog.debug(TAG, "onAuthFailed: %s, stage: %s, config changed: %b", getClass().getName(), stage,
                clientConfigChanged);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    dismissProgressDialog();
                    // Only the offline-only stage sets up in offline mode; other failed stages
                    // reach setUpViews with the offline flag false.
                    setUpViews(stage, stage == AuthResponseStage.OFFLINE_MODE_ONLY);
                }
            }
        });
    }

    @Override
    public void onAuthReadOnly(boolean clientConfigChanged) {
        mLog.debug(TAG, "onAuthReadOnly: %s, config changed: %b", getClass().getName(), clientConfigChanged);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    dismissProgressDialog();
                    // Read-only access is handled like offline-only, with cached content.
                    setUpViews(AuthResponseStage.OFFLINE_MODE_ONLY, true);
                }
            }
        });
    }

    /**
     * The sign-in run gave up for good: every screen of the app closes.
     */
    @Override
    public void closeApp() {
        mLog.debug(TAG, "closeApp: %s", getClass().getName());
        // The broadcast reaches the other screens, while this screen finishes itself directly.
        SyncDrive.sendExitBroadcast(getApplicationContext());
        finish();
    }

    /**
     * Shows the progress dialog of a screen that waits for the sign-in run (mWaitForAuth); the
     * run's outcome dismisses it. Backing out of it leaves the screen.
     */
    public void displayProgressDialog() {
        // Returns early when the screen is finishing or the dialog is already up, so repeated
        // calls never stack dialogs.
        if (isFinishing() || (mAuthProgressDialog != null && mAuthProgressDialog.isShowing())) {
            return;
        }
        mAuthProgressDialog = mDialogFactory.createProgressDialog(this, true, null,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The reference is dropped before finishing, so dismissProgressDialog does
                        // not dismiss a dialog that was already cancelled.
                        mAuthProgressDialog = null;
                        finish();
                    }
                });
        mDialogFactory.showProgressDialog(this, mAuthProgressDialog);
    }

    /**
     * Dismisses the dialog of displayProgressDialog, if shown.
     */
    public void dismissProgressDialog() {
        // Does nothing when no dialog is held; clearing the reference makes a later display build
        // a new dialog.
        if (mAuthProgressDialog != null) {
            mDialogFactory.dismissDialog(this, mAuthProgressDialog);
            mAuthProgressDialog = null;
        }
    }

    /**
     * Shows a folder's content (the bundle as the description visitors build it: "adapter_type",
     * "name", "MODE", ...). Here it opens in a new list screen, a grid on large screens; the list
     * screens override this to swap their fragment in place.
     */
    public void replaceFragment(Bundle bundle) {
        // Large screens get the grid screen, and the whole bundle is copied into the intent's
        // extras.
        Intent intent = new Intent(this, mBaseActivityUtils.isLargeScreen() ? GridActivity.class : ListActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Whether this screen shows the share counters sent by the share state service.
     */
    protected boolean isInterestedInShareInfoUpdates() {
        return false;
    }

    /**
     * Whether coming back to this screen asks the share state service for fresh counters.
     */
    protected boolean isStartingShareInfoUpdatesOnResume() {
        return false;
    }

    /**
     * Receives the counters of the share state service; true when the screen used them, which
     * ends the broadcast there.
     */
    protected boolean onShareInfoUpdated(Bundle result) {
        return false;
    }

    private void registerShareInfoReceiver() {
        if (mShareInfoReceiver == null) {
            mShareInfoReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only an ordered broadcast can be aborted, so a plain broadcast goes on even
                    // when the screen used the data.
                    if (onShareInfoUpdated(intent.getExtras()) && isOrderedBroadcast()) {
                        abortBroadcast();
                    }
                }
            };
            // The action is the app's package name followed by ".SHARE_INFO_UPDATED", so only that
            // exact action matches.
            SyncDrive.registerAppReceiver(this, mShareInfoReceiver, new IntentFilter(String.format("%s.%s",
                    mPackageNameHelper.getPackageName(), "SHARE_INFO_UPDATED")));
        }
    }

    private void unregisterShareInfoReceiver() {
        if (mShareInfoReceiver != null) {
            unregisterReceiver(mShareInfoReceiver);
            mShareInfoReceiver = null;
        }
    }
}
