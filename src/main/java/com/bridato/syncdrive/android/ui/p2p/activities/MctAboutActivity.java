/*
 * Shows the app's installed version name, and opens the terms of service or the privacy screen
 * from two links.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;

/**
 * About content transfer: the app's version, and the way to the transfer's terms of service and
 * privacy policy.
 */
public class MctAboutActivity extends MctBaseActivity
{
    @Override
    protected final Object getLogTag()
    {
        return "MCT_About";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When the base class has already exited, no layout is set and no links are wired.
        if (getExited())
        {
            return;
        }
        setContentView(R.layout.mct_about);
        setHeaderText(R.string.mct_about_title);
        TextView version = (TextView) findViewById(R.id.mct_about_version);
        try
        {
            // Looks up this app's own package. If the lookup fails, the version line is hidden
            // instead of being shown empty.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version.setText(getString(R.string.mct_about_version, packageInfo.versionName));
        }
        catch (PackageManager.NameNotFoundException nameNotFoundEx)
        {
            mLog.errorWithThrowable(TAG, "Cannot retrieve version", nameNotFoundEx);
            version.setVisibility(View.GONE);
        }
        findViewById(R.id.mct_about_terms).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each link opens its screen through the base class's launchActivity.
                launchActivity(MctTermsOfService.class);
            }
        });
        findViewById(R.id.mct_about_privacy).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                launchActivity(MctPrivacy.class);
            }
        });
    }
}
