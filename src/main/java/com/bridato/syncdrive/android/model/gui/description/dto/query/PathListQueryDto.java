/*
 * Extends ListQueryDto's equality and cached hash with one path. The hash is derived from
 * toString, so equal queries hash alike.
 */
package com.bridato.syncdrive.android.model.gui.description.dto.query;

import android.text.TextUtils;

/**
 * List query for the content of one folder, given by its path; the path is part of the key, so
 * two folders never share a cached list.
 */
public class PathListQueryDto extends ListQueryDto {
    private static final long serialVersionUID = 3154271829640981022L;

    private String mPath;

    public PathListQueryDto(String path) {
        super();
        mPath = path;
    }

    /**
     * Copies the list query fields the ListQueryDto copy does, and the path.
     */
    public PathListQueryDto(PathListQueryDto query) {
        super(query);
        mPath = query.mPath;
    }

    public String getPath() {
        return mPath;
    }

    @Override
    public boolean equals(Object obj) {
        // A null path equals only another null path, and the inherited fields must match too.
        return obj instanceof PathListQueryDto && TextUtils.equals(mPath, ((PathListQueryDto) obj).mPath)
                && super.equals(obj);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(super.toString());
        result.append('@');
        // A null path and an empty path both print as nothing after '@', so their hashes match
        // even though equals tells them apart.
        if (!TextUtils.isEmpty(mPath)) {
            result.append(mPath);
        }
        return result.toString();
    }

    @Override
    public int hashCode() {
        // Cached in the inherited fields, with 0 treated as not yet computed, so a string whose
        // hash is 0 is recomputed on every call.
        if (mNeedsRehash || mHashCode == 0) {
            mHashCode = toString().hashCode();
            mNeedsRehash = false;
        }
        return mHashCode;
    }
}
