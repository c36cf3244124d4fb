/*
 * A DescriptionContainer whose isNull() always returns true and whose item range is computed from
 * a start item, a page size and the mechanism's total.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;

public class AbstractListPagingMechanism$NullDescriptionContainer extends DescriptionContainer
{
    private static final long serialVersionUID = 100L;
    final AbstractListPagingMechanism mechanism;
    
    public AbstractListPagingMechanism$NullDescriptionContainer(final AbstractListPagingMechanism mechanism, final int startingId, final int pageSize) {
        super();
        this.mechanism = mechanism;
        this.setStartItem(startingId);
        // The end item is start plus pageSize, clamped to the mechanism's total when that total is
        // non-zero. With start 41, size 20 and total 50 the end is 50; with total 0 it stays 61.
        int endItem = startingId + pageSize;
        if (this.mechanism.totalNumber != 0 && endItem > this.mechanism.totalNumber) {
            endItem = this.mechanism.totalNumber;
        }
        this.setEndItem(endItem);
    }
    
    @Override
    public boolean isNull() {
        return true;
    }
}
