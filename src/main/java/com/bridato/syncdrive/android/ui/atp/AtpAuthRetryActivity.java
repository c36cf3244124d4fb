/*
 * Offers a retry of sign-in, or, for error codes 4546 and 4547, an account-not-active notice whose
 * OK button closes all activities. A click on a sign-in button shows a cancelable progress dialog
 * and runs doAuth on a worker thread held in authThread and guarded by authLock. Success resumes
 * the upload and download queues and finishes the activity, and a failure posts a warning to the
 * UI thread. Cancelling the progress dialog interrupts the worker and finishes all activities. A
 * receiver created in onCreate and removed in onDestroy finishes the activity when the
 * AUTH_DIALOG_RESUMED broadcast arrives.
 */
package com.bridato.syncdrive.android.ui.atp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants.AuthResponseStage;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.MainActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.application.SyncDrive;

public class AtpAuthRetryActivity extends MainActivity implements DialogInterface.OnCancelListener, View.OnClickListener {

    /**
     * Worker running doAuth, or null when there is none; startAuthThread sets it and AuthRunnable
     * clears it when the run ends, both under authLock.
     */
    Thread authThread = null;

    /**
     * Monitor shared by the UI thread and the worker for every read and write of authThread.
     */
    Object authLock = new Object();

    /**
     * The one progress dialog currently held; showProgressDialog dismisses it before making a new
     * one, and it stays null until the first sign-in click.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Set by registerReceiver and reset to null by unregisterReceiver, both under the activity's
     * own monitor.
     */
    private AuthDialogEventReceiver authDialogEventReceiver = null;

    @Inject
    AuthenticationManager mAuthenticationManager;

    @Inject
    UploadQueue mUploadQueue;

    @Inject
    DownloadQueue mDownloadQueue;

    @Inject
    AuthenticationStorage mAuthenticationStorage;

    /**
     * Worker body: runs doAuth with the chosen flag, then clears authThread under authLock so a
     * later stopAuthThread finds no thread.
     */
    public class AuthRunnable implements Runnable {
        private boolean clearRefreshToken = false;

        public AuthRunnable(boolean clearRefreshToken) {
            this.clearRefreshToken = clearRefreshToken;
        }

        @Override
        public void run() {
            doAuth(clearRefreshToken);
            synchronized (authLock) {
                authThread = null;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.bridato.syncdrive.android.ui.gui.activities.MainActivity#onConfigurationChanged(android.content.res.Configuration
     * )
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /*
     * (non-Javadoc)
     * @see com.bridato.syncdrive.android.ui.gui.activities.MainActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A true getExited() ends setup before any view or receiver exists; onDestroy checks the
        // same flag and then skips unregistering.
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }

        setContentView(R.layout.no_content_warning_activity_005c);

        final DialogTitle title = (DialogTitle) findViewById(R.id.dialog_title);
        final DialogButtons buttons = (DialogButtons) findViewById(R.id.dialog_buttons);
        // The second button, which also clears the stored context token, is only offered when the
        // nab_enabled resource is false.
        if (!getResources().getBoolean(R.bool.nab_enabled)) {
            buttons.showSecondButton(getString(R.string.sign_in_again_button), this);
        }
        TextView mainMessage = (TextView) findViewById(R.id.message);

        // getInt returns 0 for a missing errorCode extra, so an intent without that key falls
        // through to the retry layout.
        if (getIntent().getExtras() != null && 
            ((getIntent().getExtras().getInt("errorCode")
                == 4546) ||
            (getIntent().getExtras().getInt("errorCode")
                == 4547))) {
            title.setTitleResource(R.string.account_not_active_title);

            mainMessage.setText(getString(R.string.account_not_active_message));
            // In this branch the first button closes all activities instead of signing in; a
            // second button, if shown, still routes to onClick.
            buttons.showFirstButton(getString(R.string.button_ok), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finishAllActivities2();
                }

            });
        } else {
            title.setTitleResource(R.string.sign_in_retry_title);
            mainMessage.setText(R.string.sign_in_retry_message);
            buttons.showFirstButton(getString(R.string.sign_in_retry_button), this);
        }

        mainMessage.setVisibility(View.VISIBLE);
        registerReceiver();
    }

    protected final void showWarningDialog(String message) {
        final DialogDetails dialogDetails = new DialogDetails(this,
                MessageType.WARNING,
                getString(R.string.sign_in_title),
                message,
                getString(R.string.button_ok),
                null,
                null,
                null);
        final AlertDialog warningDialog = mDialogFactory.createDialog(dialogDetails);
        warningDialog.setOwnerActivity(this);
        mDialogFactory.showDialog(this, warningDialog);
    }

    /**
     * Dismisses the current dialog first, so false just hides it and true swaps in a fresh
     * indeterminate, cancelable one whose cancel lands in onCancel.
     */
    final void showProgressDialog(boolean on) {
        dismissProgressDialog();

        if (on) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(this.getText(R.string.progress_signing_in));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(this);
            progressDialog.setOwnerActivity(this);
            mDialogFactory.showDialog(this, progressDialog);
        }
    }

    /**
     * Neither hook is used by this screen, so both are left empty.
     */
    @Override
    protected void setUpViews(AuthResponseStage stage, boolean successfulAuth) {
    }

    @Override
    protected void refreshViews() {
    }

    @Override
    public void dismissProgressDialog() {
        mDialogFactory.dismissDialog(this, progressDialog);
    }

    /**
     * Called from onClick on the UI thread; the new worker is stored so stopAuthThread and
     * AuthRunnable can reach it.
     */
    private void startAuthThread(boolean clearRefreshToken) {
        synchronized (authLock) {
            authThread = new Thread(new AuthRunnable(clearRefreshToken));
            authThread.start();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.bridato.syncdrive.android.ui.gui.activities.MainActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getExited()) {
            return;
        }
        // Interrupting the worker lets doAuth's interrupt checks skip finishing or showing a
        // warning on a destroyed activity.
        stopAuthThread();
        unregisterReceiver();
    }

    private void stopAuthThread() {
        synchronized (authLock) {
            if (authThread != null) {
                Thread.State state = authThread.getState();
                mLog.debug("AtpAuthRetryActivity", "stopauth: auth thread state = %s", state.toString());

                // A NEW thread has not run yet and a TERMINATED one has ended, so only a thread in
                // between is interrupted; the progress dialog is dismissed even when there is no
                // thread.
                if ((state != Thread.State.TERMINATED) && (state != Thread.State.NEW)) {
                    authThread.interrupt();
                }
            }
            dismissProgressDialog();
        }
    }

    /**
     * Runs on the worker thread, so every UI change here is posted with runOnUiThread.
     */
    public final void doAuth(boolean clearRefreshToken) {
        if (clearRefreshToken) {
            mLog.debug("AtpAuthRetryActivity", "doAuth, clearing refreshToken");
            // The stored context token is overwritten before the manager is asked for a token.
            mAuthenticationStorage.setContextToken(""); 
        }

        try {
            // A null token only removes the progress dialog and leaves the screen open for another
            // try.
            if(mAuthenticationManager.getAuthToken() == null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showProgressDialog(false);
                    }
                });
            } else if (!Thread.interrupted()) {
                // Each queue is resumed only if it reports that it should check networks.
                if (mUploadQueue.shouldCheckNetworks()) {
                    mUploadQueue.resumeFor(4);
                }
                if (mDownloadQueue.shouldCheckNetworks()) {
                    mDownloadQueue.resumeFor(4);
                }
                finish();
            }
        } catch (ModelException e) {
            // A failure after an interrupt is not shown, because stopAuthThread has already
            // dismissed the progress dialog and the activity is closing.
            if (!Thread.interrupted()) {

                final String message = getString(R.string.sign_in_failed_try_later);
                runOnUiThread(new Runnable() {
                    public void run() {
                        showProgressDialog(false);
                        showWarningDialog(message);
                    }
                });
            }
            e.printStackTrace();
        }
    }

    /**
     * Starts authentication; the right button also clears the stored refresh token.
     */
    @Override
    public void onClick(View view) {
        // Only the second button clears the token; the first button, and any other view routed
        // here, passes false.
        boolean clearRefreshToken = (view.getId() == R.id.second_button) ? true : false;
        // The dialog is shown before the worker starts, so doAuth's later dismissal on the UI
        // thread follows it.
        showProgressDialog(true);
        startAuthThread(clearRefreshToken);
    }

    @Override
    public void onCancel(DialogInterface di) {
        // Cancelling the progress dialog stops the worker and dismisses the dialog, then closes
        // all activities rather than only this one.
        stopAuthThread();
        finishAllActivities2();
    }

    @Override
    protected void registerReceiver() {
        super.registerReceiver();
        synchronized (this) {
            authDialogEventReceiver = new AuthDialogEventReceiver(this);
        }
    }

    @Override
    protected void unregisterReceiver() {
        super.unregisterReceiver();
        synchronized (this) {
            // The null check and reset make a second call, or a call with no prior registration,
            // do nothing.
            if (authDialogEventReceiver != null) {
                authDialogEventReceiver.unregister();
                authDialogEventReceiver = null;
            }
        }
    }

    /**
     * Registers itself in its constructor, so creating one is enough to start listening;
     * unregister removes it through the same activity.
     */
    private class AuthDialogEventReceiver extends BroadcastReceiver {
        
        private final MainActivity activity;
        
        public AuthDialogEventReceiver(MainActivity activity) {
            this.activity = activity;
            SyncDrive.registerAppReceiver(activity, this, new IntentFilter(
                    "com.bridato.syncdrive.android.ui.atp.AUTH_DIALOG_RESUMED"));
        }

        public final void unregister() {
            activity.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ((AtpAuthRetryActivity) AuthDialogEventReceiver.this.activity).mLog.debug("AtpAuthRetryActivity",
                    "AuthDialogEventReceiver.onReceive: Finishing the retry dialog.");
            AuthDialogEventReceiver.this.activity.finish();
        }

    }

}
