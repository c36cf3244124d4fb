/*
 * Holds the include and exclude rule lists for one content type, with flags caching whether each
 * list is non-empty for isExcluded.
 */
package com.bridato.syncdrive.android.model.configuration;

import java.util.ArrayList;

class ExcludePathsHelper$RuleListRefs {

    final ArrayList<ExcludePathsHelper$Rule> includeRules = new ArrayList<ExcludePathsHelper$Rule>();
    final ArrayList<ExcludePathsHelper$Rule> excludeRules = new ArrayList<ExcludePathsHelper$Rule>();
    boolean hasIncludeRules = false;
    boolean hasExcludeRules = false;
}
