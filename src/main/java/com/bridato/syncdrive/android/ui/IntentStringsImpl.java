/*
 * Builds three intent action strings by appending a fixed suffix to the package name from
 * PackageNameHelper, so each string is specific to the running package.
 */
package com.bridato.syncdrive.android.ui;

import com.bridato.syncdrive.android.model.IntentStrings;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class IntentStringsImpl implements IntentStrings {

    private final PackageNameHelper packageNameHelper;

    @Inject
    public IntentStringsImpl(PackageNameHelper packageNameHepler) {
        packageNameHelper = packageNameHepler;
    }

    @Override
    public final String getPrimaryIntentString() {
        // For example, a package name of a.b yields a.b.UPLOAD_STATUS; the other two getters
        // follow the same pattern.
        return packageNameHelper.getPackageName() + ".UPLOAD_STATUS";
    }

    @Override
    public final String getSecondaryIntentString() {
        return packageNameHelper.getPackageName() + ".DOWNLOAD_STATUS";
    }

    @Override
    public final String getTertiaryIntentString() {
        return packageNameHelper.getPackageName() + ".RESTORE_CANCELLATION";
    }
}
