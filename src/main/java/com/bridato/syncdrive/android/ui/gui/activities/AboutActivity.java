/*
 * Hosts the about screens in the content area: a list fragment first, then a web page for each
 * chosen entry, each page pushed onto the back stack.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.bridato.syncdrive.android.ui.gui.fragments.AboutFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentsReplaceableInterface;
import com.bridato.syncdrive.android.ui.gui.fragments.WebViewFragment;

/**
 * The about screen: the list of the about pages (about us, news, help) shown by AboutFragment; a
 * chosen page opens in its place, back returns to the list.
 */
public class AboutActivity extends BaseActivity implements FragmentsReplaceableInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen the base class has already exited sets nothing up.
        if (getExited()) {
            return;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // After a restore the fragment manager has already put the list back, so the list is added
        // only on a first start, which avoids a second copy.
        if (fragment == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new AboutFragment())
                    .commit();
        }
    }

    /**
     * Opens the page of the arguments: its address, or the help page when only a name is given.
     */
    @Override
    public final void replaceFragment(Bundle arguments) {
        if (arguments.getString(WebViewFragment.PARAMETER_URL) == null) {
            // The caller's bundle is changed in place so that it carries the help page's address.
            arguments.putString(WebViewFragment.PARAMETER_URL, mApiConfigManager.getHelpUrl());
        }
        setActionBarTitle(arguments.getString(WebViewFragment.PARAMETER_TITLE));
        WebViewFragment page = new WebViewFragment();
        page.setArguments(arguments);
        // Adding the page to the back stack lets back pop it and show the list again.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, page).addToBackStack(null)
                .commit();
    }
}
