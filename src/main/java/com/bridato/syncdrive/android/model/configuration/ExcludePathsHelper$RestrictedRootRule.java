/*
 * Matches paths that begin with the root prefix and have exactly as many slashes as it, so only
 * direct children count; for example "/sdcard/dcim/" (3 slashes) matches "/sdcard/dcim/a.jpg" but
 * not "/sdcard/dcim/x/a.jpg"; null or empty paths match.
 */
package com.bridato.syncdrive.android.model.configuration;

import android.text.TextUtils;

abstract class ExcludePathsHelper$RestrictedRootRule extends ExcludePathsHelper$Rule {
    public ExcludePathsHelper$RestrictedRootRule(String pattern, boolean isInclude) {
        super(pattern, isInclude, true, true, false);
    }

    @Override
    public boolean matches(String filePath) {
        return (TextUtils.isEmpty(filePath)
                || (filePath.startsWith(pattern) && this.slashCount == countSlashes(filePath)));
    }
}
