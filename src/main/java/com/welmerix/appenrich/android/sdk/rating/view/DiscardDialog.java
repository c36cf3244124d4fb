/*
 * Builds a feedback dialog with a text field and two buttons, and forwards the user's choice to
 * one listener. The field's text is passed along only when the user sends.
 */
package com.welmerix.appenrich.android.sdk.rating.view;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

/**
 * Shown to a user who does not like the app: asks what to improve, to send or cancel.
 */
public class DiscardDialog extends AppenrichDialog {

    public interface OnChoiceMadeListener {

        void onSend(String message);

        void onCancel();
    }

    /**
     * Holds at most one listener; a later setOnChoiceMadeListener call replaces it. While it is
     * null, both buttons do nothing.
     */
    private OnChoiceMadeListener onChoiceMadeListener;

    public DiscardDialog(Activity activity) {
        super(activity, "appenrich_rating_discard_dialog");
        setText("discard_dialog_title", "appenrich_rating_discard_dialog_title");
        setText("discard_dialog_body", "appenrich_rating_discard_dialog_body");
        final EditText message = view("discard_message");
        message.setHint(string("appenrich_rating_discard_dialog_text_hint"));

        setText("send", "appenrich_rating_discard_dialog_send_button").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onChoiceMadeListener != null) {
                    // The text is read at tap time, so whatever the field holds then is sent; an
                    // empty field gives an empty string.
                    onChoiceMadeListener.onSend(message.getText().toString());
                }
            }
        });
        setText("cancel", "appenrich_cancel").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onChoiceMadeListener != null) {
                    onChoiceMadeListener.onCancel();
                }
            }
        });
    }

    public void setOnChoiceMadeListener(OnChoiceMadeListener onChoiceMadeListener) {
        this.onChoiceMadeListener = onChoiceMadeListener;
    }
}
