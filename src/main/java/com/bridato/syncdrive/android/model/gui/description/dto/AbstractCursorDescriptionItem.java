/*
 * Extends the serializable description item with a visitor hook that every concrete subclass must
 * implement for a cursor-backed view holder.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.adapters.helpers.CursorViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;

public abstract class AbstractCursorDescriptionItem extends AbstractDescriptionItem {

    private static final long serialVersionUID = -3726345971545728476L;

    public abstract void acceptVisitor(ShareVisitor shareVisitor, CursorViewHolder cursorViewHolder);

    /**
     * The plain ViewHolder overload does nothing here, so only the cursor overload does work
     * unless a subclass overrides this one.
     */
    public void acceptVisitor(ShareVisitor shareVisitor, ViewHolder viewHolder) {
    }

}
