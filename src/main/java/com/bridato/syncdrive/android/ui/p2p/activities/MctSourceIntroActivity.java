/*
 * Intro screen for the sending side of a device transfer. On creation it clears any stored PIN and
 * switches mobile data off through the auto-connect handler. Each resume tracks the view, stops
 * any running server and pairing, and refreshes state, so returning here resets the transfer. The
 * link starts the Wi-Fi transfer and then loads content.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.Bundle;
import android.view.View;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.MobileContentTransferServiceWrapper;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.R;

import javax.inject.Inject;

public class MctSourceIntroActivity extends MctAbstractStartupActivity
{
    @Inject
    SpanTokensHelper mSpanTokensHelper;

    @Inject
    MobileContentTransferServiceWrapper mobileContentTransferServiceWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabbed_activity_welcome_source);
        findViewById(R.id.mct_welcome_target_url_link).setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Passes server.screen, where the receiving intro passes client.screen, and
                    // then loads content.
                    startWifiTransfer("server.screen");
                    loadContent();
                }
            });
        mobileContentTransferServiceWrapper.clearPin();
        // Mobile data is switched off for the transfer (with a notice). onBackPressed switches it
        // back on only if the auto-connect preference is set.
        autoConnectHandler.toggleMobileData(false , true);
        setHeaderText(R.string.ui_action_bar_device_sync_title);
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
        mClientAnalytics.trackState("SourceTransferFromDeviceView");
        // Stopping on every resume means that coming back from a later step tears down a server or
        // pairing that is still running.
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
        // Back still leaves the screen, but mobile data comes back on only when the auto-connect
        // preference is set.
        if (mPreferenceManager.isAutoConnectEnabled())
        {
            autoConnectHandler.toggleMobileData(true ,false);
        }
        refreshState();
    }

}
