/*
 * Holder of one page of definitions and the overall count; totalCount can exceed the size of the
 * page, and the list is null until set.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req;

import java.util.List;

/**
 * One page of the user's playlist definitions and how many there are in all.
 */
public class PlaylistDefinitions {

    private List<PlaylistDefinition> definitions;
    private int totalCount;

    public final List<PlaylistDefinition> getDefinitions() {
        return definitions;
    }

    public final void setDefinitions(List<PlaylistDefinition> definitions) {
        this.definitions = definitions;
    }

    public final int getTotalCount() {
        return totalCount;
    }

    public final void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
