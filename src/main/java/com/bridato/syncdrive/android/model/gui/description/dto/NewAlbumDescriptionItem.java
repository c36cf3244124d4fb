/*
 * Entry for creating a new album. It holds a folder-type string and does not render through the
 * visitor.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;

public class NewAlbumDescriptionItem extends DescriptionItem {

    private static final long serialVersionUID = 2L;

    private String mType;

    public void setTypeOfFolder(final String type) {
        mType = type;
    }

    public String getTypeOfFolder() {
        return mType;
    }

    @Override
    public void acceptVisitor(final DescriptionVisitor visitor, final ViewHolder holder) {
        // Calls finish instead of any visit overload, and the holder argument is ignored.
        visitor.finish();
    }

}
