/*
 * A Runnable that returns a chosen local file to whoever started the activity. It turns the stored
 * path into a file URI, sets it as the result with RESULT_OK, then finishes the activity.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

class DataViewFragment$10 implements Runnable {
    final Activity activity;
    final String path;
    final DataViewFragment fragment;

    DataViewFragment$10(DataViewFragment fragment, String path, Activity activity) {
        this.fragment = fragment;
        this.path = path;
        this.activity = activity;
    }

    @Override
    public void run() {
        Uri uri = Uri.parse("file://" + this.path);
        Intent intent = new Intent();
        intent.setData(uri);
        // The caller receives the file URI as the intent data.
        this.activity.setResult(Activity.RESULT_OK, intent);
        this.activity.finish();
    }
}
