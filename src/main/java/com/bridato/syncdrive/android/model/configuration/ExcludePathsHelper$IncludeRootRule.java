/*
 * Include-side root rule; matches inverts the parent, so it returns true only for paths not
 * starting with the root prefix.
 */
package com.bridato.syncdrive.android.model.configuration;

class ExcludePathsHelper$IncludeRootRule extends ExcludePathsHelper$RootRule {
    public ExcludePathsHelper$IncludeRootRule(String pattern) {
        super(pattern, true);
    }

    @Override
    public final boolean matches(String filePath) {
        return !super.matches(filePath);
    }
}
