/*
 * Builds the home screen within MainActivity's lifecycle. onCreate adds the home fragment, records
 * in it whether sign-in is still awaited, and marks the UI ready. setUpViews then reacts to
 * sign-in stages: on ALL_PASS it starts or refreshes the tiles, and in offline mode it refreshes
 * once from what is cached. New intents and share-info updates go on to the fragment only when it
 * is an added SlidesHomeScreenFragment. New-share counts also refresh the sliding menu.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.bridato.syncdrive.android.model.Constants.AuthResponseStage;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.SlidesHomeScreenFragment;

/**
 * The home screen: the tiles of the user's content (photos, videos, music, documents, contacts,
 * messages) with the sliding menu. It loads once the sign-in run has passed, or shows what is
 * cached in offline mode. Back leaves the app.
 */
public class MainMenuActivity extends MainActivity {

    private static final String TAG = "gui.activities.MainMenuActivity";

    // True from the home screen's creation until a content list has loaded for it.
    public static boolean mainMenuFlag = false;

    /**
     * Either the restored fragment or the one built by createHomeFragment; later calls only act on
     * it when it is a SlidesHomeScreenFragment.
     */
    protected Fragment mHomeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }
        // Set on every onCreate that gets past the exit check; nothing here clears it.
        mainMenuFlag = true;
        setContentView(R.layout.main_menu);
        enableSlidingMenu(R.string.str_0053);

        mHomeFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (mHomeFragment == null) {
            mHomeFragment = createHomeFragment();
            Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            // mWaitForAuth is copied as it stands at creation; later changes reach the fragment
            // through loadHome instead.
            args.putBoolean("waiting_for_auth", mWaitForAuth);
            mHomeFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mHomeFragment).commit();
        }
        // Set last, so setUpViews calls that arrive before the fragment is in place are ignored.
        mUIInitialised = true;
    }

    /**
     * The fragment that shows the tiles.
     */
    protected Fragment createHomeFragment() {
        return new SlidesHomeScreenFragment();
    }

    @Override
    protected void setUpViews(AuthResponseStage stage, boolean isOffline) {
        mLog.debug(TAG, "setUpViews(%s, offline: %b)", stage, isOffline);
        // Stage reports that arrive before onCreate finishes are dropped.
        if (!mUIInitialised) {
            return;
        }
        // ALL_PASS clears the wait flag and loads or refreshes the tiles, and it takes priority
        // over the offline branch.
        if (stage == AuthResponseStage.ALL_PASS) {
            mWaitForAuth = false;
            loadHome();
        } else if (isOffline && !mOfflineModeRefreshed) {
            // Offline refresh happens only once: the flag keeps repeated offline reports from
            // refreshing again, and the refresh does not allow sync.
            mOfflineModeRefreshed = true;
            refreshHome(false);
        }
    }

    @Override
    protected void refreshViews() {
        refreshHome(false);
    }

    /**
     * The sign-in run has passed: the tiles ask the cloud for their content, or refresh it.
     */
    protected void loadHome() {
        if (mHomeFragment instanceof SlidesHomeScreenFragment) {
            SlidesHomeScreenFragment home = (SlidesHomeScreenFragment) mHomeFragment;
            // The first pass starts the fragment's server requests; later passes, for example
            // another ALL_PASS, refresh with sync allowed.
            if (!home.isInitFinished()) {
                home.initServerRequests();
            } else {
                home.refreshHomeSlides(true);
            }
        }
    }

    protected void refreshHome(boolean allowSync) {
        // Unlike loadHome, this also requires the fragment to be added, so a refresh before
        // attachment is skipped.
        if (mHomeFragment instanceof SlidesHomeScreenFragment && mHomeFragment.isAdded()) {
            ((SlidesHomeScreenFragment) mHomeFragment).refreshHomeSlides(allowSync);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent.
        setIntent(intent);
        if (mHomeFragment instanceof SlidesHomeScreenFragment && mHomeFragment.isAdded()) {
            ((SlidesHomeScreenFragment) mHomeFragment).handleNewSharesIntent(intent);
        }
    }

    @Override
    public boolean isNewItemsCountBadgesVisibleOnSlidingMenu() {
        return true;
    }

    @Override
    protected boolean isInterestedInShareInfoUpdates() {
        return true;
    }

    @Override
    protected boolean isStartingShareInfoUpdatesOnResume() {
        return true;
    }

    @Override
    protected boolean onShareInfoUpdated(Bundle result) {
        if (result != null && result.containsKey("new_shares_count")) {
            // getInt falls back to -1 only when the key holds something other than an int, since
            // containsKey was checked already.
            if (mHomeFragment instanceof SlidesHomeScreenFragment && mHomeFragment.isAdded()) {
                ((SlidesHomeScreenFragment) mHomeFragment).updateNewSharesCount(result.getInt("new_shares_count", -1));
            }
            refreshSlidingMenu();
            // Returning true reports the update as handled. Bundles without new_shares_count
            // return false and change nothing.
            return true;
        }
        return false;
    }

    @Override
    public String getActionTag() {
        // The tag is whatever the intent activity manager names as the main action.
        return mIntentActivityManager.getMainAction();
    }
}
