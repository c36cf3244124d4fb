/*
 * Fallback entry for files with no dedicated item type: it reports "DOCUMENT", is titled by its
 * plain title, and is passed to the visitor overload for this class.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;

public class NotSupportedDescriptionItem extends DescriptionItem{

    private static final long serialVersionUID = 1L;

    @Override
    public String getDisplayedTitle() {
        return getTitle();
    }

    @Override
    public String getFileType() {
        return "DOCUMENT";
    }

    @Override
    public void acceptVisitor(final DescriptionVisitor visitor, final ViewHolder holder) {
        visitor.visit(this, holder);
    }
}
