/*
 * Holder of a playlist page, filled through setters: its elements, its own links and the total
 * item count, which can exceed the number of elements on this page. The lists stay null until set.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Link;

import java.util.List;

/**
 * One page of a playlist's items, the playlist's own links and its total item count.
 */
public class PlaylistNode {

    private List<PlaylistElement> elements;
    private List<Link> links;
    private int totalCount;

    public final List<PlaylistElement> getElements() {
        return elements;
    }

    public final void setElements(List<PlaylistElement> elements) {
        this.elements = elements;
    }

    public final List<Link> getLinks() {
        return links;
    }

    public final void setLinks(List<Link> links) {
        this.links = links;
    }

    public final int getTotalCount() {
        return totalCount;
    }

    public final void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
