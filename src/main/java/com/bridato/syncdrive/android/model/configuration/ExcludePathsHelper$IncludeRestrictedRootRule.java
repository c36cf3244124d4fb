/*
 * Include-side restricted root rule; matches returns true when the path lies outside the root
 * prefix or sits at another slash depth.
 */
package com.bridato.syncdrive.android.model.configuration;

class ExcludePathsHelper$IncludeRestrictedRootRule extends ExcludePathsHelper$RestrictedRootRule {
    public ExcludePathsHelper$IncludeRestrictedRootRule(String pattern) {
        super(pattern, true);
    }

    @Override
    public final boolean matches(String filePath) {
        return !super.matches(filePath);
    }
}
