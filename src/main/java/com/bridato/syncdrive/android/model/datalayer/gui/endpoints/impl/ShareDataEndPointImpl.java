/*
 * Forwards share list queries to the injected ShareQueryController, which receives the query and
 * the callback unchanged and reports results through that callback. The singleton holds no state
 * beyond the controller, and its cancel does nothing.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.ShareDataEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.workers.ShareQueryController;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ShareDataEndPointImpl implements ShareDataEndPoint<ShareDescriptionItem>
{

    @Inject
    public ShareDataEndPointImpl(ShareQueryController shareQueryController)
    {
        this.shareQueryController = shareQueryController;
    }

    @Override
    public final void loadShares(ListQueryDto shareQueryDto, ListGuiCallback<DescriptionContainer<ShareDescriptionItem>> callback)
    {
        // Returns as soon as the controller call returns; any result reaches the caller only
        // through callback.
        shareQueryController.queryShares(shareQueryDto, callback);
    }

    @Override
    public final void cancel()
    {
    }

    /**
     * Package-private, not final, and set once by the injected constructor.
     */
    ShareQueryController shareQueryController;
}
