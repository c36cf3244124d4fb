/*
 * Include-side suffix rule; matches inverts the parent, so it returns true when the path does not
 * end with the pattern.
 */
package com.bridato.syncdrive.android.model.configuration;

class ExcludePathsHelper$IncludeExtensionRule extends ExcludePathsHelper$ExtensionRule {
    public ExcludePathsHelper$IncludeExtensionRule(String pattern) {
        super(pattern, true);
    }

    @Override
    public final boolean matches(String filePath) {
        return !super.matches(filePath);
    }
}
