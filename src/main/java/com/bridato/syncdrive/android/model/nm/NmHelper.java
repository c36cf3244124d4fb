/*
 * Builds an NMOperationFactory. It creates a new NmConfiguration, wraps the Android platform built
 * from that configuration in an AtpPlatform, and hands the same configuration instance to the
 * factory, so the platform and the factory read one set of values.
 */
package com.bridato.syncdrive.android.model.nm;

import android.content.Context;

import com.bridato.lcc.nm.NMOperationFactory;
import com.bridato.lcc.platform.android.AndroidPlatformFactory;
import com.bridato.syncdrive.android.model.atp.AtpPlatform;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.util.Log;

public class NmHelper {

    /**
     * When set, the platform's HTTP connection is configured for debugging requests
     */
    private static boolean debugEnabled = false;

    /**
     * Each call constructs its own NmConfiguration, so the log level and user agent reflect the
     * Log and Client state at the time of the call.
     */
    public static NMOperationFactory createOperationFactory(Context context, ApiConfigManager apiConfigManager,
                                                            Log log, Client client) {
        NmConfiguration configuration =
                new NmConfiguration(apiConfigManager, log, client);
        AtpPlatform platform = new AtpPlatform(AndroidPlatformFactory.createPlatform(context, configuration), log, client);

        if (debugEnabled) {
            platform.configureHttpConnection();
        }

        // The configuration given to the platform is passed again here; the two trailing arguments
        // are null.
        return new NMOperationFactory(platform, configuration, null, null);
    }
}
