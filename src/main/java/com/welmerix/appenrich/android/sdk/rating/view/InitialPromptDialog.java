/*
 * Builds a yes/no dialog and reports the tap to a single listener; the click handlers do nothing
 * but forward the choice.
 */
package com.welmerix.appenrich.android.sdk.rating.view;

import android.app.Activity;
import android.view.View;

/**
 * First prompt of the rating flow: does the user like the app, yes or no.
 */
public class InitialPromptDialog extends AppenrichDialog {

    public interface OnChoiceMadeListener {

        void onYes();

        void onNo();
    }

    /**
     * Replaced by each setOnChoiceMadeListener call. While it is null, taps on either button are
     * ignored.
     */
    private OnChoiceMadeListener onChoiceMadeListener;

    public InitialPromptDialog(Activity activity) {
        super(activity, "appenrich_rating_initial_dialog");
        setText("initial_dialog_title", "appenrich_rating_initial_dialog_title");
        setText("inital_dialog_body", "appenrich_rating_initial_dialog_body");

        // Each button's text comes from setText, and the click handler is attached to the view
        // that setText returns for that view name.
        setText("yes", "appenrich_yes").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onChoiceMadeListener != null) {
                    onChoiceMadeListener.onYes();
                }
            }
        });
        setText("no", "appenrich_no").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onChoiceMadeListener != null) {
                    onChoiceMadeListener.onNo();
                }
            }
        });
    }

    public void setOnChoiceMadeListener(OnChoiceMadeListener onChoiceMadeListener) {
        this.onChoiceMadeListener = onChoiceMadeListener;
    }
}
