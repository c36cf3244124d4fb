/*
 * Hosts the WiFi options screen, swapping a network-list fragment and a network-setup fragment in
 * one container. onCreate copies three navigation flags from the launching intent into fields,
 * then either shows the list or, after recreation, finds the current fragment by the tag saved in
 * the intent. showFragment picks the fragment from the extras it gets, saves its tag in the intent
 * as FRAGMENT_ID, replaces the container content on the back stack and detaches the previous
 * fragment. The back key returns from setup to the list and closes the screen from the list.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.bridato.syncdrive.android.ui.p2p.fragments.SelectWiFiNetworkFragment;
import com.bridato.syncdrive.android.ui.p2p.fragments.SetupWiFiNetworkFragment;
import com.bridato.syncdrive.android.ui.R;

public class MctWiFiOptionsActivity extends MctBaseActivity {

    /**
     * The fragment last shown by showFragment, or the one found by tag after recreation; the back
     * key decides by its type.
     */
    protected Fragment fragment;

    /**
     * These flags are read once in onCreate and copied into the list fragment's arguments each
     * time it is shown, because replaceExtras in showFragment drops them from the intent.
     */
    private boolean nextAsClose = true;
    private Intent nextIntent = null;
    private boolean nextScanButtonEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and fragment setup are skipped when the base class reports that the activity has
        // already exited.
        if (getExited()) {
            return;
        }
        setContentView(R.layout.mct_wifi);
        setHeaderText(R.string.mct_connect_wifi_title);
        nextAsClose = getIntent().getBooleanExtra(
                "next_as_close", nextAsClose
        );
        nextIntent = getIntent().getParcelableExtra(
                "next_as_intent"
        );
        nextScanButtonEnabled = getIntent().getBooleanExtra(
                "next_scan_button_enable", false
        );
        if (findViewById(R.id.mct_fragment_container) != null) {
            // On a fresh start the list is shown; on recreation the fragment manager restores the
            // fragment itself, so only the reference is recovered through the tag saved in the
            // intent.
            if (savedInstanceState == null) {
                showFragment(null);
            } else {
                String tag = getIntent().getStringExtra("FRAGMENT_ID");
                fragment = getSupportFragmentManager().findFragmentByTag(tag);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retVal = true;
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handled = false;
            // A null fragment also fails this check, so back then shows the list instead of
            // finishing.
            if (!(fragment instanceof SelectWiFiNetworkFragment)) {
                handled = true;
                showFragment(null);
            }
            if (handled) {
                return retVal;
            }
            // From the list, the screen finishes and the key is still passed to super.
            finish();
        }
        retVal = super.onKeyDown(keyCode, event);

        return retVal;

    }

    @Override
    protected final Object getLogTag() {
        return "MCT_Wifi_Options";
    }

    public final void showFragment(final Bundle extras) {
        // All intent extras are replaced by the given bundle; FRAGMENT_ID is written after this
        // call so it survives, and onCreate needs it after recreation.
        getIntent().replaceExtras(extras);

        Bundle intentExtras = extras;
        Fragment newFragment = null;
        // Example: null, or a bundle holding AP_WIFI_CONFIGURATION, gives the list; a bundle
        // without that key gives the setup fragment with that bundle as its arguments.
        if (extras == null || (
                extras.containsKey("AP_WIFI_CONFIGURATION"))) {
            // Without a WiFi configuration to set up, show the list of networks
            newFragment = new SelectWiFiNetworkFragment();

            if (intentExtras == null) {
                intentExtras = new Bundle();
            }
            // When extras were passed in, these puts change the caller's bundle, which is also the
            // new fragment's arguments.
            intentExtras.putBoolean("next_as_close", nextAsClose);
            intentExtras.putParcelable(
                    "next_as_intent", nextIntent
            );
            intentExtras.putBoolean(
                    "next_scan_button_enable",
                    nextScanButtonEnabled
            );
            getIntent().putExtra("FRAGMENT_ID", "select");

        } else {
            newFragment = new SetupWiFiNetworkFragment();
            getIntent().putExtra("FRAGMENT_ID", "setup");
        }

        // Add the fragment to the layout info and replace any fragment in the
        // container
        newFragment.setArguments(intentExtras);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setCustomAnimations(R.anim.mct_activity_slide_right_open_enter,
                R.anim.mct_activity_slide_left_open_exit
        );
        transaction
                .replace(R.id.mct_fragment_container, newFragment, getIntent().getStringExtra(
                        "FRAGMENT_ID"
                ));
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        // Add the transction to the backstack so the user can navigate back
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commit();
        // The old fragment is detached in its own transaction, committed after the replace.
        if (fragment != null) {
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction detach_transaction = fragmentManager.beginTransaction();
            // Detach old fragment
            detach_transaction.detach(fragment);
            detach_transaction.commit();
        }
        fragment = newFragment;
    }
}
