/*
 * Storage-management screen. It sets up the action bar with up navigation, logo and title, records
 * the ManageStorageView analytics state, and places a QuotaManagementFragment in the content view.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.nab.fragments.QuotaManagementFragment;
import com.vcast.mediamanager.R;

public class QuotaManagement extends BaseActivity implements Constants {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setLogo(R.drawable.cloud_ic_title);
            supportActionBar.setTitle(R.string.manage_storages);
        }
        mClientAnalytics.trackState("ManageStorageView");
        FragmentManager fm = getSupportFragmentManager();
        // The fragment is added only when the container is empty, so after a recreate the restored
        // fragment is reused and no second copy is stacked on top.
        if (fm.findFragmentById(android.R.id.content) == null) {
            QuotaManagementFragment quotaManagementFragment = new QuotaManagementFragment();
            fm.beginTransaction().replace(android.R.id.content, quotaManagementFragment)
                    .commit();
        }
    }

    /**
     * The screen is allowed in every application state except CRASHED.
     */
    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState applicationState) {
        return applicationState != ApplicationState.CRASHED;
    }

}
