/*
 * The key is the inherited query plus an ordered list of group names. Adding a name marks the
 * cached hash as stale.
 */
package com.bridato.syncdrive.android.model.gui.description.dto.query;

import java.util.ArrayList;

/**
 * List query for the songs of several song groups (albums, artists or genres) at once, named in
 * the order they were added; the names are part of the key.
 */
public class SongGroupsQueryDto extends ListQueryDto {
    private static final long serialVersionUID = 7209348163620554618L;

    private final ArrayList<String> mSongGroupNames = new ArrayList<String>();

    public SongGroupsQueryDto() {
        super();
    }

    public SongGroupsQueryDto(SongGroupsQueryDto query) {
        super(query);
        // Copies the names into this query's own list, so later additions to either query do not
        // affect the other.
        mSongGroupNames.addAll(query.mSongGroupNames);
    }

    public void addSongGroupName(String songGroupName) {
        // Without this flag, hashCode would keep the value computed before the name was added.
        mNeedsRehash = true;
        mSongGroupNames.add(songGroupName);
    }

    public ArrayList<String> getSongGroupNames() {
        // Returns the live list. Change it only through addSongGroupName, which also flags the
        // hash for recomputation.
        return mSongGroupNames;
    }

    @Override
    public boolean equals(Object obj) {
        // Order counts: ["A","B"] and ["B","A"] are different queries.
        return obj instanceof SongGroupsQueryDto
                && mSongGroupNames.equals(((SongGroupsQueryDto) obj).mSongGroupNames) && super.equals(obj);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(super.toString());
        // Writes one '@' per name, with a null name printing as empty; the names "A" and null give
        // "@A@".
        for (String name : mSongGroupNames) {
            result.append('@');
            if (name != null) {
                result.append(name);
            }
        }
        return result.toString();
    }

    @Override
    public int hashCode() {
        if (mNeedsRehash || mHashCode == 0) {
            mHashCode = toString().hashCode();
            mNeedsRehash = false;
        }
        return mHashCode;
    }
}
