/*
 * Alerts come from createDialog(DialogDetails), which the other alert builders wrap, and progress
 * dialogs come from the createProgressDialog overloads; none is shown when created. Showing and
 * dismissing go through runOnMainThread, and they check the activity and dialog state at the
 * moment they run. The closing-message flow has two paths. dismissDialogWithMessage sets the text
 * and schedules its own dismissal. showMessageDialog parks the dialog in pendingDialog until
 * setDismissEnabled or dismissProgressDialog takes it out.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds the app's alert and progress dialogs and shows and dismisses them safely: a dialog is
 * only shown over a live activity and dismissed while it is showing, always on the main thread.
 * A progress dialog can end with a short message: it then stays for MESSAGE_DELAY_MS, or until its
 * owner allows the dismissal once the list behind it shows the change.
 */
@Singleton
public class DialogFactory {

    private static final String TAG = "gui.dialogs.factory.DialogFactory";

    // How long a progress dialog keeps showing its closing message.
    static final long MESSAGE_DELAY_MS = 1500L;

    private final Log log;
    /**
     * Main-thread handler for posted and delayed work.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // The progress dialog that shows a message and waits to be dismissed.
    private Dialog pendingDialog;

    @Inject
    public DialogFactory(Log log) {
        this.log = log;
    }

    /**
     * An alert with the texts, buttons and check box of the details. The first button shows (with
     * the "ok" text when none is given) unless only a second one is given; the second shows when it
     * has a text or a listener.
     */
    public static CustomAlertDialog createDialog(DialogDetails details) {
        Activity activity = details.getActivity();
        CustomAlertDialog dialog = new CustomAlertDialog(activity);
        dialog.setTitle(details.getTitle());
        dialog.setIcon(details.getIcon());
        if (details.getMessage() != null) {
            dialog.setMessage(details.getMessage());
        }
        if (details.getSecondaryMessage() != null) {
            dialog.setDetailText(details.getSecondaryMessage());
        }
        String firstText = details.getFirstButtonText();
        // Example: only a second text gives no positive button; no texts and no listeners give a
        // single "ok" button; a first listener alone gives "ok" with that listener.
        if (firstText != null || details.getFirstButtonListener() != null || details.getSecondButtonText() == null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    firstText != null ? firstText : activity.getString(R.string.ok), details.getFirstButtonListener());
        }
        if (details.getSecondButtonText() != null || details.getSecondButtonListener() != null) {
            String secondText = details.getSecondButtonText();
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    secondText != null ? secondText : activity.getString(R.string.cancel),
                    details.getSecondButtonListener());
        }
        // The third button needs a listener; a text on its own does not show it.
        if (details.getThirdButtonListener() != null) {
            String thirdText = details.getThirdButtonText();
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                    thirdText != null ? thirdText : activity.getString(R.string.cancel), details.getThirdButtonListener());
        }
        dialog.setCheckBoxText(details.getCheckboxText());
        dialog.setCheckedChangeListener(details.getCheckedChangeListener());
        dialog.setOwnerActivity(activity);
        return dialog;
    }

    /**
     * The alert of the details with an extra detail line under its message.
     */
    public final CustomAlertDialog createDialog(DialogDetails details, String detailText) {
        CustomAlertDialog dialog = createDialog(details);
        // A null detailText keeps any secondary message already set from the details.
        if (detailText != null) {
            dialog.setDetailText(detailText);
        }
        return dialog;
    }

    /**
     * Same alert as createDialog(details); these variants differ only in their declared type and
     * whether they are static.
     */
    public static CustomAlertDialog createAlertDialog(DialogDetails details) {
        return createDialog(details);
    }

    public final CustomAlertDialog createCustomAlertDialog(DialogDetails details) {
        return createDialog(details);
    }

    public final AlertDialog buildAlertDialog(DialogDetails details) {
        return createDialog(details);
    }

    /**
     * An alert with a title, a message and one button.
     */
    public final CustomAlertDialog createDialog(Activity activity, String title, String message, String buttonText,
            DialogInterface.OnClickListener listener) {
        CustomAlertDialog dialog = new CustomAlertDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // A null buttonText falls back to "ok"; a null listener leaves a button that only closes
        // the alert.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                buttonText != null ? buttonText : activity.getString(R.string.ok), listener);
        dialog.setOwnerActivity(activity);
        return dialog;
    }

    /**
     * An alert from string resources, with one button.
     */
    public final CustomAlertDialog createInfoDialog(Activity activity, int titleId, int messageId, int buttonTextId,
            DialogInterface.OnClickListener listener) {
        return createDialog(activity, activity.getString(titleId), activity.getString(messageId),
                activity.getString(buttonTextId), listener);
    }

    /**
     * Tells the user that a transfer waits because the battery is low.
     */
    public final CustomAlertDialog createLowBatteryDialog(ApiConfigManager apiConfigManager, Activity activity) {
        log.debug(TAG, "createLowBatteryDialog(app state: %s)", apiConfigManager.getApplicationState());
        return createInfoDialog(activity, R.string.battery_low, R.string.upload_low_battery_msg, R.string.ok, null);
    }

    /**
     * A spinning progress dialog; it is not shown yet.
     */
    public final Dialog createProgressDialog(Activity activity, boolean cancelable, String message,
            DialogInterface.OnCancelListener cancelListener) {
        return createProgressDialog(activity, cancelable, message, cancelListener, false);
    }

    /**
     * A progress dialog; in picker mode it counts up to 100 instead of spinning.
     */
    public final ProgressDialog createProgressDialog(Activity activity, boolean cancelable, String message,
            DialogInterface.OnCancelListener cancelListener, boolean pickerMode) {
        ProgressDialog dialog = new ProgressDialog(activity);
        // Picker mode gives a determinate bar from 0 to 100; otherwise the dialog spins.
        dialog.setIndeterminate(!pickerMode);
        if (pickerMode) {
            dialog.setMax(100);
        }
        // A null message falls back to the generic progress text.
        dialog.setMessage(message != null ? message : activity.getString(R.string.progress_message));
        dialog.setCancelable(cancelable);
        // Touching outside never cancels; only back does, and only when cancelable.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(cancelListener);
        dialog.setOwnerActivity(activity);
        return dialog;
    }

    public static Dialog createProgressDialog(Activity activity, DialogInterface.OnCancelListener cancelListener) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setMessage(activity.getString(R.string.progress_message));
        // Back cancels only when a listener exists to handle it.
        dialog.setCancelable(cancelListener != null);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(cancelListener);
        dialog.setOwnerActivity(activity);
        return dialog;
    }

    public final Dialog createDialog(Activity activity, boolean cancelable, String message,
            DialogInterface.OnCancelListener cancelListener) {
        return createProgressDialog(activity, cancelable, message, cancelListener);
    }

    /**
     * Shows the dialog unless the activity is gone or finishing, or it shows already.
     */
    public final void showDialog(final Activity activity, final Dialog dialog) {
        if (activity == null || dialog == null) {
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, not when it is posted, since the activity may
                // finish or the dialog be shown in between; showing an already showing dialog is
                // skipped.
                if (!activity.isFinishing() && !dialog.isShowing()) {
                    try {
                        dialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        log.debug(TAG, "showDialog: the window of %s is gone", activity);
                    }
                }
            }
        });
    }

    public final void show(Activity activity, Dialog dialog) {
        showDialog(activity, dialog);
    }

    public final void showProgressDialog(Activity activity, Dialog dialog) {
        showDialog(activity, dialog);
    }

    /**
     * Dismisses the dialog if it shows; the activity may be null.
     */
    public final void dismissDialog(Activity activity, final Dialog dialog) {
        if (dialog == null) {
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                dismissNow(dialog);
            }
        });
    }

    public final void dismiss(Activity activity, Dialog dialog) {
        dismissDialog(activity, dialog);
    }

    public final void dismissProgressDialog(Activity activity, Dialog dialog) {
        dismissDialog(activity, dialog);
    }

    /**
     * Replaces the progress text with the message (the text, or else the string resource; -1 for
     * none) and dismisses the dialog after MESSAGE_DELAY_MS.
     */
    public final void dismissDialogWithMessage(final Activity activity, final Dialog dialog, final String message,
            final int messageId) {
        if (dialog == null) {
            return;
        }
        // Example: a message of "Saved" wins over any id; an empty message with a messageId of -1
        // or 0 gives null, and the dialog is dismissed at once with no delay.
        final CharSequence text = getMessage(activity, message, messageId);
        if (text == null) {
            dismissDialog(activity, dialog);
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The text goes in first, then the dismissal is scheduled 1.5 s later; dismissNow
                // skips a dialog that was closed in the meantime.
                setMessage(dialog, text);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissNow(dialog);
                    }
                }, MESSAGE_DELAY_MS);
            }
        });
    }

    public final void dismissProgressDialogWithMessage(Activity activity, Dialog dialog, String message,
            int messageId) {
        dismissDialogWithMessage(activity, dialog, message, messageId);
    }

    public final void showMessageAndDismiss(Activity activity, Dialog dialog, String message, int messageId) {
        dismissDialogWithMessage(activity, dialog, message, messageId);
    }

    /**
     * Shows the message in the dialog and keeps it until its owner allows the dismissal
     * (setDismissEnabled or dismissProgressDialog).
     */
    public final void showMessageDialog(Activity activity, final Dialog dialog, String message, int messageId) {
        if (dialog == null) {
            return;
        }
        final CharSequence text = getMessage(activity, message, messageId);
        // Only one dialog is kept: a second call replaces the first, which can then only be
        // dismissed directly.
        synchronized (this) {
            pendingDialog = dialog;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Only the text changes here, and only when there is one; the dialog is not shown
                // by this call.
                if (text != null) {
                    setMessage(dialog, text);
                }
            }
        });
    }

    /**
     * Allows the dismissal of the dialog kept by showMessageDialog: it goes after its message has
     * shown for MESSAGE_DELAY_MS.
     */
    public final void setDismissEnabled(boolean enabled) {
        // Passing false does nothing.
        if (enabled) {
            dismissProgressDialog(true);
        }
    }

    /**
     * Dismisses the dialog kept by showMessageDialog: after its message has shown for
     * MESSAGE_DELAY_MS, or at once.
     */
    public final void dismissProgressDialog(boolean afterMessage) {
        final Dialog dialog;
        // Takes and clears pendingDialog under the lock, so of two calls only the first dismisses
        // anything.
        synchronized (this) {
            dialog = pendingDialog;
            pendingDialog = null;
        }
        if (dialog == null) {
            return;
        }
        // The delayed dismissal is posted to the handler directly; the immediate one goes through
        // dismissDialog and so through runOnMainThread.
        if (afterMessage) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissNow(dialog);
                }
            }, MESSAGE_DELAY_MS);
        } else {
            dismissDialog(null, dialog);
        }
    }

    public final void dismissProgress(boolean afterMessage) {
        dismissProgressDialog(afterMessage);
    }

    private CharSequence getMessage(Activity activity, String message, int messageId) {
        if (!TextUtils.isEmpty(message)) {
            return message;
        }
        // Both -1 and 0 mean no resource; without an activity there is nothing to load the text
        // from.
        if (messageId != -1 && messageId != 0 && activity != null) {
            return activity.getText(messageId);
        }
        return null;
    }

    private static void setMessage(Dialog dialog, CharSequence text) {
        // ProgressDialog extends AlertDialog, so progress dialogs get their message replaced; any
        // other dialog shows the text as its title.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).setMessage(text);
        } else {
            dialog.setTitle(text);
        }
    }

    private void dismissNow(Dialog dialog) {
        if (dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The window was already removed with its activity.
                log.debug(TAG, "dismissDialog: the dialog's window is gone");
            }
        }
    }

    private void runOnMainThread(Runnable runnable) {
        // On the main thread the work runs at once, keeping the caller's order; from other threads
        // it is posted and runs in call order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
