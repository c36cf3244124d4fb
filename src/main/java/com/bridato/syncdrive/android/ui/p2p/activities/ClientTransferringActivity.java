/*
 * Shows the receiving side's restore progress and reacts to the transfer service's callbacks.
 * onCreate builds the category list and widgets, shows the free space left after the restore,
 * starts the restore from the downloads folder, and registers MyProgressObserver with the service
 * wrapper. The observer refreshes the list on each callback and feeds completed items to
 * updateProgress, which sums bytes across categories for the bar and status text. A
 * "transfer.complete" item switches to the finished state and opens the summary screen, adding an
 * error extra if a cancel was seen. On error, if this app holds the default SMS role, it asks to
 * hand the role back and disables its SMS components in onActivityResult once the change has
 * happened.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.ClientProgressObserver;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.MobileContentTransferServiceWrapper;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.RestoreDetails;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.model.sms.SmsApplication;
import com.bridato.syncdrive.android.model.sms.SmsApplication$SmsApplicationData;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.sync.DefaultSmsAppUtils;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.ComposeSmsActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.messaging.NoConfirmationSendService;
import com.bridato.syncdrive.android.ui.messaging.PushReceiver;
import com.bridato.syncdrive.android.ui.messaging.SmsReceiver;
import com.bridato.syncdrive.android.ui.nab.util.NabCustomAlertDialogBuilder;
import com.bridato.syncdrive.android.ui.p2p.adapters.ProgressAdapter;
import com.bridato.syncdrive.android.ui.p2p.utils.RoutersList;
import com.minonia.p2p.containers.ItemCategory;

import java.io.File;
import java.util.Iterator;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

/**
 * Fields without an access modifier are read and written directly by the static MyProgressObserver
 * through its activity reference.
 */
public class ClientTransferringActivity extends MctBaseActivity {

    @Inject
    RestoreDetails mRestoreDetails;

    ProgressBar progressBar;

    Button cancelButton;

    ProgressAdapter progressAdapter;

    private ImageView actionImage;

    TextView statusText, titleText;

    private TextView sizeText;

    NabCustomAlertDialogBuilder alertBuilder;

    /**
     * Loaded once in onCreate and appended after the remaining-time text whenever updateProgress
     * writes the status line.
     */
    String summaryText;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it in
     * onItemStart run on that thread after the current runnable returns.
     */
    Handler handler = new Handler();

    /**
     * Set by updateProgress and read later inside its UI runnable, so the runnable uses whatever
     * category was set most recently when it actually runs.
     */
    String currentCategory;

    @Inject
    PackageManager mPackageManager;

    @Inject
    DialogFactory mDialogFactory;

    @Inject
    DefaultSmsAppUtils mDefaultSmsAppUtils;

    @Inject
    PreferenceManager mPreferenceManager;

    @Inject
    RoutersList mRoutersList;

    @Inject
    MobileContentTransferServiceWrapper mobileContentTransferServiceWrapper;

    private View waitingView, progressView;

    /**
     * Registered at the end of onCreate and removed in onDestroy, so it only gets callbacks while
     * the activity exists.
     */
    private ClientProgressObserver progressObserver = new MyProgressObserver(this);

    /**
     * Becomes true through onCancel or the user's stop action; the "transfer.complete" handling
     * reads it to choose which summary Intent to start.
     */
    boolean transferError = false;

    /**
     * Request code for the change-default-SMS request started in onError; onActivityResult acts
     * only on results carrying it.
     */
    private static final int REQUEST_CHANGE_DEFAULT_SMS = 0x5D5;

    @Override
    protected final Object getLogTag() {
        return "MCT_TransferProgressTarget";
    }

    /**
     * Every widget update from these callbacks is wrapped in runOnUiThread, either here or inside
     * updateProgress, because the callbacks are not assumed to arrive on the main thread.
     */
    static class MyProgressObserver implements ClientProgressObserver {

        final ClientTransferringActivity activity;

        private MyProgressObserver(ClientTransferringActivity clientTransferringActivity) {
            activity = clientTransferringActivity;
        }

        @Override
        public void onStart() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hands the adapter the current category array from mRestoreDetails so the
                    // list redraws with the latest per-category state.
                    activity.progressAdapter.setItems(activity.mRestoreDetails.getCategories());
                }
            });
        }

        @Override
        public void onComplete() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.progressAdapter.setItems(activity.mRestoreDetails.getCategories());
                }
            });
        }

        @Override
        public void onItemStart(String item) {

            // Only two item names are handled here: "transfer.complete" ends the session,
            // "restore.cancelled" only forgets the whitelisted networks, and any other item is
            // ignored.
            if ("transfer.complete".equals(item)) {
                // postGlobalStatus runs on its own thread so the callback thread is never blocked by it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        activity.mLog.d(MctBaseActivity.TAG, "Executing postUserFinished..");
                        // Reports the "userFinished" status with a value of 0 to the service.
                        activity.mobileContentTransferServiceWrapper.postGlobalStatus("userFinished", 0);
                    }
                }).start();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the waiting view, hides the progress view, disables cancel and
                        // sets the paused header; the title text is then set to the complete
                        // string by the posted runnable.
                        activity.setTransferring(false);
                        // Posting defers these widget changes until this runnable returns, so the
                        // summary screen below is started before the bar is filled and the title
                        // changes.
                        activity.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The builder is hidden once and then cleared, so a repeated
                                // completion finds null and skips it.
                                if (activity.alertBuilder != null) {
                                    activity.alertBuilder.hide();
                                    activity.alertBuilder = null;
                                }
                                // A max of 1 with progress set to the max fills the bar
                                // completely, whatever byte scale updateProgress used before.
                                activity.progressBar.setMax(1);
                                activity.progressBar.setProgress(activity.progressBar.getMax());
                                activity.titleText.setText(activity.getString(R.string.transfer_title_complete));
                            }
                        });

                        // After a cancel, the summary screen gets the "Transfer_Status_Extra"
                        // error string; otherwise it is opened through launchActivity with no
                        // extra.
                        if (activity.transferError) {
                            final Intent intent = new Intent(activity,
                                    ClientContentTransferSummaryActivity.class);
                            intent.putExtra("Transfer_Status_Extra", "Generic data Transfer Error");
                            activity.startActivity(intent);
                        } else {
                            activity.launchActivity(ClientContentTransferSummaryActivity.class);
                        }
                    }
                });
            } else if ("restore.cancelled".equals(item)) {
                activity.forgetWhitelistedNetworks(activity.mRoutersList);
            }
        }

        @Override
        public void onItemComplete(final String item) {
            // "messages.sync" completions still refresh the list but skip updateProgress, so the
            // title, bar and status text keep their previous values for that category.
            if (!item.equals("messages.sync")) {
                activity.updateProgress(item);
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.progressAdapter.setItems(activity.mRestoreDetails.getCategories());
                }
            });
        }

        @Override
        public void onCancel() {
            // The flag only ever moves from false to true; nothing in this activity resets it.
            if (activity.transferError == false) {
                activity.transferError = true;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.progressAdapter.setItems((activity.mRestoreDetails.getCategories()));
                }
            });
        }

        @Override
        public void onError() {
            // Acts only when the default SMS role is required and this package currently holds it;
            // otherwise onError does nothing.
            if (activity.mDefaultSmsAppUtils.isDefaultSmsAppRequired()) {
                activity.mLog.e(activity.getLogTag().toString(), "> checkNotDefaultSmsApp");
                if (Telephony.Sms.getDefaultSmsPackage(activity).equals(activity.getPackageName())) {
                    // The previous default stored under "previousDefaultSmsApp" is used when it is
                    // set and still installed; otherwise the loop below picks a replacement.
                    String previousDefaultSmsApp = activity.mPreferencesEndPoint
                            .getString("previousDefaultSmsApp");
                    String packageName = previousDefaultSmsApp;
                    if (TextUtils.isEmpty(previousDefaultSmsApp)
                            || !activity.isPackageInstalled(previousDefaultSmsApp)) {
                        // fall back to the first SMS app that is not this one
                        Iterator iterator = SmsApplication.getSmsApplications(activity).iterator();
                        // Takes the first listed SMS app whose package differs from this one; for
                        // example, with [this app, other app] it skips the first and picks the
                        // second, and an empty list or a list holding only this app leaves
                        // packageName null.
                        do {
                            if (!iterator.hasNext()) {
                                packageName = null;
                                break;
                            }
                            SmsApplication$SmsApplicationData smsApplicationData = (SmsApplication$SmsApplicationData) iterator
                                    .next();
                            activity.mLog.d(activity.getLogTag().toString(), "smsApplicationData = %s",
                                    smsApplicationData);
                            if (!activity.getPackageName().equals(smsApplicationData.packageName)) {
                                packageName = smsApplicationData.packageName;
                                break;
                            }
                        } while (true);

                    }
                    // A null package means no candidate was found, so no request is made and this
                    // app keeps the role.
                    if (packageName != null) {
                        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // The components are disabled in onActivityResult, only once the default
                        // has actually changed.
                        activity.startActivityForResult(intent, REQUEST_CHANGE_DEFAULT_SMS);
                    }
                }
                activity.mLog.e(activity.getLogTag().toString(), "< checkNotDefaultSmsApp");
            }
        }

    }

    @Override
    public void onBackPressed() {
        // back presses are ignored on this screen
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mct_transfer_progress);

        setHeaderText(R.string.transfer_title_transferring);

        summaryText = getString(R.string.client_transferring_summary);

        // The adapter starts with the categories known at creation; the callback supplies the
        // icon, the done icon, the colour resource and the label for each category.
        progressAdapter = new ProgressAdapter(mRestoreDetails.getCategories(), this,
                new ProgressAdapter.Callback() {
                    @Override
                    public int getIconResource() {
                        return R.drawable.ic_settings_mgc_list__mgc_icon__blue;
                    }

                    @Override
                    public int getDoneIconResource() {
                        return R.drawable.checkmark_green;
                    }

                    @Override
                    public int getItemColor(String category) {
                        return getSyncIconResource(category);
                    }

                    @Override
                    public String getItemLabel(String category) {
                        String sync = getSyncLabel(category, false);
                        // Only the contacts category gets the extra text appended after a space.
                        if ("contacts.sync".equals(category)) {
                            sync += " " + getString(R.string.client_restore_contacts_extra);
                        }
                        return sync;
                    }
                }
        );

        titleText = (TextView) findViewById(R.id.progress_title);
        statusText = (TextView) findViewById(R.id.tv_status);

        waitingView = findViewById(R.id.waiting);
        // Hidden from the start; setTransferring(true) later in onCreate keeps it hidden and shows
        // the progress view.
        waitingView.setVisibility(View.INVISIBLE);

        progressView = findViewById(R.id.progress_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        sizeText = (TextView) findViewById(R.id.progress_size);
        ListView list = (ListView) findViewById(R.id.lst_progress_details);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "stop" button runs the cancel sequence below; the "no" button has a null
                // listener, so it only closes the dialog.
                DialogDetails details = new DialogDetails(ClientTransferringActivity.this,
                        MessageType.WARNING, getString(R.string.warning_restore_title),
                        getString(R.string.cancel_text), getString(R.string.stop),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(ClientTransferringActivity.this,
                                        getString(R.string.toaster_stopping_restore),
                                        Toast.LENGTH_SHORT).show();
                                // Disabled at once so further taps cannot start another cancel
                                // thread while cancelRestore is still running.
                                cancelButton.setEnabled(false);
                                // The login state is only logged; it does not change which branch
                                // runs.
                                boolean isLoggedIn = mPreferenceManager.isUserLoggedIn();
                                mLog.d(getLogTag().toString(), "isLoggedInToCloud: %b", isLoggedIn);
                                Thread cancel = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // cancelRestore() runs on a worker thread, and the UI follow-up
                                        // is posted once it returns.
                                        mobileContentTransfer.cancelRestore();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A resource flag chooses the outcome: true clears
                                                // the task, false marks the transfer as failed and
                                                // opens the summary screen.
                                                if (getResources().getBoolean(
                                                        R.bool.clear_task_after_non_cloud_transfers)) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            SyncDrive.clearTask(getApplicationContext());
                                                        }
                                                    });
                                                } else {
                                                    // Since the flag is set just before the check, this
                                                    // path always starts the summary Intent with the
                                                    // error extra.
                                                    transferError = true;
                                                    if (transferError) {
                                                        final Intent intent = new Intent(
                                                                ClientTransferringActivity.this,
                                                                ClientContentTransferSummaryActivity.class);
                                                        intent.putExtra("Transfer_Status_Extra",
                                                                "Generic data Transfer Error");
                                                        startActivity(intent);
                                                    } else {
                                                        launchActivity(
                                                                ClientContentTransferSummaryActivity.class);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });
                                cancel.start();
                            }
                        }, getString(R.string.no), null);
                AlertDialog alertDialog = mDialogFactory.createDialog(details);
                alertDialog.setOwnerActivity(ClientTransferringActivity.this);
                alertDialog.show();
            }
        });
        actionImage = (ImageView) findViewById(R.id.iv_action);
        actionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog has only an OK button with no listener, so tapping it just dismisses
                // the dialog.
                DialogDetails details = new DialogDetails(ClientTransferringActivity.this,
                        MessageType.WARNING, getString(R.string.do_not_delete_title),
                        getString(R.string.do_not_delete_summary),
                        getString(R.string.ok_upper_case), null);
                // Declared final so the timeout runnable and the dismiss listener below can both
                // refer to it.
                final AlertDialog alertDialog = mDialogFactory.createDialog(details);
                alertDialog.setOwnerActivity(ClientTransferringActivity.this);
                alertDialog.show();

                // dismiss the dialog automatically after ten seconds
                final Handler handler = new Handler();
                final Runnable r = new Runnable() {
                    public void run() {
                        if (alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                    }
                };
                // Any dismissal, by the user or by the timer, removes the pending runnable so it
                // does not fire later for a closed dialog.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        handler.removeCallbacks(r);
                    }
                });
                handler.postDelayed(r, 10000);
            }
        });

        list.setAdapter(progressAdapter);

        // The downloads folder path is used both for the free-space figure and as the argument to
        // beginRestore.
        String sessionId = mobileContentTransfer.getDownloadsFolder();
        if (!TextUtils.isEmpty(sessionId)) {
            long bytesSpace = MobileContentTransferUtils.getAvailableBytes(new File(sessionId));
            // Shows the space left after the restore, floored at zero: with 5,000,000 bytes
            // available and 6,000,000 to restore, the difference is -1,000,000, so 0 is formatted.
            bytesSpace = bytesSpace - mRestoreDetails.getTotalBytes();
            if (bytesSpace <= 0) {
                bytesSpace = 0;
            }
            String availableSpace = MobileContentTransferUtils.formatSize(bytesSpace);
            sizeText.setText(availableSpace);
        }

        // The progress view is shown and cancel enabled before the restore is started.
        setTransferring(true);

        sessionId = mobileContentTransfer.getDownloadsFolder();
        if (!TextUtils.isEmpty(sessionId)) {
            // beginRestore is called only when a downloads folder is set, as with the free-space display
            // above.
            mobileContentTransfer.beginRestore(sessionId, 1000);
        }

        // Pairs with removeClientObserver in onDestroy; this observer is only added once the
        // restore has been requested.
        mobileContentTransferServiceWrapper.addClientObserver(progressObserver);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the service from calling back into an activity that has been
        // destroyed.
        mobileContentTransferServiceWrapper.removeClientObserver(progressObserver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Disables the components only if this package is no longer the default, which means the
        // user accepted the change; after a refusal they stay enabled.
        if (requestCode == REQUEST_CHANGE_DEFAULT_SMS
                && !getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {
            // Despite its name, setReceiverEnabled disables each component, so they
            // stop handling SMS once the default has changed.
            setReceiverEnabled(SmsReceiver.class);
            setReceiverEnabled(PushReceiver.class);
            setReceiverEnabled(ComposeSmsActivity.class);
            setReceiverEnabled(NoConfirmationSendService.class);
        }
    }

    /**
     * Switches between the progress view with cancel enabled and the waiting view with cancel
     * disabled; the header only changes when leaving the transferring state.
     */
    private void setTransferring(boolean isTransferring) {
        waitingView.setVisibility(isTransferring ? View.INVISIBLE : View.VISIBLE);
        progressView.setVisibility(isTransferring ? View.VISIBLE : View.INVISIBLE);
        cancelButton.setEnabled(isTransferring);

        if (!isTransferring) {
            setHeaderText(R.string.transfer_title_paused);
        }
    }

    /**
     * Synchronized on the activity, so concurrent callbacks compute their totals and set
     * currentCategory one at a time.
     */
    private synchronized void updateProgress(String category) {
        String title = getString(R.string.client_transferring_title,
                getSyncLabel(category, false));
        currentCategory = category;

        final long remainingTimeMillis = mRestoreDetails.getRemainingTimeMillis();
        ItemCategory[] categories = mRestoreDetails.getCategories();

        // Totals are summed over every category, so the bar shows overall progress rather than the
        // progress of the current category.
        long totalBytes = 0;
        long completedBytes = 0;
        for (ItemCategory recordsDetails : categories) {
            totalBytes += recordsDetails.getTotalBytes();
            completedBytes += recordsDetails.getCompletedBytes();
        }

        final String progressTitle = title;

        // Nothing is shown until at least one byte has completed and the total is nonzero, so the
        // widgets keep their previous values before then.
        if (completedBytes > 0 && totalBytes > 0) {

            final int totalProgressBytes;
            final int completedProgressBytes;
            // the progress bar takes ints, so totals beyond that range are shown in KB
            if (totalBytes > Integer.MAX_VALUE) {
                totalProgressBytes = (int) (totalBytes / 1024);
                completedProgressBytes = (int) (completedBytes / 1024);
            } else {
                totalProgressBytes = (int) totalBytes;
                completedProgressBytes = (int) completedBytes;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The status line is only rewritten while time remains; at zero or below, the
                    // last text stays.
                    if (remainingTimeMillis > 0) {

                        // With this resource flag set, the current category's file counts are
                        // appended, for example " 3/8" after the duration and the summary text.
                        if (getResources().getBoolean(R.bool.show_status_as_0_of_8_items)) {
                            String status = " " + mRestoreDetails.getCategory(currentCategory)
                                    .getCompletedFiles()
                                    + "/"
                                    + mRestoreDetails.getCategory(currentCategory).getTotalFiles();

                            statusText.setText(MobileContentTransferUtils.formatDuration(remainingTimeMillis) + " " + summaryText + status);
                        } else {
                            statusText.setText(MobileContentTransferUtils.formatDuration(remainingTimeMillis) + " " + summaryText);
                        }
                    }

                    titleText.setText(progressTitle);
                    // Zero values are skipped so the bar keeps its last max and progress.
                    if (totalProgressBytes > 0) {
                        progressBar.setMax(totalProgressBytes);
                    }
                    if (completedProgressBytes > 0) {
                        progressBar.setProgress(completedProgressBytes);
                    }
                }
            });
        }
    }

    /**
     * Whatever the name, this sets each given component to the disabled state; DONT_KILL_APP keeps
     * the app's process running while the setting changes.
     */
    private void setReceiverEnabled(Class cls) {
        ComponentName thisContextComponent = new ComponentName(this, cls);
        mPackageManager.setComponentEnabledSetting(thisContextComponent,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

    }

    /**
     * Returns true when getPackageInfo succeeds and false when it throws NameNotFoundException.
     */
    private boolean isPackageInstalled(String packagename) {
        try {
            mPackageManager.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
