/*
 * Matches any path that contains the lowercased pattern anywhere, and treats a null or empty path
 * as a match; no root or extension flags are set.
 */
package com.bridato.syncdrive.android.model.configuration;

import android.text.TextUtils;

abstract class ExcludePathsHelper$ContainsRule extends ExcludePathsHelper$Rule {
    public ExcludePathsHelper$ContainsRule(String pattern, boolean isInclude) {
        super(pattern, isInclude, false, false, false);
    }

    @Override
    public boolean matches(String filePath) {
        return (TextUtils.isEmpty(filePath) || filePath.contains(pattern));
    }
}
