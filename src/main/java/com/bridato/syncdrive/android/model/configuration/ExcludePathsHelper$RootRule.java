/*
 * Matches any path that begins with the lowercased root prefix, at any depth below it; null or
 * empty paths also match, and the root flag is set.
 */
package com.bridato.syncdrive.android.model.configuration;

import android.text.TextUtils;

abstract class ExcludePathsHelper$RootRule extends ExcludePathsHelper$Rule {
    public ExcludePathsHelper$RootRule(String pattern, boolean isInclude) {
        super(pattern, isInclude, true, false, false);
    }

    @Override
    public boolean matches(String filePath) {
        return (TextUtils.isEmpty(filePath) || filePath.startsWith(pattern));
    }
}
