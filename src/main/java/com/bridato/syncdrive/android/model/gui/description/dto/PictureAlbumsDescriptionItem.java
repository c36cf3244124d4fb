/*
 * Picture album group. Equality is decided by group uid, its type is PICTURE_ALBUM with the key
 * "image", it is titled by the collection name, and its element count is stored and returned as
 * given.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;

public class PictureAlbumsDescriptionItem extends GroupDescriptionItem {

    private static final long serialVersionUID = 1L;

    @Override
    public void setGroupUID(String groupUID) {
        mGroupUid = groupUID;
    }

    /**
     * Two albums are equal when their group uids match, whatever their titles or counts; an
     * argument of any other class gives false.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof PictureAlbumsDescriptionItem) {
            PictureAlbumsDescriptionItem otherObject = (PictureAlbumsDescriptionItem)o;
            // Throws NullPointerException if this album's group uid was never set.
            result = mGroupUid.equals(otherObject.getGroupUID());
        }
        return result;
    }

    @Override
    public int getNumberOfElements() {
        return mNumberOfElements;
    }

    @Override
    public String getKeyOfGroupDescriptionItemType() {
        return "image";
    }

    @Override
    public GroupDescriptionItemType getGroupDescriptionItemType() {
        return GroupDescriptionItemType.PICTURE_ALBUM;
    }

    @Override
    public String getDisplayedTitle() {
        return getCollectionName();
    }

    @Override
    public void setNumberOfElements( final int aNumberOfElements ) {
        this.mNumberOfElements = aNumberOfElements;
    }

    @Override
    public void acceptVisitor( final DescriptionVisitor visitor, final ViewHolder holder ) {
        // Selects the album overload of the visitor at compile time.
        visitor.visit( this, holder );
    }

}
