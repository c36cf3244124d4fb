/*
 * Adds the search text and the folder path to ListQueryDto's key. The repository name goes through
 * the inherited setter, so its part in equality rests on ListQueryDto.
 */
package com.bridato.syncdrive.android.model.gui.description.dto.query;

import android.text.TextUtils;

/**
 * List query for the items matching a search text, optionally within a folder path and a
 * repository; the text and path are part of the key.
 */
public class SearchQueryDto extends ListQueryDto {
    private static final long serialVersionUID = -4530176237619325537L;

    private String mQueryName;
    private String mSearchPath;

    /**
     * Takes the item type of the given query.
     */
    public SearchQueryDto(QueryDto query, String queryName, String searchPath, String repoName) {
        super(query);
        mQueryName = queryName;
        mSearchPath = searchPath;
        setRepoName(repoName);
    }

    public SearchQueryDto(SearchQueryDto query) {
        super(query);
        mQueryName = query.mQueryName;
        mSearchPath = query.mSearchPath;
    }

    public String getQueryName() {
        return mQueryName;
    }

    @Override
    public boolean equals(Object obj) {
        // Both the text and the path must match, null matching only null, before the inherited
        // fields are compared.
        return obj instanceof SearchQueryDto && TextUtils.equals(mQueryName, ((SearchQueryDto) obj).mQueryName)
                && TextUtils.equals(mSearchPath, ((SearchQueryDto) obj).mSearchPath) && super.equals(obj);
    }

    @Override
    public String toString() {
        // Each field sits behind its own '@'. An empty text with path "a" ends in "@@a", while
        // text "a" with no path ends in "@a@", so the two keys differ.
        StringBuilder result = new StringBuilder(super.toString());
        result.append('@');
        if (!TextUtils.isEmpty(mQueryName)) {
            result.append(mQueryName);
        }
        result.append('@');
        if (!TextUtils.isEmpty(mSearchPath)) {
            result.append(mSearchPath);
        }
        return result.toString();
    }

    @Override
    public int hashCode() {
        // Recomputed from toString when flagged stale or still 0, and cached otherwise.
        if (mNeedsRehash || mHashCode == 0) {
            mHashCode = toString().hashCode();
            mNeedsRehash = false;
        }
        return mHashCode;
    }
}
