/*
 * Hosts the merge-accounts detail screen as a single fragment in the content frame, and sends the
 * back key, the Up button and the save menu item to it. onCreate installs the first fragment from
 * the launching intent's extras, or recovers the one the fragment manager restored.
 * replaceFragment swaps in a new fragment with a slide animation and a back-stack entry.
 * currentFragment is the shared state: each handler checks whether it is a
 * MergeAccountsDetailFragment and delegates to it if so; otherwise it puts one back through
 * showDetailFragment and then leaves through finishToSettings.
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
import com.bridato.syncdrive.android.ui.gui.fragments.MergeAccountsDetailFragment;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;

public class MergeAccountsDetailActivity extends BaseActivity
        implements Constants, FragmentsReplaceableInterface {

    /**
     * The fragment shown in R.id.content_frame. createFragment writes it as a side effect, so it
     * already holds the new fragment before replaceFragment commits it.
     */
    protected Fragment currentFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base activity reports it has exited, no layout, action bar or fragment is set
        // up, and currentFragment stays null.
        if (!getExited()) {
            setContentView(R.layout.fragment_activity);
            // A missing or empty title extra falls back to the remove-existing-account string.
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
                // Only a fresh start adds a fragment. After recreation the fragment manager
                // restores it, and adding another would put a second one in the frame.
                if (savedInstanceState == null) {
                    currentFragment = createFragment(getIntent().getExtras());
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, currentFragment).commit();
                } else {
                    // Looked up by its container, which matches both the untagged first fragment
                    // and fragments added through replaceFragment.
                    currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                }
            }

        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean processed = false;
            // Back on the detail fragment is consumed and handed to it. Otherwise the detail
            // fragment is put back and the activity finishes. If neither applies, the key goes to
            // the base class.
            if (this.currentFragment instanceof MergeAccountsDetailFragment) {
                ((MergeAccountsDetailFragment)this.currentFragment).openToolsActivity();
                processed = true;
            } else {
                if (showDetailFragment()) {
                    finishToSettings();
                    processed = true;
                }
            }
            if (processed) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.mergeaccountsloginactivity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        // Up mirrors the back-key handling, but the item is reported handled in every branch
        // because of the assignment after the if/else.
        if (item.getItemId() == android.R.id.home) {
            if (this.currentFragment instanceof MergeAccountsDetailFragment) {
                ((MergeAccountsDetailFragment)this.currentFragment).openToolsActivity();
                handled = true;
            } else {
                if (showDetailFragment()){
                    finishToSettings();
                    handled = true;
                }
            }
            handled = true;
        }
        // Confirm merge
        else if (item.getItemId() == R.id.menu_save) {
            // Save is consumed even when no detail fragment is shown, so nothing else sees it.
            if (this.currentFragment instanceof MergeAccountsDetailFragment) {
                ((MergeAccountsDetailFragment)this.currentFragment).confirmMerge();
            }
            handled = true;
        }
        return handled;
    }

    private void finishToSettings() {
        // When this activity is the root of its task, open the settings screen before finishing
        if (isTaskRoot()) {
           startActivity(new Intent(this, NabSettingsActivity.class));
        }
        finish();
    }

    /**
     * Returns true only when it had to replace the fragment. A detail fragment that is already
     * shown is left alone, and false is returned.
     */
    private boolean showDetailFragment() {
        boolean fragmentChanged = false;

        if (this.currentFragment instanceof MergeAccountsDetailFragment) {
            // Do nothing
        } else {
            replaceFragment(null);
            fragmentChanged = true;
        }
        return fragmentChanged;
    }

    @Override
    public final void replaceFragment(final Bundle arguments) {
        // The new arguments become the intent's extras, and null clears them. The state saved at
        // the end of this method reads them from there.
        getIntent().replaceExtras(arguments);
        String actionTag = getString(R.string.nab_remove_existing_account);
        // If a bundle lacks the title key, the title and the tag become null rather than the
        // default string.
        if (arguments != null) {
            actionTag = arguments.getString("screen_title_extra");
        }

        this.setActionBarTitle(actionTag);

        // Captured before createFragment overwrites currentFragment, so the old fragment can still
        // be detached below.
        final Fragment previousFragment = this.currentFragment;
        final Fragment newFragment = this.createFragment(arguments);
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();

        fragmentTransaction.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left);

        // The title also serves as the fragment tag.
        fragmentTransaction.replace(R.id.content_frame, newFragment, actionTag);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        // The detach runs as its own transaction after the replace. On a call made while
        // currentFragment is null there is nothing to detach.
        if (previousFragment != null) {
            final FragmentTransaction detachTransaction = getSupportFragmentManager()
                    .beginTransaction();
            detachTransaction.detach(previousFragment);
            detachTransaction.commit();
        }
        this.currentFragment = newFragment;
        // State is saved under the action tag only when a handler exists and the tag is non-empty,
        // and it uses the extras just replaced.
        if ((mActivityStateHandler != null) && !"".equals(getActionTag())) {
            mActivityStateHandler.saveState(getActionTag(),
                    getIntent().getExtras());
        }
    }

    /**
     * Builds a fresh MergeAccountsDetailFragment whatever the earlier value was, stores it in
     * currentFragment and attaches the bundle when one is given. A null bundle leaves the fragment
     * without arguments.
     */
    private Fragment createFragment(final Bundle arguments) {
        this.currentFragment = null;
        if (this.currentFragment == null) {
            this.currentFragment = new MergeAccountsDetailFragment();
        }
        if (arguments != null) {
            this.currentFragment.setArguments(arguments);
        }

        return this.currentFragment;
    }
}
