/*
 * Base for path-matching rules: it stores a lowercased pattern plus kind flags, compares rules by
 * those fields and leaves the test to subclasses. Because only the pattern is lowered here,
 * callers must pass lowercased paths to matches, as isExcluded does.
 */
package com.bridato.syncdrive.android.model.configuration;

abstract class ExcludePathsHelper$Rule {
    protected final String pattern;
    protected final boolean isInclude;
    protected final boolean isRootRule;
    protected final boolean isRestrictedRoot;
    protected final boolean isExtensionRule;
    protected final int slashCount;

    public ExcludePathsHelper$Rule(String pattern, boolean isInclude, boolean isRootRule,
            boolean isRestrictedRoot, boolean isExtensionRule) {
        super();
        this.pattern = pattern.toLowerCase();
        this.isInclude = isInclude;
        this.isRootRule = isRootRule;
        this.isRestrictedRoot = isRestrictedRoot;
        this.isExtensionRule = isExtensionRule;
        // Counted only for restricted root rules, from the raw pattern, since lowercasing does not
        // change slashes; "/sdcard/dcim/" gives 3.
        slashCount = this.isRestrictedRoot ? countSlashes(pattern) : 0;
    }

    @Override
    public boolean equals(Object o) {
        // Identity comes first; otherwise rules are equal when all flags and the pattern agree,
        // which lets parseRuleDefs skip duplicate root rules through contains.
        boolean eq = super.equals(o);
        if (!eq && o instanceof ExcludePathsHelper$Rule) {
            ExcludePathsHelper$Rule other = (ExcludePathsHelper$Rule) o;
            if (other.isInclude == isInclude && other.isRootRule == isRootRule
                    && other.isRestrictedRoot == isRestrictedRoot
                    && other.isExtensionRule == isExtensionRule
                    && other.pattern.equals(pattern)) {
                eq = true;
            }
        }
        return eq;
    }

    @Override
    public String toString() {
        return String.format("%s[mask=%s]",
                getClass().getSimpleName(), pattern);
    }

    /**
     * Counts '/' as the length lost when they are removed, e.g. "/a/b/" is 5 minus 2, giving 3.
     */
    protected static int countSlashes(String path) {
        //Inefficient way of counting slashes can be improved if
        //needed
        return path.length() - path.replace("/", "").length();
    }

    public abstract boolean matches(String filePath);
}
