/*
 * Contract for building a DescriptionFilesVisitor from a paging activity, a list type, an owner
 * visibility value and a paging adapter.
 */
package com.bridato.syncdrive.android.ui.description.visitor;

import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;

public interface DescriptionFilesVisitorFactory {
    DescriptionFilesVisitor createVisitor(PagingActivity pagingActivity, int typeList, int ownerNotVisibility,
            PagingAdapter<? extends AbstractDescriptionItem> pagingAdapter);
}
