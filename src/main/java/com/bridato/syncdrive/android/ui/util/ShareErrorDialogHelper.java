/*
 * Shows a warning dialog for a failed share. The caller chooses whether pressing OK also finishes
 * the Activity and supplies a listener for dismissal. The dialog is created through the static
 * factory method and shown through the injected factory instance.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.Activity;
import android.content.DialogInterface;

import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import javax.inject.Inject;
import javax.inject.Singleton;
import com.bridato.syncdrive.android.ui.R;

@Singleton
public class ShareErrorDialogHelper {

    private final DialogFactory dialogFactory;

    @Inject
    public ShareErrorDialogHelper(DialogFactory dialogFactory) {
        this.dialogFactory = dialogFactory;
    }

    /**
     * activity must be non-null, since its strings are read while the details are built; the null
     * check inside the click handler is therefore redundant for that path.
     */
    public final void showErrorDialog(final Activity activity, final boolean isFinishNeeded, DialogInterface.OnDismissListener listener) {
        final Activity targetActivity = activity;
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK finishes the Activity only when isFinishNeeded is true; otherwise it just
                // closes the dialog.
                if (isFinishNeeded) {
                    if (targetActivity != null) {
                        targetActivity.finish();
                    }
                }
            }
        };
        DialogDetails details = new DialogDetails(activity,
                DialogDetails.MessageType.WARNING,
                activity.getString(R.string.dialog_title_warning),
                activity.getString(R.string.dialog_share_examine_error),
                activity.getString(R.string.dialog_button_ok),
                positiveListener,
                null, null);
        // The dismiss listener also fires after OK, including when the Activity is being finished.
        CustomAlertDialog errorDialog = DialogFactory.createAlertDialog(details);
        errorDialog.setOnDismissListener(listener);
        errorDialog.setOwnerActivity(activity);
        dialogFactory.showDialog(activity, errorDialog);
    }
}
