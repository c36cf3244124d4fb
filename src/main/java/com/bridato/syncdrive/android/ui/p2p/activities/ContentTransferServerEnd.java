/*
 * Shows the sending side's final screen after a transfer. The layout's default text is switched to
 * the remote-cancelled title, summary and alert icon when the "transfer_cancelled" extra is true.
 * Creating the screen also calls toggleMobileData(true, false) on the auto-connect handler, and
 * tapping Done forgets the whitelisted networks and then clears the task.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.p2p.utils.AutoConnectHandler;
import com.bridato.syncdrive.android.ui.p2p.utils.RoutersList;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

public class ContentTransferServerEnd extends MctBaseActivity implements Constants {

    @Inject
    AutoConnectHandler mAutoConnectHandler;

    @Inject
    RoutersList mRoutersList;

    private boolean transferCancelled = false;

    @Override
    protected final Object getLogTag() {
        return "MCT_ExitSource";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mct_transfer_done);
        // Defaults to false, so without the extra the screen keeps the layout's own title, summary
        // and icon.
        transferCancelled = getIntent().getBooleanExtra("transfer_cancelled", false);
        TextView title = (TextView) findViewById(R.id.done_title);
        TextView summary = (TextView) findViewById(R.id.done_desc);
        ImageView icon = (ImageView) findViewById(R.id.done_icon);
        Button done = (Button) findViewById(R.id.btn_done);

        if(transferCancelled) {
            title.setText(R.string.transfer_server_title_remote_cancelled);
            summary.setText(R.string.transfer_server_summary_remote_cancelled);
            icon.setImageResource(R.drawable.transfer_alert);
        }
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The networks are forgotten before the task is cleared.
                forgetWhitelistedNetworks(mRoutersList);
                SyncDrive.clearTask(ContentTransferServerEnd.this);

            }
        });
        // Runs on every creation, whether the transfer completed or was cancelled.
        mAutoConnectHandler.toggleMobileData(true, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records the "TransferCompleteView" state each time the screen resumes, not only the
        // first time.
        mClientAnalytics.trackState("TransferCompleteView");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
