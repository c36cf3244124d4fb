/*
 * Extends the slides factory contract with a way to obtain a share slides adapter bound to the
 * given groups, visitor and share key.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;

public interface ShareSlidesViewAdapterFactory extends SlidesAdapterFactory {

    ShareSlidesViewAdapter obtainAdapter(PagingActivity pagingActivity,
            ResourceSummaryGroup[] groups, ShareVisitor shareVisitor, String shareKey);
}
