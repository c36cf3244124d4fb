/*
 * Forwards share-resource list queries to the injected ShareResourcesQueryController, passing the
 * query and callback through unchanged so results reach the caller only through that callback. The
 * singleton holds nothing but the controller, and its cancel does nothing.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.ShareResourceDataEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.workers.ShareResourcesQueryController;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ShareResourceDataEndPointImpl implements ShareResourceDataEndPoint<ShareResourceDescriptionItem> {

	@Inject
	public ShareResourceDataEndPointImpl(ShareResourcesQueryController shareResourceController) {
        this.shareResourcesQueryController = shareResourceController;
    }

    @Override
	public final void loadShareResources(ListQueryDto queryDto,
			ListGuiCallback<DescriptionContainer<ShareResourceDescriptionItem>> callback) {
		// No default sorting or queueing is applied here, unlike the remote endpoint; the
		// controller receives queryDto exactly as given.
		shareResourcesQueryController.queryShareResources(queryDto, callback);
	}

	@Override
	public final void cancel() {
	}

	/**
	 * Package-private, not final, and set once by the injected constructor.
	 */
	ShareResourcesQueryController shareResourcesQueryController;

}
