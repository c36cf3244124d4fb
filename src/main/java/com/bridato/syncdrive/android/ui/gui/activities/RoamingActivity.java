/*
 * Shows a two-button confirmation built from the shared notification_dialog layout and returns the
 * user's answer as the activity result.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;

/**
 * Asks whether a transfer or restore may go on over the mobile network (roaming, or a network
 * change), with the title and text the caller gives in CUSTOM_TITLE and CUSTOM_TEXT. OK answers
 * RESULT_OK, cancel RESULT_CANCELED.
 */
public class RoamingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }
        setContentView(R.layout.notification_dialog);
        // Preset, so that back, or a finish from any path other than the first button, answers
        // cancelled without further code.
        setResult(RESULT_CANCELED);

        DialogTitle dialogTitle = (DialogTitle) findViewById(R.id.dialog_title);
        String title = getIntent().getStringExtra("CUSTOM_TITLE");
        // A missing title falls back to the generic roaming warning. The text has no fallback, so
        // a missing CUSTOM_TEXT leaves the message empty.
        dialogTitle.setTitle(title != null ? title : getString(R.string.roaming_warning_title));

        TextView message = (TextView) findViewById(R.id.dialog_message1);
        message.setText(getIntent().getStringExtra("CUSTOM_TEXT"));
        findViewById(R.id.dialog_message2).setVisibility(View.GONE);
        // Only the first message view is used. The other two paragraphs of the shared layout are
        // hidden.
        findViewById(R.id.dialog_message3).setVisibility(View.GONE);

        DialogButtons buttons = (DialogButtons) findViewById(R.id.dialog_buttons);
        buttons.showFirstButton(getString(R.string.ok), this);
        buttons.showSecondButton(getString(R.string.cancel), this);
    }

    @Override
    public void onClick(View view) {
        // Only the first (OK) button answers RESULT_OK. Any other click, the second button
        // included, cancels.
        if (view.getId() == R.id.first_button) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back still goes through the default handling, which closes the dialog with the cancelled
        // result set here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState state) {
        // The default rule accepts only RUNNING. This dialog shows in every state except CRASHED.
        return state != ApplicationState.CRASHED;
    }
}
