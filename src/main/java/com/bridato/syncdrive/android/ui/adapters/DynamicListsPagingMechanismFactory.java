/*
 * Declares how a paging mechanism is obtained for one adapter and query, so callers depend on this
 * contract rather than on a concrete class.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;

public interface DynamicListsPagingMechanismFactory {

    /**
     * Arguments are matched by position, so an implementation may rename the three boolean flags
     * but must keep this order.
     */
    DynamicListsPagingMechanism createDynamicListsPagingMechanism(PagingActivity pagingActivity,
                                                                  PagingAdapter<DescriptionItem> descriptionItemAdapter,
                                                                  ListQueryDto listQueryDto,
                                                                  boolean isLocalRequired, boolean waitForReconnection,
                                                                  boolean versionEnabled);
}
