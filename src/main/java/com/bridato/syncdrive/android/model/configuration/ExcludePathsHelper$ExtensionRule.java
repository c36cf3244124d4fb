/*
 * Matches a path that ends with the lowercased pattern, such as ".jpg", and treats a null or empty
 * path as a match; the extension flag is set.
 */
package com.bridato.syncdrive.android.model.configuration;

import android.text.TextUtils;

abstract class ExcludePathsHelper$ExtensionRule extends ExcludePathsHelper$Rule {
    public ExcludePathsHelper$ExtensionRule(String pattern, boolean isInclude) {
        super(pattern, isInclude, false, false, true);
    }

    @Override
    public boolean matches(String filePath) {
        return (TextUtils.isEmpty(filePath) || filePath.endsWith(pattern));
    }
}
