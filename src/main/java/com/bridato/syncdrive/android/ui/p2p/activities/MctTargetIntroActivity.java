/*
 * Intro screen for the receiving side, built like the sending intro. It uses a separate layout
 * when launched from a notification, starts the Wi-Fi transfer with client.screen, and neither
 * clears the PIN nor loads content. Mobile data is switched off on creation, and each resume stops
 * the server and pairing and refreshes state.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.Bundle;
import android.view.View;

import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.R;

import javax.inject.Inject;

public class MctTargetIntroActivity extends MctAbstractStartupActivity
{
    @Inject
    SpanTokensHelper mSpanTokensHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A missing extra counts as false and gives the normal layout; both layouts must contain
        // the link view looked up below.
        if (getIntent().getBooleanExtra("called_from_notification", false))
        {
            setContentView(R.layout.tabbed_activity_welcome_target_trigger);
        }
        else
        {
            setContentView(R.layout.tabbed_activity_welcome_target);
        }
        findViewById(R.id.mct_welcome_target_url_link).setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startWifiTransfer("client.screen");
                }
            });
        // Uses the same arguments as the sending intro, so mobile data is switched off here too.
        autoConnectHandler.toggleMobileData(false , true);
        setHeaderText(R.string.action_bar_device_sync_title);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mClientAnalytics.trackState("TargetTransferToDeviceView");
        mobileContentTransfer.stopServer();
        mobileContentTransfer.stopPairing();
        refreshState();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected final Object getLogTag()
    {
        return "MCT_WelcomeSource";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Back re-enables mobile data only when the auto-connect preference is set, then refreshes
        // state.
        if (mPreferenceManager.isAutoConnectEnabled())
        {
            autoConnectHandler.toggleMobileData(true ,false);
        }
        refreshState();
    }

}
