/*
 * Builds a new AndroidPlatform on every call, so each caller gets its own lazily created services.
 */
package com.bridato.lcc.platform.android;

import android.content.Context;

import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.Platform;

public class AndroidPlatformFactory {

    public static Platform createPlatform(Context context, Configuration configuration) {
        return new AndroidPlatform(context, configuration);
    }
}
