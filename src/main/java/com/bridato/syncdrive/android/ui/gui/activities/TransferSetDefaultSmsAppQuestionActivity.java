/*
 * Dialog asking the user to make this app the default SMS app. OK opens the system screen for
 * changing the default and sets a waiting flag. When the activity resumes after that screen, it
 * returns RESULT_OK if the default SMS package is now this app's package, or RESULT_CANCELED
 * otherwise, and then finishes. Cancel finishes without setting a result.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

/**
 * Telephony.Sms, used below, needs API level 19; the annotation silences the lint warning about
 * that.
 */
@SuppressLint("NewApi")
public class TransferSetDefaultSmsAppQuestionActivity extends BaseActivity implements android.view.View.OnClickListener{

    @Inject
    SyncUtils mSyncUtils;

    /**
     * Set only after the change-default screen has been started, so the first onResume after
     * onCreate does nothing.
     */
    private boolean awaitingDefaultSmsResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getExited()) {
            setContentView(R.layout.notification_dialog);
            DialogTitle dialogTitle = (DialogTitle) findViewById(R.id.dialog_title);
            dialogTitle.setTitleResource(R.string.transfer_notif_default_sms_title);

            TextView message1 = (TextView) findViewById(R.id.dialog_message1);
            message1.setText(R.string.transfer_notif_default_sms_item1);

            TextView message2 = (TextView) findViewById(R.id.dialog_message2);
            message2.setText(R.string.transfer_notif_default_sms_item2);
            message2.setVisibility(View.VISIBLE);

            TextView message3 = (TextView) findViewById(R.id.dialog_message3);
            message3.setText(getString(R.string.transfer_notif_default_sms_item3));
            message3.setTypeface(null, Typeface.ITALIC);
            message3.setVisibility(View.VISIBLE);

            DialogButtons buttons = (DialogButtons) findViewById(R.id.dialog_buttons);
            buttons.showFirstButton(getString(R.string.ok), this);
            buttons.showSecondButton(getString(R.string.cancel), this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //When awaitingDefaultSmsResult flag is true it could be clicked OK and it would be waiting the result.
        if(awaitingDefaultSmsResult){
            // getPackageName() is the receiver, so a null default package simply compares unequal
            // and gives RESULT_CANCELED.
            if (getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {
                setResult(RESULT_OK);
            }else{
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.first_button) { //OK button clicked
                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                startActivity(intent);

                awaitingDefaultSmsResult = true;
        } else{
            //When click cancel button
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key means the dialog can be left only through its buttons.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
