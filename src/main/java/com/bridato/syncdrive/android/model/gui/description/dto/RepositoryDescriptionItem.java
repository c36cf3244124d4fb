/*
 * Repository list entry. It takes its name from a RepositoryItem and holds a default flag fixed at
 * construction.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.RepositoryItem;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;

public class RepositoryDescriptionItem extends DescriptionItem {

    private static final long serialVersionUID = 1587325915515414073L;

    private boolean mIsDefault = false;

    public RepositoryDescriptionItem(final RepositoryItem aRepositoryItem, final boolean isDefault) {
        // Only the name is copied from the RepositoryItem; a null argument throws
        // NullPointerException here.
        setRepoName( aRepositoryItem.getName()  );
        mIsDefault = isDefault;
    }

    public boolean isDefault() {
        return mIsDefault;
    }

    @Override
    public void acceptVisitor( final DescriptionVisitor visitor, final ViewHolder holder ) {
        // Selects the repository overload of the visitor at compile time.
        visitor.visit( this, holder );
    }

}
