/*
 * An immutable pair naming one app that can take the default SMS role, with a readable form for
 * lists and logs.
 */
package com.bridato.syncdrive.android.model.sms;

/**
 * An app that can be the default SMS app.
 */
public class SmsApplication$SmsApplicationData {

    public final String applicationName;

    public final String packageName;

    public SmsApplication$SmsApplicationData(String applicationName, String packageName) {
        this.applicationName = applicationName;
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return applicationName + " (" + packageName + ")";
    }
}
