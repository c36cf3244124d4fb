/*
 * Include-side substring rule whose matches inverts the parent, so true means the path lacks the
 * pattern and a null or empty path gives false.
 */
package com.bridato.syncdrive.android.model.configuration;

class ExcludePathsHelper$IncludeContainsRule extends ExcludePathsHelper$ContainsRule {
    public ExcludePathsHelper$IncludeContainsRule(String pattern) {
        super(pattern, true);
    }

    @Override
    public final boolean matches(String filePath) {
        return !super.matches(filePath);
    }
}
