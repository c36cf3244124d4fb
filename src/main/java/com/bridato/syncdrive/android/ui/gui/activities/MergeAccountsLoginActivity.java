/*
 * Hosts the merge-accounts login step as a single fragment in the content frame, with the same
 * setup and replacement steps as the detail screen. onCreate installs a MergeAccountLoginFragment
 * built from the intent extras, or recovers the restored fragment. replaceFragment swaps in a
 * fresh one with a back-stack entry. The back key and Up share one path: if the login fragment is
 * already current the activity finishes; otherwise the login fragment is restored and the activity
 * stays. The save item asks the current login fragment to attempt a login.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentsReplaceableInterface;
import com.bridato.syncdrive.android.ui.gui.fragments.MergeAccountLoginFragment;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;

public class MergeAccountsLoginActivity extends BaseActivity
        implements Constants, FragmentsReplaceableInterface {

    /**
     * The fragment in R.id.content_frame. createFragment assigns it as a side effect.
     */
    protected Fragment currentFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skips all setup when the base activity has already exited, which leaves currentFragment
        // null.
        if (!getExited()) {
            setContentView(R.layout.fragment_activity);
            String actionTag = getIntent().getStringExtra("screen_title_extra");
            if (TextUtils.isEmpty(actionTag)) {
                actionTag = getString(R.string.nab_remove_existing_account);
            }
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setLogo(R.drawable.ic_drawer);
                actionBar.setTitle(actionTag);
            }
            if (findViewById(R.id.content_frame) != null) {
                // A fresh start adds the fragment. On recreation the fragment manager has already
                // restored it.
                if (savedInstanceState == null) {
                    this.currentFragment = this.createFragment(getIntent().getExtras());
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, this.currentFragment).commit();
                } else {
                    // Looks up whichever fragment was restored into the content frame, tagged or
                    // not.
                    this.currentFragment = getSupportFragmentManager()
                            .findFragmentById(R.id.content_frame);
                }
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.mergeaccountsloginactivity, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back is always consumed here. It either restores the login fragment or finishes the
        // activity, and never reaches the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!showLoginFragment()) {
                finishToSettings();
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Up follows the back-key path. Every menu item, including unknown ones, is reported
        // handled.
        if (item.getItemId() == android.R.id.home) {
            if (!showLoginFragment()) {
                finishToSettings();
            }
        } else if (item.getItemId() == R.id.menu_save) {
            // Save does nothing unless the login fragment is current.
            if (this.currentFragment instanceof MergeAccountLoginFragment) {
                ((MergeAccountLoginFragment) this.currentFragment).attemptLogin();
            }
        }
        return true;
    }

    private void finishToSettings() {
        // When this activity is the root of its task, open the settings screen before finishing
        if (isTaskRoot()) {
            startActivity(new Intent(this, NabSettingsActivity.class));
        }
        finish();
    }

    /**
     * True means the fragment was replaced with a new login fragment, which callers treat as
     * "stay". False means it was already showing, so callers finish.
     */
    private boolean showLoginFragment() {
        boolean fragmentChanged = false;
        if (this.currentFragment instanceof MergeAccountLoginFragment) {
            // Do nothing
        } else {
            replaceFragment(null);
            fragmentChanged = true;
        }
        return fragmentChanged;
    }

    @Override
    public final void replaceFragment(final Bundle arguments) {
        // The arguments replace the intent's extras so the saved state uses them. A null bundle,
        // as passed by showLoginFragment, clears them and keeps the default title.
        getIntent().replaceExtras(arguments);
        String actionTag = getString(R.string.nab_remove_existing_account);
        if (arguments != null) {
            actionTag = arguments.getString("screen_title_extra");
        }

        this.setActionBarTitle(actionTag);
        // Taken before createFragment overwrites currentFragment, so the previous fragment can
        // still be detached.
        final Fragment previousFragment = this.currentFragment;
        final Fragment newFragment = this.createFragment(arguments);
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();

        fragmentTransaction.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left);

        // The title doubles as the fragment tag.
        fragmentTransaction.replace(R.id.content_frame, newFragment, actionTag);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        // Detached in a second transaction after the replace is committed. There is nothing to
        // detach when no earlier fragment existed.
        if (previousFragment != null) {
            final FragmentTransaction detachTransaction = getSupportFragmentManager()
                    .beginTransaction();
            detachTransaction.detach(previousFragment);
            detachTransaction.commit();
        }
        this.currentFragment = newFragment;
        // Saves the new extras under the action tag only when a state handler exists and the tag
        // is non-empty.
        if ((mActivityStateHandler != null) && !"".equals(getActionTag())) {
            mActivityStateHandler.saveState(getActionTag(),
                    getIntent().getExtras());
        }
    }

    /**
     * Each call returns a new MergeAccountLoginFragment, stores it in currentFragment, and sets
     * the bundle as its arguments when the bundle is non-null.
     */
    private Fragment createFragment(final Bundle arguments) {
        this.currentFragment = null;
        if (this.currentFragment == null) {
            this.currentFragment = new MergeAccountLoginFragment();
        }
        if (arguments != null) {
            this.currentFragment.setArguments(arguments);
        }

        return this.currentFragment;
    }
}
