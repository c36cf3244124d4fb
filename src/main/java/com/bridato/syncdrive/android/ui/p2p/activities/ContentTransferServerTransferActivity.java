/*
 * Follows the server's progress while the other phone copies the content, and leaves for the end
 * screen when the transfer closes. onCreate builds the category list and registers serverObserver
 * with the injected service wrapper, and onDestroy removes it. Each callback moves its work onto
 * the UI thread with runOnUiThread before it touches views. The four closing callbacks all go
 * through end, whose ended flag lets only the first of them open ContentTransferServerEnd.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.ServerProgressObserver;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.MobileContentTransferServiceWrapper;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.p2p.adapters.ProgressAdapter;
import com.bridato.syncdrive.android.ui.p2p.controls.AnimatedView;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.Status;

import javax.inject.Inject;

/**
 * The old phone while the new phone takes its content: opened by the transfer engine with the
 * action com.minonia.p2p.ServerTransferInProgress at the first content request. It follows the
 * statuses the new phone posts and moves on to ContentTransferServerEnd when the transfer ends,
 * marked cancelled when the new phone cancelled or went silent.
 */
public class ContentTransferServerTransferActivity extends MctBaseActivity
{
    @Inject
    MobileContentTransferServiceWrapper mobileContentTransferServiceWrapper;

    private TextView statusText;
    private ProgressBar progressBar;
    private ProgressAdapter progressAdapter;
    /**
     * Read and set only on the UI thread inside end, so the first closing callback wins and later
     * ones do nothing.
     */
    private boolean ended = false;

    /**
     * Complete and user-finished end the transfer as not cancelled. Cancelled and connection-lost
     * end it as cancelled.
     */
    private final ServerProgressObserver serverObserver = new ServerProgressObserver()
    {
        @Override
        public void onServerStarted()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    statusText.setText(R.string.mct_server_transfer_title);
                }
            });
        }

        @Override
        public void onServerProgress(final Status status)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showProgress(status);
                }
            });
        }

        @Override
        public void onServerComplete()
        {
            end(false);
        }

        @Override
        public void onServerCancelled()
        {
            end(true);
        }

        @Override
        public void onServerUserFinished()
        {
            end(false);
        }

        @Override
        public void onServerConnectionLost()
        {
            end(true);
        }
    };

    @Override
    protected final Object getLogTag()
    {
        return "MCT_TransferProgressSource";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When the base class has already exited, no views are built and no observer is
        // registered.
        if (getExited())
        {
            return;
        }
        setContentView(R.layout.mct_server_transfer);
        setHeaderText(R.string.mct_server_transfer_title);
        statusText = (TextView) findViewById(R.id.mct_transfer_status);
        statusText.setText(R.string.mct_server_transfer_waiting);
        progressBar = (ProgressBar) findViewById(R.id.mct_transfer_progress_bar);
        // The list starts with no categories, because the adapter turns null into an empty array
        // until the first status arrives.
        progressAdapter = new ProgressAdapter(null, this, new ProgressAdapter.Callback()
        {
            @Override
            public int getIconResource()
            {
                return R.drawable.ic_settings_mgc_list__mgc_icon__blue;
            }

            @Override
            public int getDoneIconResource()
            {
                return R.drawable.checkmark_green;
            }

            @Override
            public int getItemColor(String category)
            {
                // The category icon comes from the base class's sync icon lookup, keyed by the
                // category name.
                return getSyncIconResource(category);
            }

            @Override
            public String getItemLabel(String category)
            {
                return getSyncLabel(category, false);
            }
        });
        ((ListView) findViewById(R.id.mct_transfer_list)).setAdapter(progressAdapter);
        ((AnimatedView) findViewById(R.id.mct_transfer_animation)).startAnimation(0);
        // Registered last, after every view the callbacks touch exists.
        mobileContentTransferServiceWrapper.addServerObserver(serverObserver);
    }

    /**
     * The categories the new phone reported, with the bytes done of all of them on the bar and
     * the time it expects to need.
     */
    private void showProgress(Status status)
    {
        // A status without categories leaves the list, the bar and the text as they were.
        ItemCategory[] categories = status.getCategories();
        if (categories == null)
        {
            return;
        }
        // Null entries stay in the list, where the adapter blanks their rows, but are skipped in
        // the totals.
        progressAdapter.setItems(categories);
        long totalBytes = 0;
        long completedBytes = 0;
        for (ItemCategory category : categories)
        {
            if (category != null)
            {
                totalBytes += category.getTotalBytes();
                completedBytes += category.getCompletedBytes();
            }
        }
        // With a total of zero, the bar keeps its previous values.
        if (totalBytes > 0)
        {
            // the bar takes ints, so large totals count in KB
            int divisor = totalBytes > Integer.MAX_VALUE ? 1024 : 1;
            // Example: 3,000,000,000 total bytes is above Integer.MAX_VALUE, so the max becomes
            // 2,929,687. The completed bytes are divided the same way, which keeps the ratio.
            progressBar.setMax((int) (totalBytes / divisor));
            progressBar.setProgress((int) (completedBytes / divisor));
        }
        // A zero or negative ETA leaves the previous status text in place.
        if (status.getEta() > 0)
        {
            statusText.setText(getString(R.string.mct_server_transfer_status,
                MobileContentTransferUtils.formatDuration(status.getEta())));
        }
    }

    /**
     * Opens the end screen once, whichever of the closing statuses comes first.
     */
    private void end(final boolean cancelled)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // isFinishing also stops a closing callback from opening a second end screen once
                // this one is already closing.
                if (ended || isFinishing())
                {
                    return;
                }
                ended = true;
                mLog.debug(getLogTag().toString(), "transfer ended, cancelled: %b", cancelled);
                Intent intent = createIntent(ContentTransferServerEnd.class);
                // Tells the end screen whether the transfer closed by cancelling or by a lost
                // connection, rather than finishing.
                intent.putExtra("transfer_cancelled", cancelled);
                startActivity(intent);
                // Finishing removes this screen, so the end screen replaces it instead of stacking
                // on top of it.
                finish();
            }
        });
    }

    /**
     * Back is ignored while the new phone takes the content.
     */
    @Override
    public void onBackPressed()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mClientAnalytics.trackState("SourceTransferProgressView");
    }

    @Override
    protected void onDestroy()
    {
        // Removed before teardown, so the wrapper no longer calls into a destroyed screen.
        mobileContentTransferServiceWrapper.removeServerObserver(serverObserver);
        super.onDestroy();
    }
}
