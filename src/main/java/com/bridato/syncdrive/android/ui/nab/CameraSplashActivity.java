/*
 * Changes only the phone-number check of the tablet splash: hasMDNChanged always reports no
 * change, so whatever the splash does on a changed number never happens here.
 */
package com.bridato.syncdrive.android.ui.nab;

/**
 * Splash of a camera build: like the tablet splash, the user signs in with a user name, and a
 * camera has no phone number whose change would reset the app.
 */
public class CameraSplashActivity extends NabTabletSplashActivity {

    @Override
    protected boolean hasMDNChanged() {
        return false;
    }
}
