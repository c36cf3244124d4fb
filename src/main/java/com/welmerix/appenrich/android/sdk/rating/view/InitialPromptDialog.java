package com.welmerix.appenrich.android.sdk.rating.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.welmerix.appenrich.android.sdk.Views;

/**
 * First prompt of the rating flow: does the user like the app, yes or no.
 */
public class InitialPromptDialog extends Dialog {

    public interface OnChoiceMadeListener {

        void onYes();

        void onNo();
    }

    private OnChoiceMadeListener onChoiceMadeListener;

    public InitialPromptDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Views.findLayoutIdByName(activity, "appenrich_rating_initial_dialog"));

        findViewById(Views.findViewIdByName(activity, "yes")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onChoiceMadeListener != null) {
                    onChoiceMadeListener.onYes();
                }
            }
        });
        findViewById(Views.findViewIdByName(activity, "no")).setOnClickListener(new View.OnClickListener() {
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
