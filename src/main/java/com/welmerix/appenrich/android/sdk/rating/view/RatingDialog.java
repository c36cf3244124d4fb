/*
 * Builds the rate-now-or-later dialog and maps its "remind" view to onRemind and its "rate" view
 * to onRate on one listener. A tap does nothing beyond forwarding the choice.
 */
package com.welmerix.appenrich.android.sdk.rating.view;

import android.app.Activity;
import android.view.View;

/**
 * Asks the user to rate the app now or to be reminded later.
 */
public class RatingDialog extends AppenrichDialog {

    public interface OnChoiceMadeListener {

        void onRemind();

        void onRate();
    }

    /**
     * Only one listener is kept, and setting another replaces it. With none set, a tap has no
     * effect.
     */
    private OnChoiceMadeListener onChoiceMadeListener;

    public RatingDialog(Activity activity) {
        super(activity, "appenrich_rating_now_or_later_dialog");
        setText("title", "appenrich_rating_dialog_title");
        setText("body", "appenrich_rating_dialog_body");

        setText("remind", "appenrich_rating_dialog_later_button").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onChoiceMadeListener != null) {
                    onChoiceMadeListener.onRemind();
                }
            }
        });
        setText("rate", "appenrich_rating_dialog_rate_button").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onChoiceMadeListener != null) {
                    onChoiceMadeListener.onRate();
                }
            }
        });
    }

    public void setOnChoiceMadeListener(OnChoiceMadeListener onChoiceMadeListener) {
        this.onChoiceMadeListener = onChoiceMadeListener;
    }
}
