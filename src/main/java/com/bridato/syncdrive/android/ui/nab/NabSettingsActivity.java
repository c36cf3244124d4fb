/*
 * Settings screen that hosts a SettingsFragment. It uses a dual-pane layout or the plain content
 * view, depending on the dual_pane_settings_screen resource. While the base activity waits for
 * authentication, onCreate shows a progress dialog and setUpViews() adds the fragment later;
 * otherwise the fragment is added at once. It also keeps the google_accounts map returned by a
 * started activity for getResult().
 */
package com.bridato.syncdrive.android.ui.nab;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Window;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractLauncherActivity;
import com.bridato.syncdrive.android.ui.nab.fragments.SettingsFragment;
import com.vcast.mediamanager.R;

import java.util.HashMap;

public class NabSettingsActivity extends AbstractLauncherActivity implements Constants {

    HashMap<String, Boolean> mGoogleAccountList;
    private Bundle mSavedInstanceState;
    private final String TAG = "NabSettingsActivity";
    private SettingsFragment mSettingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes first; the
        // indeterminate spinner is then hidden at start.
        getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setProgressBarIndeterminateVisibility(false);
        mSavedInstanceState = savedInstanceState;
        // Only the two-pane mode needs its own layout; the single-pane mode places the fragment in
        // android.R.id.content.
        if (isTwoPane()) {
            setContentView(R.layout.nab_settings_activity);
        }
        enableSlidingMenu(R.string.settings);
        setActionBarTitle(R.string.settings_title);
        if (mWaitForAuth) {
            displayProgressDialog();
        } else {
            displaySettingsFragment();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mClientAnalytics.trackState("Settings");
    }

    /**
     * Sets mUIInitialised first so that setUpViews() does not add the fragment again. On a fresh
     * start it adds the fragment only if the container is empty. After a restore the fragment
     * manager has already re-added the fragment, so it is only looked up and kept if it is a
     * SettingsFragment.
     */
    private void displaySettingsFragment() {
        mUIInitialised = true;
        FragmentManager fm = getSupportFragmentManager();
        int containerID;
        if (isTwoPane()) {
            containerID = R.id.settings_paneFragment;
        } else {
            containerID = android.R.id.content;
        }
        if (mSavedInstanceState == null) {
            if (fm.findFragmentById(containerID) == null) {
                mSettingsFragment = new SettingsFragment();
                fm.beginTransaction()
                        .replace(containerID, mSettingsFragment)
                        .commit();
            }
        } else {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(containerID);
            if (currentFragment instanceof SettingsFragment){
                mSettingsFragment = (SettingsFragment) currentFragment;
            }
        }

    }

    public SettingsFragment getSettingsFragment() {
        return mSettingsFragment;
    }

    public boolean isTwoPane() {
        return getResources().getBoolean(R.bool.dual_pane_settings_screen);
    }

    @Override
    protected void setUpViews(AuthResponseStage responseStage, boolean offlineMode) {
        // Does nothing once the UI is built and authentication has fully passed. Otherwise it
        // builds a UI that is not yet there, and when the UI is up in offline mode it sets the
        // offline refresh flag once.
        if (!mUIInitialised || responseStage != AuthResponseStage.ALL_PASS) {
            if (mUIInitialised && offlineMode && !mOfflineModeRefreshed) {
                mOfflineModeRefreshed = true;
            }
            if (!mUIInitialised) {
                displaySettingsFragment();
            }
        }
    }

    @Override
    public String getActionTag() {
        return mIntentActivityManager.getSettingsAction();
    }

    @Override
    protected void refreshViews() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The extra is cast unchecked. A result without the extra sets the map to null, while a
        // result with no data keeps the previous map.
        if (data != null) {
            mGoogleAccountList = (HashMap) data.getSerializableExtra("google_accounts");
        }

    }

    public HashMap getResult() {
        return mGoogleAccountList;

    }
}
