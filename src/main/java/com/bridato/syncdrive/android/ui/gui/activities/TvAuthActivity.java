/*
 * Screen for entering a TV authorization code. The OK button is enabled only while the code field
 * is non-empty. OK, or the keyboard's Done action, calls startAuth, which shows a cancelable
 * progress dialog and starts an AuthRunnable thread. That thread passes the code to
 * mTvHelper.displayContent, finishes the activity on success or shows an error toast on failure,
 * then re-enables OK, dismisses the dialog and clears authThread. The lock guards authThread,
 * which is non-null while a thread is running.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.tv.TVHelper;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

public class TvAuthActivity extends BaseActivity implements DialogInterface.OnCancelListener, TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {

    TextView codeField = null;
    protected TextView infoText = null;
    private ProgressDialog progressDialog = null;
    DialogButtons buttons;
    @Inject
    TVHelper mTvHelper;

    Object lock = new Object();
    Thread authThread = null;

    @Inject
    DialogFactory mDialogFactory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }
        setContentView(R.layout.tv_auth_activity);
        if (!showTabletUI()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        buttons = (DialogButtons) findViewById(R.id.dialog_buttons);
        buttons.setFirstButtonListener(this);
        buttons.setSecondButtonListener(this);

        codeField = (TextView) findViewById(R.id.tv_authorizationCode);
        codeField.addTextChangedListener(this);
        codeField.setOnEditorActionListener(this);

        infoText = (TextView) findViewById(R.id.tv_authInfo);
        // LinkMovementMethod is what routes taps on the text to the ClickableSpan, which opens
        // TvAboutActivity.
        infoText.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableStringBuilder input = new SpannableStringBuilder(getString(R.string.tvAuthInfo));
        CharSequence sequence = applySpans(input, 0, input.length(),
                new ForegroundColorSpan(getResources().getColor(R.color.clickable_link_orange)), new UnderlineSpan(), new StyleSpan(
                Typeface.BOLD), new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent tvAboutActivity = new Intent(TvAuthActivity.this, TvAboutActivity.class);
                startActivity(tvAboutActivity);
            }
        });
        infoText.setText(sequence);
    }

    private static CharSequence applySpans(SpannableStringBuilder input, int start, int end,
                                           CharacterStyle... styles) {
        // Each style is set from 0 to end; here end is the full text length, so the whole info
        // text becomes a bold, orange, underlined link.
        for (CharacterStyle span : styles) {
            input.setSpan(span, 0, end, 0);
        }
        return input;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.first_button) {
            startAuth();
        } else {
            finish();
        }
    }

    private void startAuth() {
        synchronized (lock) {
            if (authThread != null) {
                return;
            }
        }
        // Any dialog left from an earlier attempt is dismissed before the reference is replaced.
        dismissProgressDialog();
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        CharSequence message = getText(R.string.progress_message);
        progressDialog.setMessage(message);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(this);
        progressDialog.setOwnerActivity(this);

        mDialogFactory.showDialog(this, progressDialog);

        synchronized (lock) {
            // A new thread is started only when no earlier one is still running.
            authThread = new Thread(new AuthRunnable(this));
            authThread.start();
        }

    }

    final void dismissProgressDialog() {
        mDialogFactory.dismissDialog(this, progressDialog);
    }

    /**
     * Runs on the worker thread started by startAuth and holds the activity directly in order to
     * reach its fields.
     */
    public static class AuthRunnable implements Runnable {

        final TvAuthActivity activity;

        public AuthRunnable(TvAuthActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            String code = activity.codeField.getText().toString();
            try {
                activity.mTvHelper.displayContent(code);
                activity.finish();
            } catch (final Throwable e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.tvAuthFinishedError, Toast.LENGTH_LONG).show();
                    }
                });
                e.printStackTrace();
            }
            // Views are changed only on the UI thread, so enabling the button is posted through
            // runOnUiThread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.buttons.setFirstButtonEnabled(true);
                }
            });
            activity.dismissProgressDialog();
            // authThread is cleared last, so startAuth refuses a new attempt until this cleanup
            // has run.
            synchronized (activity.lock) {
                activity.authThread = null;
            }
        }

    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean handled = false;

        // Done is handled only while a code is entered. Returning false lets the default editor
        // handling run, e.g. Done on an empty field starts nothing.
        if (actionId == EditorInfo.IME_ACTION_DONE && isCodeEntered()) {
            handled = true;
        }

        if (handled) {
            startAuth();
        }
        return handled;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean enableButton = isCodeEntered();
        // Updated after every edit, e.g. deleting the last character disables OK.
        buttons.setFirstButtonEnabled(enableButton);
    }

    private boolean isCodeEntered() {
        return !TextUtils.isEmpty(codeField.getText());
    }

    /**
     * Cancelling the progress dialog only closes it; the worker thread keeps running and still
     * does its cleanup.
     */
    @Override
    public void onCancel(DialogInterface dialog) {

    }

}
