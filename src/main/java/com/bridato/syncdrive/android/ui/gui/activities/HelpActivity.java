package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.WebViewFragment;

/**
 * Shows the help page in a web view fragment, as a dialog-styled screen on tablets and with the
 * sliding menu otherwise.
 */
public class HelpActivity extends BaseActivity {
    private WebViewFragment webViewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }
        setContentView(R.layout.grid_activity_0021);

        final boolean showTabletUI = showTabletUI();
        if (showTabletUI) {
            if (hasActionBar()) {
                getSupportActionBar().setIcon(R.drawable.ic_0161);
            }
        } else {
            enableSlidingMenu(-1);
        }

        setActionBarTitle(R.string.title_help);
        // Adds the fragment only on a fresh start; after recreation the fragment manager restores
        // it, and this field is then taken from the fragment manager.
        if (findViewById(R.id.id_007d) != null && savedInstanceState == null) {
            final Bundle args = new Bundle();
            args.putBoolean("use_dialog_theme", showTabletUI);
            args.putString(WebViewFragment.PARAMETER_TITLE, getString(R.string.title_help));
            args.putString(WebViewFragment.PARAMETER_URL, mApiConfigManager.getHelpUrl());
            webViewFragment = new WebViewFragment();
            webViewFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.id_007d, webViewFragment).commit();
        }
        if (webViewFragment == null) {
            webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.id_007d);
        }
    }

    @Override
    protected void addStorageMeterBar() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Keys go to the web view first, for example for back navigation in page history;
        // an unhandled back key closes the screen on tablets.
        if (webViewFragment == null || !webViewFragment.handleKeyDown(keyCode)) {
            if (showTabletUI() && keyCode == KeyEvent.KEYCODE_BACK) {
                finish();
            } else {
                handled = super.onKeyDown(keyCode, event);
            }

        }
        return handled;
    }
}
