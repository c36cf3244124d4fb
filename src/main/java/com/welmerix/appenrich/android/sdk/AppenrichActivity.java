package com.welmerix.appenrich.android.sdk;

import android.app.Activity;
import android.os.Bundle;

/**
 * Instead of extending {@link Activity}, you can of course instead call
 * {@link Appenrich#onCreate(Activity, Bundle)},
 * {@link Appenrich#onStart(Activity)} and
 * {@link Appenrich#onStop(Activity)}
 * explicitly in your {@link Activity}.
 */
@SuppressWarnings("UnusedDeclaration")
public class AppenrichActivity extends Activity {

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
        // Paired with onStop below; the lifecycle manager counts START and STOP events per
        // activity to detect sessions.
        Appenrich.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Appenrich.onStop(this);
    }
}
