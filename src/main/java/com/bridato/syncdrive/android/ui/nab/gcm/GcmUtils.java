/*
 * Singleton holder, filled by constructor injection, for the application Context and a Log, plus
 * the public request code to pass when asking Play Services to resolve an error.
 */
package com.bridato.syncdrive.android.ui.nab.gcm;

import android.content.Context;

import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GcmUtils {

    public final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private Context mContext;

    private Log mLog;

    private static final String TAG = GcmUtils.class.getSimpleName();

    @Inject
    public GcmUtils(Context context, Log log) {
        mContext = context;
        mLog = log;
    }

}
