/*
 * Reuses the parent's default-SMS-app dialog and only swaps in the caller's title and first
 * message.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;

/**
 * Before messages are restored: asks the user to make this app the default SMS app (only the
 * default SMS app may write messages), with the caller's CUSTOM_TITLE and CUSTOM_TEXT. RESULT_OK
 * when the app became the default SMS app.
 */
public class RestoreSetDefaultSmsAppQuestionActivity extends TransferSetDefaultSmsAppQuestionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }
        // Each extra is optional. Without it the parent's own title or text stays as it is.
        String title = getIntent().getStringExtra("CUSTOM_TITLE");
        if (title != null) {
            ((DialogTitle) findViewById(R.id.dialog_title)).setTitle(title);
        }
        String text = getIntent().getStringExtra("CUSTOM_TEXT");
        if (text != null) {
            ((TextView) findViewById(R.id.dialog_message1)).setText(text);
            // A custom text replaces the whole message, so the parent's second paragraph is
            // hidden.
            findViewById(R.id.dialog_message2).setVisibility(View.GONE);
        }
    }
}
