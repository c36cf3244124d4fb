/*
 * Exclude-side rule that matches every path starting with its root prefix.
 */
package com.bridato.syncdrive.android.model.configuration;

class ExcludePathsHelper$ExcludeRootRule extends ExcludePathsHelper$RootRule {
    public ExcludePathsHelper$ExcludeRootRule(String pattern) {
        super(pattern, false);
    }
}
