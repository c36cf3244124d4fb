/*
 * Exclude-side suffix rule that reports a match when the path ends with its pattern.
 */
package com.bridato.syncdrive.android.model.configuration;

class ExcludePathsHelper$ExcludeExtensionRule extends ExcludePathsHelper$ExtensionRule {
    public ExcludePathsHelper$ExcludeExtensionRule(String pattern) {
        super(pattern, false);
    }
}
