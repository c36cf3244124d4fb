/*
 * Collects a name in a dialog and returns it to the caller. The OK button starts disabled, and
 * afterTextChanged enables it only while the trimmed text is non-empty. OK and the keyboard's done
 * action both go through finishWithName, which builds the result intent. Cancel, back or any other
 * exit leave the RESULT_CANCELED that was set at creation.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;

/**
 * Asks for the name of a new album or playlist. The result (RESULT_OK) carries the name as
 * "playlist_name" with the caller's "repos_path", "group_query_type", "is_album" and
 * "from_album_picker"; the caller then creates the group.
 */
public class NewAlbumActivity extends BaseDialogActivity implements View.OnClickListener, TextWatcher,
        TextView.OnEditorActionListener {

    private EditText nameField;
    private Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }
        setContentView(R.layout.new_album_activity);
        // Set early, so any exit other than finishWithName reports cancellation.
        setResult(RESULT_CANCELED);

        String title = getIntent().getStringExtra("album_title");
        TextView titleView = (TextView) findViewById(R.id.dialog_title);
        titleView.setText(title);
        // The album_title extra titles both the dialog view and the window.
        setTitle(title);

        nameField = (EditText) findViewById(R.id.new_album_name);
        nameField.addTextChangedListener(this);
        nameField.setOnEditorActionListener(this);
        okButton = (Button) findViewById(R.id.dialog_button_positive);
        okButton.setOnClickListener(this);
        // Stays disabled until afterTextChanged sees a non-empty trimmed name.
        okButton.setEnabled(false);
        findViewById(R.id.dialog_button_negative).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_button_positive) {
            finishWithName();
        } else {
            finish();
        }
    }

    private void finishWithName() {
        String name = nameField.getText().toString().trim();
        // The done action ignores the button state, so whitespace-only input is rejected here too;
        // for example "  " trims to empty and the dialog stays open.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        Intent data = new Intent();
        data.putExtra("playlist_name", name);
        // The caller's extras are echoed back unchanged, so onActivityResult gets them with the
        // name; missing booleans come back as false.
        data.putExtra("repos_path", getIntent().getStringArrayExtra("repos_path"));
        data.putExtra("group_query_type", getIntent().getStringExtra("group_query_type"));
        data.putExtra("is_album", getIntent().getBooleanExtra("is_album", false));
        data.putExtra("from_album_picker", getIntent().getBooleanExtra("from_album_picker", false));
        setDismissed(true);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only IME_ACTION_DONE is consumed; other actions return false and keep their default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            finishWithName();
            return true;
        }
        return false;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit, so the button follows the text; for example " a " enables it, and
        // deleting back to spaces disables it again.
        okButton.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
