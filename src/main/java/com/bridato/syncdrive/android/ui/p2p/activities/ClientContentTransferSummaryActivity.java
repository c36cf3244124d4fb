/*
 * Reads the categories held in the injected RestoreDetails and lists them through a
 * ProgressAdapter. The adapter's callback supplies the two icons and each category's resource and
 * label from the base class. The header and the in-layout title both depend only on whether the
 * status extra is present. Done hands over to ClientExitActivity and closes this screen.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.RestoreDetails;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.p2p.adapters.ProgressAdapter;

import javax.inject.Inject;

/**
 * The new phone's summary once the transfer ended: each category with the items transferred of
 * its total. With the extra "Transfer_Status_Extra" (an error text) the transfer counts as
 * stopped. Done leads to ClientExitActivity.
 */
public class ClientContentTransferSummaryActivity extends MctBaseActivity
{
    @Inject
    RestoreDetails mRestoreDetails;

    @Override
    protected final Object getLogTag()
    {
        return "MCT_SummaryTarget";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getExited())
        {
            return;
        }
        setContentView(R.layout.mct_client_summary);
        String transferStatus = getIntent().getStringExtra("Transfer_Status_Extra");
        // Any non-null extra, even an empty text, marks the transfer as failed. The text itself is
        // only written to the log.
        boolean failed = transferStatus != null;
        mLog.debug(getLogTag().toString(), "transfer status: %s", failed ? transferStatus : "complete");
        setHeaderText(failed ? R.string.mct_summary_title_failed : R.string.transfer_title_complete);
        ((TextView) findViewById(R.id.mct_summary_title)).setText(
            failed ? R.string.mct_summary_title_failed : R.string.transfer_title_complete);

        // The adapter shows whatever categories RestoreDetails holds at creation.
        ProgressAdapter adapter = new ProgressAdapter(mRestoreDetails.getCategories(), this,
            new ProgressAdapter.Callback()
            {
                @Override
                public int getIconResource()
                {
                    // transfer_alert is handed over as the general icon and checkmark_green as the
                    // done icon; which rows get which is decided inside ProgressAdapter.
                    return R.drawable.transfer_alert;
                }

                @Override
                public int getDoneIconResource()
                {
                    return R.drawable.checkmark_green;
                }

                @Override
                public int getItemColor(String category)
                {
                    // getItemColor is answered with the category's sync icon resource from the
                    // base class, not with a colour built here.
                    return getSyncIconResource(category);
                }

                @Override
                public String getItemLabel(String category)
                {
                    return getSyncLabel(category, false);
                }
            });
        ((ListView) findViewById(R.id.mct_summary_list)).setAdapter(adapter);

        findViewById(R.id.mct_summary_done).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Finishing keeps the summary out of the back stack behind the exit screen.
                launchActivity(ClientExitActivity.class);
                finish();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mClientAnalytics.trackState("TargetTransferSummaryView");
    }
}
