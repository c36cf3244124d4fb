/*
 * Fills notification_dialog with a title, the sender and the message body, with a single OK that
 * closes it. It also marks the message read in the telephony provider: the intent gives the
 * message URI, and its type picks the SMS or MMS read column. It accepts every application state
 * except CRASHED.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;

/**
 * Shows a message received while the app was the default SMS app, opened from its notification:
 * the sender and the text (MESSAGE_DISPLAY_NAME, MESSAGE_ADDRESS, MESSAGE_BODY). The message is
 * marked read.
 */
public class DisplayMessageActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }
        setContentView(R.layout.notification_dialog);

        // The display name wins. When it is missing the raw address is shown, and when both are
        // missing the sender line is empty.
        String sender = getIntent().getStringExtra("MESSAGE_DISPLAY_NAME");
        if (sender == null) {
            sender = getIntent().getStringExtra("MESSAGE_ADDRESS");
        }
        ((DialogTitle) findViewById(R.id.dialog_title)).setTitle(getString(R.string.display_message_title));
        ((TextView) findViewById(R.id.dialog_message1)).setText(sender);
        TextView body = (TextView) findViewById(R.id.dialog_message2);
        body.setText(getIntent().getStringExtra("MESSAGE_BODY"));
        // The body line is made visible explicitly rather than relying on the layout's default.
        body.setVisibility(View.VISIBLE);
        findViewById(R.id.dialog_message3).setVisibility(View.GONE);
        DialogButtons buttons = (DialogButtons) findViewById(R.id.dialog_buttons);
        buttons.showFirstButton(getString(R.string.ok), this);

        // Runs on every onCreate, so a recreated screen writes the read flag again with the same
        // value.
        markRead((Uri) getIntent().getParcelableExtra("MESSAGE_URI"), getIntent().getStringExtra("MESSAGE_TYPE"));
    }

    private void markRead(Uri uri, String type) {
        // Without a URI there is nothing to update, so an intent lacking MESSAGE_URI only displays
        // the text.
        if (uri == null) {
            return;
        }
        ContentValues values = new ContentValues();
        // NEW_SMS_NOTIFICATION selects the SMS read column; any other type, null included, is
        // treated as MMS.
        if ("NEW_SMS_NOTIFICATION".equals(type)) {
            values.put(Telephony.Sms.READ, 1);
        } else {
            values.put(Telephony.Mms.READ, 1);
        }
        // No selection is passed, so the update applies to whatever the URI addresses; the
        // returned row count is ignored.
        getContentResolver().update(uri, values, null, null);
    }

    @Override
    public void onClick(View v) {
        // OK is the only button, so every click closes the dialog.
        finish();
    }

    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState state) {
        // Opened from a notification, also while the app is not running.
        return state != ApplicationState.CRASHED;
    }
}
