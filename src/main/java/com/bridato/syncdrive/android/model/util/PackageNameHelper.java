/*
 * Reads the app's own package name, and the version code and name from the PackageManager entry
 * for that name. Each version getter looks the package up again. A failed lookup gives -1 or null
 * instead of throwing.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's package name, used as the prefix of its own intent actions, and its version.
 */
@Singleton
public class PackageNameHelper {

    private final Context context;

    @Inject
    public PackageNameHelper(Context context) {
        this.context = context;
    }

    public final String getPackageName() {
        return context.getPackageName();
    }

    /** The installed version code, -1 when the package can not be read. */
    public final int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionCode : -1;
    }

    public final String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionName : null;
    }

    private PackageInfo getPackageInfo() {
        try {
            // Flags 0: only the basic package info is needed for the version fields.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
