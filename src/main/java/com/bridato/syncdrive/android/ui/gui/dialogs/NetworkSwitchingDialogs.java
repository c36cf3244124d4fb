/*
 * Keeps one app-wide watcher of the active network type and one weak reference to the screen in
 * front, and drives two kinds of dialog with them. After register(), each connectivity broadcast
 * compares the new type with the last one. A change to or from Wi-Fi while a download or upload
 * runs posts a notice to the main thread, shown over the front screen if that screen listens to
 * Wi-Fi. A transfer thread calling showDialog blocks on a PendingQuestion until the user answers.
 * The question shows over the front screen, or waits in pendingQuestion until showDialogIfNeeded
 * puts it over a screen. The fields shared between threads are guarded by the instance lock.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.transport.PauseableTransport;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomWifiAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WifiDialogDetails;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * The dialogs about the network a file transfer runs on. While a transfer runs, the screen in
 * front (if it listens to Wi-Fi changes) tells the user when the transfer moves to Wi-Fi or to
 * mobile data; and a transfer about to go on over mobile data asks the user first.
 */
@Singleton
public class NetworkSwitchingDialogs {

    private static final String TAG = "gui.dialogs.NetworkSwitchingDialogs";

    private final Context context;
    private final Log log;
    private final WifiStatusProvider wifiStatusProvider;
    private final Provider<DownloadQueue> downloadQueueProvider;
    private final Provider<UploadQueue> uploadQueueProvider;
    /**
     * Main-thread handler: dialogs are built and shown through it because transfer threads call in
     * from elsewhere.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Weak, so a closed screen held here can still be collected; it starts empty, so get() returns
     * null instead of the field needing a null check.
     */
    private WeakReference<Activity> activityRef = new WeakReference<Activity>(null);
    private boolean listenToWifi;
    /**
     * Last active network type seen; it is -1 at start, and onNetworkChanged shows no notice when
     * either side of a change is -1.
     */
    private int lastNetworkType = -1;
    private BroadcastReceiver connectivityReceiver;
    private CustomWifiAlertDialog noticeDialog;

    @Inject
    public NetworkSwitchingDialogs(Context context, Log log, WifiStatusProvider wifiStatusProvider,
            Provider<DownloadQueue> downloadQueueProvider, Provider<UploadQueue> uploadQueueProvider) {
        this.context = context;
        this.log = log;
        this.wifiStatusProvider = wifiStatusProvider;
        this.downloadQueueProvider = downloadQueueProvider;
        this.uploadQueueProvider = uploadQueueProvider;
    }

    /**
     * Starts following the network changes; undone by unregister().
     */
    public final synchronized void register() {
        // A second call while registered does nothing, so the receiver is never registered twice;
        // the current type is read first, so the first broadcast has something to compare against.
        if (connectivityReceiver == null) {
            lastNetworkType = wifiStatusProvider.getActiveNetworkType();
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onNetworkChanged(wifiStatusProvider.getActiveNetworkType());
                }
            };
            context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public final synchronized void unregister() {
        if (connectivityReceiver != null) {
            context.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    /**
     * The screen in front; the dialogs show over it. listenToWifi tells whether it shows the
     * notices about network changes.
     */
    public final synchronized void register(Activity activity, boolean listenToWifi) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.listenToWifi = listenToWifi;
    }

    public final synchronized void unregister(Activity activity) {
        // Clears the front screen only when it is this activity, so a late call from a screen
        // already replaced leaves the newer one in place; this activity's notice is dismissed
        // either way.
        if (activityRef.get() == activity) {
            activityRef = new WeakReference<Activity>(null);
            listenToWifi = false;
        }
        if (noticeDialog != null && noticeDialog.getOwnerActivity() == activity) {
            dismiss(noticeDialog);
            noticeDialog = null;
        }
    }

    /**
     * The swap of lastNetworkType is done under the lock and the checks after it outside. Example:
     * TYPE_WIFI then TYPE_MOBILE while an upload runs shows WIFI_SWITCHING_TO_MOBILE, and
     * TYPE_MOBILE then TYPE_WIFI shows WIFI_SWITCHING_TO_WIFI. A change between two non-Wi-Fi
     * types, or any change with no transfer running, shows nothing.
     */
    final void onNetworkChanged(int networkType) {
        int previous;
        synchronized (this) {
            previous = lastNetworkType;
            lastNetworkType = networkType;
        }
        if (previous == networkType || previous == -1 || networkType == -1 || !isTransferring()) {
            return;
        }
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            showNotice(WifiDialogDetails.WifiDialogType.WIFI_SWITCHING_TO_WIFI);
        } else if (previous == ConnectivityManager.TYPE_WIFI) {
            showNotice(WifiDialogDetails.WifiDialogType.WIFI_SWITCHING_TO_MOBILE);
        }
    }

    private boolean isTransferring() {
        // Either queue counts: an active download or a running upload.
        return downloadQueueProvider.get().isActive() || uploadQueueProvider.get().isUploading();
    }

    private void showNotice(final WifiDialogDetails.WifiDialogType type) {
        final Activity activity;
        synchronized (this) {
            // No activity unless the front screen asked for Wi-Fi notices with register(activity,
            // true).
            activity = listenToWifi ? activityRef.get() : null;
        }
        log.debug(TAG, "showNotice(%s), activity: %s", type, activity);
        if (activity == null || activity.isFinishing()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (NetworkSwitchingDialogs.this) {
                    // Only one notice shows at a time: the older one is dismissed before the new
                    // one takes its place in noticeDialog.
                    if (noticeDialog != null) {
                        dismiss(noticeDialog);
                    }
                    noticeDialog = new CustomWifiAlertDialog(activity, log, activity, type, null, null, null);
                    show(noticeDialog);
                }
            }
        });
    }

    /**
     * A question of showDialog waiting for the user's answer: the transfer thread waits on it.
     */
    private final class PendingQuestion {
        final WifiDialogDetails.WifiDialogType type;
        /**
         * Counted down once by answer(); the thread in showDialog waits on it.
         */
        final CountDownLatch answered = new CountDownLatch(1);
        /**
         * Written before the countdown, so the waiting thread sees the answer once await returns.
         */
        volatile boolean accepted;
        /**
         * The dialog that currently shows the question; it can move to another screen through
         * showOver.
         */
        CustomWifiAlertDialog dialog;

        PendingQuestion(WifiDialogDetails.WifiDialogType type) {
            this.type = type;
        }

        /** Shows the question over the activity; false when it can't be shown there. */
        boolean showOver(Activity activity) {
            View.OnClickListener yes = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(true);
                }
            };
            View.OnClickListener no = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(false);
                }
            };
            DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    answer(false);
                }
            };
            // The new dialog is shown before the old one is dismissed, so the question stays on
            // screen if the new screen cannot take it; on failure the old dialog is kept as the
            // question's dialog.
            CustomWifiAlertDialog previous = dialog;
            dialog = new CustomWifiAlertDialog(activity, log, activity, type, yes, no, cancel);
            if (show(dialog)) {
                if (previous != null) {
                    dismiss(previous);
                }
                return true;
            }
            dialog = previous;
            return false;
        }

        void answer(boolean yes) {
            accepted = yes;
            dismiss(dialog);
            synchronized (NetworkSwitchingDialogs.this) {
                // Clears pendingQuestion only while it is still this question, so a newer question
                // from another showDialog call stays pending.
                if (pendingQuestion == this) {
                    pendingQuestion = null;
                }
            }
            // Last, so the waiting thread resumes only after the dialog is dismissed and
            // pendingQuestion is cleared.
            answered.countDown();
        }
    }

    private PendingQuestion pendingQuestion;

    /**
     * Asks the user over the screen in front whether the transfer may go on; the calling
     * (transfer) thread waits for the answer. Without a screen in front the question waits for
     * one: the transfer status screen shows it when opened (see showDialogIfNeeded).
     *
     * @return true when the user accepts
     */
    public final boolean showDialog(final WifiDialogDetails.WifiDialogType type, PauseableTransport transport) {
        // On the main thread the answer could never arrive, since the dialog is shown and clicked
        // there, so the question is refused at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return false;
        }
        final Activity activity;
        final PendingQuestion question = new PendingQuestion(type);
        synchronized (this) {
            activity = activityRef.get();
            // Set before the post, so a screen opening in the meantime finds the question through
            // showDialogIfNeeded.
            pendingQuestion = question;
        }
        log.debug(TAG, "showDialog(%s), transport: %s, activity: %s", type, transport, activity);
        // With no live screen in front nothing is shown now; the question waits in
        // pendingQuestion.
        if (activity != null && !activity.isFinishing()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    question.showOver(activity);
                }
            });
        }
        try {
            question.answered.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and drops the question; an interrupted wait counts as a
            // refusal.
            Thread.currentThread().interrupt();
            synchronized (this) {
                if (pendingQuestion == question) {
                    pendingQuestion = null;
                }
            }
            return false;
        }
        return question.accepted;
    }

    /**
     * Shows over the activity a question a transfer waits on, if there is one and it does not
     * show over this activity yet; one left over another screen moves here (called on the UI
     * thread).
     *
     * @return true when the question now shows over the activity
     */
    public final boolean showDialogIfNeeded(Activity activity) {
        PendingQuestion question;
        synchronized (this) {
            question = pendingQuestion;
        }
        if (question == null || activity == null || activity.isFinishing()) {
            return false;
        }
        // Already showing over this very activity, so nothing needs to move.
        if (question.dialog != null && question.dialog.isShowing() && question.dialog.getOwnerActivity() == activity) {
            return true;
        }
        return question.showOver(activity);
    }

    private boolean show(CustomWifiAlertDialog dialog) {
        Activity owner = dialog.getOwnerActivity();
        // A finishing or missing owner, or a window token that is gone, returns false, which lets
        // callers keep the earlier dialog.
        if (owner == null || owner.isFinishing()) {
            return false;
        }
        try {
            dialog.show();
            return true;
        } catch (WindowManager.BadTokenException e) {
            log.debug(TAG, "show: the window of %s is gone", owner);
            return false;
        }
    }

    private void dismiss(CustomWifiAlertDialog dialog) {
        // Only a showing dialog is dismissed; the IllegalArgumentException is swallowed because
        // the window may have gone with its activity.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                log.debug(TAG, "dismiss: the dialog's window is gone");
            }
        }
    }
}
