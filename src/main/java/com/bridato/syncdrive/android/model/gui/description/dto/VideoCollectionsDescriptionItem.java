/*
 * A video playlist group item. Its title is its collection name and its identity is its group uid,
 * and it reports the key "video" and the type VIDEO_PLAYLIST.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;

public class VideoCollectionsDescriptionItem extends GroupDescriptionItem {

    private static final long serialVersionUID = 1L;

    public VideoCollectionsDescriptionItem() {
        super();
    }

    @Override
    public boolean equals(Object other1) {
        if (other1 instanceof VideoCollectionsDescriptionItem) {
            VideoCollectionsDescriptionItem other = (VideoCollectionsDescriptionItem) other1;
            // Equality rests only on the group uid. If this item's uid is null, the call throws
            // NullPointerException, and objects of any other class are never equal.
            return mGroupUid.equals(other.getGroupUID());
        } else {
            return false;
        }
    }

    @Override
    public void setGroupUID(String aUid) {
        mGroupUid = aUid;
    }

    @Override
    public String getDisplayedTitle() {
        return getCollectionName();
    }

    @Override
    public int getNumberOfElements() {
        return mNumberOfElements;
    }

    @Override
    public void setNumberOfElements(int aNumberOfElements) {
        mNumberOfElements = aNumberOfElements;
    }

    @Override
    public void acceptVisitor(DescriptionVisitor vis, ViewHolder viewHolder) {
        // The overload is chosen at compile time from this class, so the visitor's method for
        // video collections runs.
        vis.visit(this, viewHolder);
    }

    @Override
    public GroupDescriptionItemType getGroupDescriptionItemType() {
        return GroupDescriptionItemType.VIDEO_PLAYLIST;
    }

    @Override
    public String getKeyOfGroupDescriptionItemType() {
        return "video";
    }
}
