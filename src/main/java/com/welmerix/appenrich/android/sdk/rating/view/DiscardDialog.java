package com.welmerix.appenrich.android.sdk.rating.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.welmerix.appenrich.android.sdk.Views;

/**
 * Shown to a user who does not like the app: asks what to improve, to send or cancel.
 */
public class DiscardDialog extends Dialog {

    public interface OnChoiceMadeListener {

        void onSend(String message);

        void onCancel();
    }

    private OnChoiceMadeListener onChoiceMadeListener;

    public DiscardDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Views.findLayoutIdByName(activity, "appenrich_rating_discard_dialog"));

        final EditText message = (EditText) findViewById(Views.findViewIdByName(activity, "discard_message"));

        findViewById(Views.findViewIdByName(activity, "send")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onChoiceMadeListener != null) {
                    onChoiceMadeListener.onSend(message.getText().toString());
                }
            }
        });
        findViewById(Views.findViewIdByName(activity, "cancel")).setOnClickListener(new View.OnClickListener() {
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
