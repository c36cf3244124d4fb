package com.welmerix.appenrich.android.sdk;

import android.app.ListActivity;
import android.os.Bundle;

/**
 * Instead of extending {@link ListActivity}, you can of course instead call
 * {@link Appenrich#onCreate(Activity, Bundle)},
 * {@link Appenrich#onStart(Activity)} and
 * {@link Appenrich#onStop(Activity)}
 * explicitly in your {@link ListActivity}.
 */
@SuppressWarnings("UnusedDeclaration")
public class AppenrichListActivity extends ListActivity {

    /**
     * Each hook calls super first, then forwards to Appenrich.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Appenrich.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Must be matched by onStop so the lifecycle manager can close the START/STOP pair for
        // this instance.
        Appenrich.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Appenrich.onStop(this);
    }
}
