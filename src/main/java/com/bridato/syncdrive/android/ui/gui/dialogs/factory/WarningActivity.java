/*
 * Builds a warning, as a dialog or a full screen, from its intent extras, and ends it the same way
 * on its button and on back. The theme is chosen before the base onCreate runs. Each text view is
 * then filled from a text extra or a resource extra, or hidden when both are missing. The single
 * button runs at most one exit action and always finishes the activity.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.BaseDialogActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;
import com.bridato.syncdrive.android.ui.util.LogOutTaskFactory;

import javax.inject.Inject;

/**
 * Warning screen. Its texts come in the extras, as string resource ids under TITLE, HEAD and BODY
 * or as ready text under TITLE_FULL, HEAD_FULL and BODY_FULL (the text wins). The button closes
 * it; with DO_EXIT the app exits, with DO_LOGOUT the user is logged out, with BACK_TO_MAIN the
 * home screen opens.
 */
public class WarningActivity extends BaseDialogActivity implements View.OnClickListener {

    private static final String TAG = "gui.dialogs.factory.WarningActivity";

    @Inject
    LogOutTaskFactory mLogOutTaskFactory;

    private boolean mDialogTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to come before super.onCreate and setContentView, or the views would be
        // built with the default theme.
        mDialogTheme = isDialogTheme();
        if (mDialogTheme) {
            setTheme(R.style.CloudAppTheme_Dialog);
        }
        super.onCreate(savedInstanceState);
        // Stops here when the base class has already ended the activity, before any view is set.
        if (getExited()) {
            return;
        }
        setContentView(R.layout.warning_dialog);

        Bundle extras = getIntent().getExtras();
        // A start with no extras still works: every text is then missing and hidden, and the
        // button says "ok".
        if (extras == null) {
            extras = new Bundle();
        }
        mLog.debug(TAG, "onCreate(extras=%s)", extras);

        // The title goes to both the title view and the activity title; with none, the view is
        // hidden and the activity title is left as it is.
        CharSequence title = getText(extras, "TITLE_FULL", "TITLE");
        DialogTitle titleView = (DialogTitle) findViewById(R.id.title);
        if (titleView != null) {
            if (title != null) {
                titleView.setTitle(title);
            } else {
                titleView.setVisibility(View.GONE);
            }
        }
        if (title != null) {
            setTitle(title);
        }
        setText(R.id.header, getText(extras, "HEAD_FULL", "HEAD"));
        setText(R.id.body, getText(extras, "BODY_FULL", "BODY"));

        DialogButtons buttons = (DialogButtons) findViewById(R.id.warning_buttons);
        if (buttons != null) {
            // A BUTTON resource id of 0, or no BUTTON extra, gives "ok".
            int buttonText = extras.getInt("BUTTON", 0);
            buttons.showFirstButton(getString(buttonText != 0 ? buttonText : R.string.ok), this);
        }
    }

    private CharSequence getText(Bundle extras, String textKey, String resKey) {
        CharSequence text = extras.getCharSequence(textKey);
        // An empty text counts as missing, so the resource id is tried next; an id of 0 gives
        // null.
        if (TextUtils.isEmpty(text)) {
            int resId = extras.getInt(resKey, 0);
            text = resId != 0 ? getText(resId) : null;
        }
        return text;
    }

    private void setText(int viewId, CharSequence text) {
        TextView view = (TextView) findViewById(viewId);
        if (view != null) {
            if (text != null) {
                view.setText(text);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Marked dismissed first, before any of the actions and the finish.
        setDismissed(true);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Only the first true flag acts, in the order exit, logout, home; with none set the
            // warning just closes.
            if (extras.getBoolean("DO_EXIT", false)) {
                mLog.debug(TAG, "onClick: exiting the app");
                SyncDrive.sendExitBroadcast(getApplicationContext());
            } else if (extras.getBoolean("DO_LOGOUT", false)) {
                mLog.debug(TAG, "onClick: logging out");
                mLogOutTaskFactory.createLogOutTask(getApplicationContext(), false, null).execute();
            } else if (extras.getBoolean("BACK_TO_MAIN", false)) {
                Intent intent = new Intent(this, MainMenuActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a running main menu and closes the screens
                // above it instead of opening a second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back closes the warning the way its button does.
        onClick(null);
    }

    /**
     * A warning may show in any state of the app but after a crash, even while it starts or
     * exits.
     */
    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState state) {
        return state != ApplicationState.CRASHED;
    }

    /**
     * Whether this warning shows as a dialog over the screen below: when the caller asks for it,
     * or on a large screen.
     */
    protected boolean isDialogTheme() {
        // Example: with no use_dialog_theme extra, a device whose large_screen resource is true
        // gets the dialog theme.
        return getIntent().getBooleanExtra("use_dialog_theme", getResources().getBoolean(R.bool.large_screen));
    }

    /**
     * The theme this instance was created with.
     */
    public final boolean usesDialogTheme() {
        return mDialogTheme;
    }

    /**
     * Whether a screen opened from this warning should show as a dialog too.
     */
    protected final boolean shouldUseDialogTheme() {
        // Also true on a large screen, even when this instance was created full-screen.
        return mDialogTheme || isLargeScreen();
    }
}
