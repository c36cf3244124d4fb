/*
 * Background task that loads one page of shares from the share manager and delivers it to the
 * request's list callback. doInBackground fetches the list, estimates a total count and cuts out
 * the slice for the requested item range. The post-execute step chooses between onResult and
 * onError. A share-not-found error is swallowed. The results and exception fields carry state from
 * the background step to the post-execute step.
 */
package com.bridato.syncdrive.android.model.workers;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareQueryDto;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareQueryController$ShareQueryTask extends
		AbstractQueryController$AbstractQueryTask<Object, Void, 
		DescriptionContainer<ShareDescriptionItem>> {
	
	final ShareQueryController controller;
	/**
	 * Holds the full list from the last loadShares call, before slicing.
	 */
	List<ShareDescriptionItem> results = null;
	ModelException exception = null;
	ListGuiCallback<DescriptionContainer<ShareDescriptionItem>> callback;

	public ShareQueryController$ShareQueryTask(ShareQueryController controller, 
			Log log, 
			RequestsQueue.ModelRequest<DescriptionContainer<ShareDescriptionItem>, 
					ListQueryDto> modelRequest) {
		super(controller, log);
		this.controller = controller;
		this.modelRequest = modelRequest;
		this.callback = ((ListGuiCallback)modelRequest.getCallback());
	}

	@Override
	final RequestsQueue.ModelRequest<DescriptionContainer<ShareDescriptionItem>, 
			ListQueryDto> getModelRequest() {
		return modelRequest;
	}

	@Override
	protected DescriptionContainer<ShareDescriptionItem> doInBackground(Object... params) {
		DescriptionContainer container = new DescriptionContainer();
		List tempList = Collections.synchronizedList(new ArrayList());
		// Although requests are typed with ListQueryDto, params[0] must actually be a
		// ShareQueryDto; any other type fails the cast.
		ShareQueryDto shareQueryDto = (ShareQueryDto)params[0];
		try {
			this.results = this.controller.shareManager.loadShares(shareQueryDto.getShareDefinitionParameters());
			// A null list from loadShares returns a null container with no exception set. The
			// post-execute step then passes null to onResult.
			if (this.results == null) {
				this.mLog.warning("ShareQueryController", "tempList is null");
				container = null;
			} else {
				tempList.addAll(this.results);
				// The total is the number of items before this page plus what came back. For
				// example, start 21 with 15 shares gives 20 + 15 = 35.
				container.setTotalCount(shareQueryDto.getStartItem() + -1 + this.results.size());
				// The 1-based range is turned into 0-based indexes relative to the page start. For
				// example, start 21, end 40 and a page start of 20 give 0 and 20, and endIndex is
				// then clamped to the list size.
				int startIndex = shareQueryDto.getStartItem() - this.controller.getPageStartIndex(shareQueryDto.getStartItem(), shareQueryDto) - 1;
				int endIndex = shareQueryDto.getEndItem() - this.controller.getPageStartIndex(shareQueryDto.getStartItem(), shareQueryDto);
				if (endIndex >= tempList.size())
					endIndex = tempList.size();
				// An empty or inverted range yields an empty list, not a subList call.
				container.setResultList(endIndex > startIndex ? tempList.subList(startIndex, endIndex) : new ArrayList());
				container.setStartItem(shareQueryDto.getStartItem());
				container.setEndItem(shareQueryDto.getEndItem());
				container.setFinalContainer(true);
				container.setFirstContainer(false);
				// Overrides the estimated total, so an empty slice reports 0.
				if (endIndex <= startIndex)
					container.setTotalCount(0);
			}
		} catch (ModelException e) {
			this.exception = e;
			this.mLog.debug("ShareQueryController", "exception: %s", new Object[]{e});
			// The exception is kept for onError and the container is discarded.
			container = null;
		}
		return container;
	}

	@Override
	protected void onPostExecute(DescriptionContainer<ShareDescriptionItem> result) {
		try {
			// onError is reached only when both the result and the exception are null-checked: no
			// container and a recorded exception.
			if ((result == null) && (this.exception != null)) {
				if (!this.callback.isCancelled()) {
					// A share-not-found error is only logged. The callback receives neither a
					// result nor an error.
					if ("err_share_not_found".equals(this.exception.getCode()))
						this.mLog.debug("ShareQueryController", "share not found error, ignore");
					else
						this.callback.onError(this.exception);
				} else {
					this.mLog.debug("ShareQueryController", "Drop the callback silently.");
				}
			} else
				this.callback.onResult(result);
		} finally {
			finishRequest();
		}
	}
}
