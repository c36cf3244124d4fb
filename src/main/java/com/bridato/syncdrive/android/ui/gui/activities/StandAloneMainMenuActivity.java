/*
 * Stand-alone variant of the main menu. It flags its intent before the base class sets up and puts
 * the slides home fragment in place. Loading the home becomes a refresh of that fragment's
 * snapshots and adapters. Count badges on the sliding menu and share-info updates are both turned
 * off.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.bridato.syncdrive.android.ui.gui.fragments.StandAloneSlidesHomeScreenFragment;

/**
 * The home screen of the stand-alone contacts app: the contacts backup status with the sliding
 * menu of the stand-alone version.
 */
public class StandAloneMainMenuActivity extends MainMenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read by the base class when it builds the sliding menu.
        getIntent().putExtra("is_stand_alone_version", true);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Fragment createHomeFragment() {
        return new StandAloneSlidesHomeScreenFragment();
    }

    @Override
    protected void loadHome() {
        refreshHome(true);
    }

    @Override
    protected void refreshHome(boolean allowSync) {
        // Refreshes only when the home is this fragment type and is attached to the activity;
        // otherwise nothing happens, and allowSync is never used.
        if (mHomeFragment instanceof StandAloneSlidesHomeScreenFragment && mHomeFragment.isAdded()) {
            StandAloneSlidesHomeScreenFragment home = (StandAloneSlidesHomeScreenFragment) mHomeFragment;
            home.refreshSnapshots();
            home.refreshAdapters();
        }
    }

    @Override
    public boolean isNewItemsCountBadgesVisibleOnSlidingMenu() {
        return false;
    }

    @Override
    protected boolean isInterestedInShareInfoUpdates() {
        return false;
    }
}
