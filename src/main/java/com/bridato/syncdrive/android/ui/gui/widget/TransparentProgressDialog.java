/*
 * Modal progress dialog bound to its owner activity, styled by a custom theme, showing the
 * custom_progress_dialog layout over a transparent window background.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.app.Activity;
import android.app.Dialog;
import com.bridato.syncdrive.android.ui.R;

public class TransparentProgressDialog extends Dialog {

    public TransparentProgressDialog(Activity context) {
        super(context, R.style.custom_progress_dialog_theme);
        setOwnerActivity(context);
        getWindow().setBackgroundDrawableResource(R.color.transparent_color);
        setContentView(R.layout.custom_progress_dialog);
    }
}
