/*
 * Exclude-side substring rule that keeps the parent match and passes isInclude false.
 */
package com.bridato.syncdrive.android.model.configuration;

class ExcludePathsHelper$ExcludeContainsRule extends ExcludePathsHelper$ContainsRule {
    public ExcludePathsHelper$ExcludeContainsRule(String pattern) {
        super(pattern, false);
    }
}
