/*
 * Empty placeholder in cursor-backed lists. Its uid is the content token and it has no
 * last-modified date. Of its two visitor entry points, the cursor-holder one resets the visitor,
 * and the plain-holder one passes only the holder, not the item.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.adapters.helpers.CursorViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;

import java.util.Date;

public class NullCursorDescriptionItem extends AbstractCursorDescriptionItem {

    private static final long serialVersionUID = 1L;

    @Override
    public void acceptVisitor(ShareVisitor visitor, CursorViewHolder holder) {
        visitor.reset();
    }

    @Override
    public void acceptVisitor(ShareVisitor visitor, ViewHolder holder) {
        visitor.visit(holder);
    }

    @Override
    public String getItemUid() {
        return mContentToken;
    }

    @Override
    public Date getLastModifiedDate() {
        // Always null, so any code that sorts or compares by this date must handle a missing
        // value.
        return null;
    }
}
