package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.bridato.syncdrive.android.ui.gui.fragments.AboutFragment;

/**
 * The about screen: the list of the about pages (about us, news, help) shown by AboutFragment.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (!(fragment instanceof AboutFragment)) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new AboutFragment())
                    .commit();
        }
    }
}
