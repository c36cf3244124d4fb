package com.bridato.syncdrive.android.model.configuration;

import android.content.res.Resources;
import android.os.Build;

import com.bridato.syncdrive.android.model.R;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Describes this device for the client: a platform (device type) taken from the isTablet resource,
 * an identifier in the form manufacturer/model, and the user agent the application sets.
 */
@Singleton
public class Client {

    private String userAgent;

    private final String deviceType;

    private final String deviceName;

    @Inject
    public Client(Resources resources) {
        boolean tabletAvail = resources.getBoolean(R.bool.isTablet);
        deviceType = (tabletAvail) ? "TABLET" : "HANDSET";
        String model = android.os.Build.MODEL;
        // Falls back from MODEL to DEVICE to PRODUCT when a value is null or empty, for example
        // "Maker/" plus the first non-empty one.
        if (model == null || model.length() == 0) {
            model = android.os.Build.DEVICE;
            if (model == null || model.length() == 0) {
                model = android.os.Build.PRODUCT;
            }
        }
        deviceName = android.os.Build.MANUFACTURER + "/" + model;
    }

    public final String getClientPlatform() {
        return deviceType;
    }

    public final String getClientIdentifier() {
        return deviceName;
    }

    public final String getUserAgent() {
        return userAgent;
    }

    public final void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
    }
}
