/*
 * Gives the rating dialogs shared setup: a window without a title whose content comes from a
 * layout found by name, plus helpers that look up views and strings by name, so subclasses need no
 * generated resource IDs.
 */
package com.welmerix.appenrich.android.sdk.rating.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.welmerix.appenrich.android.sdk.Views;

/**
 * Base of the rating dialogs: layouts, views and strings are found by name in the app's
 * resources, and the texts are set here from the appenrich_* strings.
 */
abstract class AppenrichDialog extends Dialog {

    final Activity activity;

    AppenrichDialog(Activity activity, String layoutName) {
        super(activity);
        this.activity = activity;
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Views.findLayoutIdByName(activity, layoutName));
    }

    @SuppressWarnings("unchecked")
    final <V extends View> V view(String idName) {
        // The cast is unchecked: asking for the wrong view type fails with ClassCastException at
        // the caller.
        return (V) findViewById(Views.findViewIdByName(activity, idName));
    }

    final String string(String stringName) {
        return Views.findStringByName(activity, stringName);
    }

    final TextView setText(String idName, String stringName) {
        TextView textView = view(idName);
        textView.setText(string(stringName));
        return textView;
    }
}
