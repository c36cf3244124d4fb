/*
 * Shows a page about TV viewing in a web view fragment that fills the activity's content. The page
 * takes the activity title and loads from the URL the API config gives. Key presses go to the
 * fragment first.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import com.bridato.syncdrive.android.ui.gui.fragments.WebViewFragment;

/**
 * Opened from the TV sign-in screen: the page that tells about watching the cloud content on a
 * TV, in a web view.
 */
public class TvAboutActivity extends BaseActivity {

    private WebViewFragment webViewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }
        // Runs only on a fresh start: after recreation the fragment manager restores the fragment,
        // so webViewFragment stays null and keys go straight to the base class.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putBoolean("use_dialog_theme", showTabletUI());
            args.putString(WebViewFragment.PARAMETER_TITLE, String.valueOf(getTitle()));
            args.putString(WebViewFragment.PARAMETER_URL, mApiConfigManager.getAboutExtraUrl());
            webViewFragment = new WebViewFragment();
            webViewFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, webViewFragment).commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The web view goes back in its history first.
        if (webViewFragment != null && webViewFragment.handleKeyDown(keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
