/*
 * Shows the completion title and description and switches mobile data back on as soon as the
 * screen is created. On done it forgets the whitelisted networks held in RoutersList, then
 * SyncDrive.clearTask closes the task.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.p2p.utils.AutoConnectHandler;
import com.bridato.syncdrive.android.ui.p2p.utils.RoutersList;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

/**
 * The new phone's last screen, the counterpart of ContentTransferServerEnd: mobile data comes back
 * if the transfer switched it off, and done forgets the transfer's routers and closes the app's
 * screens.
 */
public class ClientExitActivity extends MctBaseActivity
{
    @Inject
    AutoConnectHandler mAutoConnectHandler;

    @Inject
    RoutersList mRoutersList;

    @Override
    protected final Object getLogTag()
    {
        return "MCT_ExitTarget";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // An exited flow skips the layout and the mobile data call.
        if (getExited())
        {
            return;
        }
        setContentView(R.layout.mct_transfer_done);
        setHeaderText(R.string.transfer_title_complete);
        ((TextView) findViewById(R.id.done_title)).setText(R.string.transfer_title_complete);
        ((TextView) findViewById(R.id.done_desc)).setText(R.string.mct_client_exit_description);
        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Networks are forgotten first, while this activity is still alive, and only then
                // is the task cleared.
                forgetWhitelistedNetworks(mRoutersList);
                SyncDrive.clearTask(ClientExitActivity.this);
            }
        });
        // Mobile data comes back at creation rather than on done, so it is restored even if the
        // user never presses done. This is the same call MCTNetworkService makes.
        mAutoConnectHandler.toggleMobileData(true, false);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mClientAnalytics.trackState("TargetTransferCompleteView");
    }
}
