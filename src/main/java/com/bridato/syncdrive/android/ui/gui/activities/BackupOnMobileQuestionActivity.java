/*
 * Fills the shared notification_dialog layout with a question and two buttons. The first button
 * sends SyncUtils a backup request with both flags set, and either button then finishes the
 * activity. Unlike the default check, it accepts every application state except CRASHED, so the
 * question can appear for a backup the app started itself.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;

import javax.inject.Inject;

/**
 * Asked when the user starts a backup while only mobile data is connected and the backup is set
 * to Wi-Fi only: OK starts the backup anyway (a confirmed manual backup), cancel drops it.
 */
public class BackupOnMobileQuestionActivity extends BaseActivity implements View.OnClickListener {

    @Inject
    SyncUtils mSyncUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }
        setContentView(R.layout.notification_dialog);
        ((DialogTitle) findViewById(R.id.dialog_title)).setTitle(getString(R.string.backup_on_mobile_question_title));
        ((TextView) findViewById(R.id.dialog_message1)).setText(R.string.backup_on_mobile_question_text);
        // Only the first message line is used; the other two are hidden.
        findViewById(R.id.dialog_message2).setVisibility(View.GONE);
        findViewById(R.id.dialog_message3).setVisibility(View.GONE);
        DialogButtons buttons = (DialogButtons) findViewById(R.id.dialog_buttons);
        buttons.showFirstButton(getString(R.string.ok), this);
        buttons.showSecondButton(getString(R.string.cancel), this);
    }

    @Override
    public void onClick(View v) {
        // 1 | 2 evaluates to 3, so both flags reach startBackup in one int. The application
        // context is passed rather than this activity, which finishes on the next line.
        if (v.getId() == R.id.first_button) {
            // 1: manual, 2: confirmed over mobile data.
            mSyncUtils.startBackup(getApplicationContext(), 1 | 2);
        }
        // Both buttons end here; with the second button no backup request is made.
        finish();
    }

    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState state) {
        // Also asked for a backup the app starts in the background.
        return state != ApplicationState.CRASHED;
    }
}
