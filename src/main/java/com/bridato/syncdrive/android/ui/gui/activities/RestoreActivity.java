/*
 * Checks the caller's signature bytes, then builds a screen of two fragments: the action fragment
 * starts hidden in the content frame while the scanner runs in the fragment container. When the
 * scanner reports through the static onScanFinished, the instance method passes the scan state and
 * message counts to the action fragment and makes its view visible. The action fragment reports
 * back through RestoreActionListener. A start from the notification loosens the application-state
 * check and marks the app as running on resume.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MediaRestoreScanState;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.RestoreActionFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.RestoreScannerFragment;

import javax.inject.Inject;

/**
 * Restores the user's content from the cloud: first the scanner counts what can be restored
 * (media, messages, call logs); when it is done the user picks the categories to restore. Opened
 * from the tools or from the restore notification, with the app's own signature in "cert_bytes".
 */
public class RestoreActivity extends BaseActivity implements RestoreActionFragment.RestoreActionListener {

    private static final String TAG = "gui.activities.RestoreActivity";

    /**
     * Used in onCreate right after super.onCreate, so it must be set by the time super.onCreate
     * returns.
     */
    @Inject
    PackageSignatureHelper mPackageSignatureHelper;

    /**
     * Either the fragment the FragmentManager restored into content_frame after a re-creation, or
     * a new one. It stays null only when onCreate left early (exit or signature mismatch), which
     * is why onScanFinished checks it.
     */
    private RestoreActionFragment actionFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }
        // A missing extra arrives here as null and matchesSignature decides on it. A mismatch
        // closes the screen before any layout is set.
        if (!mPackageSignatureHelper.matchesSignature(getIntent().getByteArrayExtra("cert_bytes"))) {
            mLog.debug(TAG, "not valid signature, finishing");
            finish();
            return;
        }
        setContentView(R.layout.restore_activity);

        // After a configuration change the FragmentManager has already restored both fragments, so
        // the action fragment is reused and no second pair is added.
        Fragment action = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (action instanceof RestoreActionFragment) {
            actionFragment = (RestoreActionFragment) action;
        } else {
            actionFragment = new RestoreActionFragment();
            Bundle actionArgs = new Bundle();
            // Hidden under the scanner until the scan is done.
            actionArgs.putInt("fragment_visibility", View.GONE);
            actionFragment.setArguments(actionArgs);
            RestoreScannerFragment scanner = new RestoreScannerFragment();
            Bundle scannerArgs = new Bundle();
            scannerArgs.putInt("fragment_visibility", View.VISIBLE);
            scanner.setArguments(scannerArgs);
            // Both replaces go in one transaction, so the hidden action fragment and the scanner
            // appear together.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, actionFragment)
                    .replace(R.id.fragment_container, scanner).commit();
        }
    }

    /**
     * The scanner is done: the categories it found show for the user to pick.
     */
    public final void onScanFinished(final MediaRestoreScanState scanState, final MessagesCounts messagesCounts) {
        mLog.debug(TAG, "onScanFinished");
        if (actionFragment != null) {
            actionFragment.setScanData(scanState, messagesCounts);
            actionFragment.showNoItemsView(0);
            // The support library wraps the fragment's own view, which was inflated hidden, in a frame.
            View view = actionFragment.getView();
            // A null view (fragment view not created yet) or one without children fails the check,
            // and then nothing is shown.
            if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
                ((ViewGroup) view).getChildAt(0).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hands the scan results of the scanner on to the restore screen it runs in.
     */
    public static void onScanFinished(Activity activity, MediaRestoreScanState scanState,
            MessagesCounts messagesCounts) {
        // An activity of any other type ignores the result, so the scanner needs no cast of its
        // own.
        if (activity instanceof RestoreActivity) {
            ((RestoreActivity) activity).onScanFinished(scanState, messagesCounts);
        }
    }

    @Override
    public void onRestoreStarted() {
        mLog.debug(TAG, "onRestoreStarted");
    }

    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState state) {
        // The restore notification may open it while the app is not running.
        if (getIntent().getBooleanExtra("called_from_notification", false)) {
            // Asks for the app state to be set to RUNNING when this screen resumes. Every state
            // but CRASHED is then accepted, including one where the process was killed.
            mResetAppStateToRunning = true;
            return state != ApplicationState.CRASHED;
        }
        // Any other start keeps the parent's rule.
        return super.isApplicationStateValidForActivity(state);
    }
}
