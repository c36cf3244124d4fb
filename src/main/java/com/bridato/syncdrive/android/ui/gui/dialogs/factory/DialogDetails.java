package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.Activity;
import android.content.DialogInterface.OnClickListener;
import android.graphics.drawable.Drawable;
import android.widget.CompoundButton.OnCheckedChangeListener;
import com.bridato.syncdrive.android.ui.R;

/**
 * Holds what one dialog shows: type, texts, button listeners and an optional checkbox. Title and
 * icon fall back to values derived from the type when not set.
 */
public class DialogDetails {

    public enum MessageType {

        ERROR,

        WARNING,

        INFORMATION,

        SUCCESS;
    }

    private Activity activity;
    private MessageType type;
    private String title;
    private Drawable icon;
    private String message;
    private String secondaryMessage;
    private String firstButtonText;
    private String secondButtonText;
    private String thirdButtonText;
    private OnClickListener firstButtonListener;
    private OnClickListener secondButtonListener;
    private OnClickListener thirdButtonListener;
    private String checkboxText;
    private OnCheckedChangeListener checkedChangeListener;
    private boolean cancelable = true;

    /**
     * Full constructor: the texts and listeners of up to three buttons, then the check box.
     */
    public DialogDetails(Activity activity, MessageType type, String title, String message,
            String firstButtonText, OnClickListener firstButtonListener, String secondButtonText,
            OnClickListener secondButtonListener, String thirdButtonText,
            OnClickListener thirdButtonListener, String checkboxText,
            OnCheckedChangeListener checkedChangeListener) {
        this.activity = activity;
        this.type = type;
        this.title = title;
        this.message = message;
        this.firstButtonText = firstButtonText;
        this.secondButtonText = secondButtonText;
        this.thirdButtonText = thirdButtonText;
        this.firstButtonListener = firstButtonListener;
        this.secondButtonListener = secondButtonListener;
        this.thirdButtonListener = thirdButtonListener;
        this.checkboxText = checkboxText;
        this.checkedChangeListener = checkedChangeListener;
    }

    /**
     * @param activity Dialog activity
     * @param type dialog type (Information, warning, error, success)
     * @param title message title
     * @param message message content
     * @param firstButtonText first button text
     * @param firstButtonListener first button click listener
     */
    public DialogDetails(Activity activity, MessageType type, String title, String message,
            String firstButtonText, OnClickListener firstButtonListener) {
        this(activity, type, title, message, firstButtonText, firstButtonListener, null,
                null, null, null, null, null);
    }

    /**
     * @param activity Dialog activity
     * @param type dialog type (Information, warning, error, success)
     * @param title message title
     * @param message message content
     * @param firstButtonText first button text
     * @param firstButtonListener first button click listener
     * @param secondButtonText second button text
     * @param secondButtonListener second button click listener
     */
    public DialogDetails(Activity activity, MessageType type, String title, String message,
            String firstButtonText, OnClickListener firstButtonListener,
            String secondButtonText,
            OnClickListener secondButtonListener) {
        this(activity, type, title, message, firstButtonText, firstButtonListener,
                secondButtonText, secondButtonListener, null, null, null, null);
    }

    /**
     * @return activity
     */
    public final Activity getActivity() {
        return this.activity;
    }

    /**
     * @return message title
     */
    public final String getTitle() {

        // An explicit title always wins over the type-based default.
        if (this.title != null) {
            return this.title;
        }

        // A null type with a null title throws NullPointerException from the switch.
        switch (this.type) {
            case WARNING:
                return this.activity.getString(R.string.dialog_title_warning_default);

            case ERROR:
                return this.activity.getString(R.string.dialog_title_error_default);

            case INFORMATION:
                return this.activity.getString(R.string.dialog_title_information_default);

            // SUCCESS has no default title, so a SUCCESS dialog must be given an explicit title or
            // this throws.
            default:
                throw new UnsupportedOperationException("review DialogType");
        }
    }

    /**
     * @return message text
     */
    public final String getMessage() {
        return this.message;
    }

    /**
     * @return message icon determines by the message type
     */
    public final Drawable getIcon() {
        // The icon field is never assigned in this class, so this branch is reached only if a
        // subclass or reflection sets it.
        if (this.icon != null) {
            return this.icon;
        }

        Drawable drawable;
        // ERROR, WARNING and INFORMATION share one drawable; only SUCCESS differs.
        switch (this.type) {
            case ERROR:
            case WARNING:
            case INFORMATION:
                drawable = this.activity.getResources().getDrawable(
                          R.drawable.ic_0248);
                break;
            case SUCCESS:
                drawable = this.activity.getResources().getDrawable(
                          R.drawable.ic_021a);
                break;
            default:
                throw new UnsupportedOperationException("review DialogType");
        }
        return drawable;
    }

    /**
     * @return secondary message text
     */
    public final String getSecondaryMessage() {
        return this.secondaryMessage;
    }

    /**
     * @return text for the second button. <code>null</code> if only one button should be displayed
     */
    public final String getSecondButtonText() {
        return this.secondButtonText;
    }

    /**
     * @return text for the first button. <code>null</code> if no button should be displayed
     */
    public final String getThirdButtonText() {
        return this.thirdButtonText;
    }

    public final String getFirstButtonText() {
        return this.firstButtonText;
    }

    /**
     * @return click event listener for the first button
     */
    public final OnClickListener getFirstButtonListener() {
        return this.firstButtonListener;
    }

    /**
     * @return click event listener for the third button
     */
    public final OnClickListener getThirdButtonListener() {
        return this.thirdButtonListener;
    }

    /**
     * @return click event listener for the second button
     */
    public final OnClickListener getSecondButtonListener() {
        return this.secondButtonListener;
    }

    /**
     * @param firstButtonListener sets click event listener for the first button
     */
    public final void setFirstButtonListener(OnClickListener firstButtonListener) {
        this.firstButtonListener = firstButtonListener;
    }

    /**
     * @param secondButtonListener sets click event listener for the second button
     */
    public final void setSecondButtonListener(OnClickListener secondButtonListener) {
        this.secondButtonListener = secondButtonListener;
    }

    public final String getCheckboxText() {
        return this.checkboxText;
    }

    public final OnCheckedChangeListener getCheckedChangeListener() {
        return this.checkedChangeListener;
    }
}
