/*
 * Exclude-side rule that matches paths directly under its root prefix at the same slash depth.
 */
package com.bridato.syncdrive.android.model.configuration;

class ExcludePathsHelper$ExcludeRestrictedRootRule extends ExcludePathsHelper$RestrictedRootRule {
    public ExcludePathsHelper$ExcludeRestrictedRootRule(String pattern) {
        super(pattern, false);
    }
}
