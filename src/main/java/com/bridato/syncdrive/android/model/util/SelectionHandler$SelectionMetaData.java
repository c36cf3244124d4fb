/*
 * Plain counters filled in one pass by SelectionHandler.getSelectionMetaData; each item raises at
 * most one kind counter.
 */
package com.bridato.syncdrive.android.model.util;

/**
 * Counts of the selected items by kind.
 */
public class SelectionHandler$SelectionMetaData {
    public int pictureCount;
    public int videoCount;
    public int songCount;
    public int documentCount;
    public int notSupportedCount;
    public int folderCount;
    public int albumCount;
    public int playlistCount;
    public int galleryCount;
    public int storyCount;
    public int contactCount;
    public int groupCount;
    /**
     * Raised for every selected item, even one of no listed kind, so it can exceed the sum of the
     * kind counters.
     */
    public int totalCount;

    public final int getTotalCount() {
        return totalCount;
    }
}
