/*
 * Declares the visitor for share items, their resources and resource summary groups, each passed
 * with a view holder, plus a click-listener setter and finish and reset calls.
 */
package com.bridato.syncdrive.android.model.visitor;

import com.bridato.syncdrive.android.model.adapters.helpers.ResourceViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ShareViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;

public interface ShareVisitor {
    void setOnResourceClickListener(ShareVisitor$OnResourceClickListener resourceClickListener);

    void visit(ShareDescriptionItem item, ViewHolder holder);

    void visit(ShareResourceDescriptionItem item, ResourceViewHolder holder);

    void visit(ResourceSummaryGroup group, ViewHolder holder, String contentRowTitle);

    void reset();

    void visit(ViewHolder holder);

    void finish();

    /**
     * Java chooses between this overload and the ViewHolder one for ShareDescriptionItem by the
     * holder argument's compile-time type.
     */
    void visit(ShareDescriptionItem item, ShareViewHolder holder);
}
