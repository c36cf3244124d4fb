package com.welmerix.appenrich.android.sdk.rating.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.welmerix.appenrich.android.sdk.Views;

/**
 * Asks the user to rate the app now or to be reminded later.
 */
public class RatingDialog extends Dialog {

    public interface OnChoiceMadeListener {

        void onRemind();

        void onRate();
    }

    private OnChoiceMadeListener onChoiceMadeListener;

    public RatingDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Views.findLayoutIdByName(activity, "appenrich_rating_now_or_later_dialog"));

        findViewById(Views.findViewIdByName(activity, "remind")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onChoiceMadeListener != null) {
                    onChoiceMadeListener.onRemind();
                }
            }
        });
        findViewById(Views.findViewIdByName(activity, "rate")).setOnClickListener(new View.OnClickListener() {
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
