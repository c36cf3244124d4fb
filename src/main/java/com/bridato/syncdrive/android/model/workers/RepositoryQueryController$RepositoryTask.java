/*
 * Runs one queued repository query in the background and delivers it to the request's list
 * callback. doInBackground hands off to queryInBackground, which runs the query through a fresh
 * RepositoryQueryWrapper. The post-execute step then chooses between onResult, onError or dropping
 * the outcome silently. The exception field is written in the background step and read in the
 * post-execute step, so the two must run in that order.
 */
package com.bridato.syncdrive.android.model.workers;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.util.Log;

public class RepositoryQueryController$RepositoryTask extends
		AbstractQueryController$AbstractQueryTask<Object, Void, 
		DescriptionContainer<DescriptionItem>> {
	
	final RepositoryQueryController controller;
	/**
	 * Set only when the wrapper throws, and passed unchanged to onError. It stays null when the
	 * wrapper simply returns null.
	 */
	ModelException exception = null;
	ListGuiCallback<DescriptionContainer<DescriptionItem>> callback;

	@Override
	final RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, 
			ListQueryDto> getModelRequest() {
		return modelRequest;
	}

	@Override
	protected DescriptionContainer<DescriptionItem> doInBackground(Object... params) {
		return queryInBackground(params);
	}

	@Override
	protected void onPostExecute(DescriptionContainer<DescriptionItem> result) {
		try {
			// A null result covers three cases: the wrapper threw, the wrapper found no
			// repositories, or the callback was cancelled during the query. Only the last is
			// dropped without calling onError.
			if (result == null) {
				if (!this.callback.isCancelled()) {
					callback.onError(exception);
				} else {
					mLog.debug("RepositoryQueryController", "Drop the callback silently.");
				}
			} else {
				callback.onResult(result);
			}
		} finally {
			// In finally, so the request is finished even when the callback throws.
			finishRequest();
		}
	}

	public RepositoryQueryController$RepositoryTask 
			(RepositoryQueryController controller, 
					Log log, 
				RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, 
						ListQueryDto> modelRequest) {
		super(controller, log);
		this.controller = controller;
		this.modelRequest = modelRequest;
		// Unchecked cast of the request's callback. The same callback is checked for cancellation
		// in both the background and post-execute steps.
		this.callback = ((ListGuiCallback)modelRequest.getCallback());
	}

	private DescriptionContainer<DescriptionItem> queryInBackground(Object... params) {
		DescriptionContainer<DescriptionItem> result = null;
		try {
			// A new wrapper is built for each run. It shares the controller's managers and cache.
			RepositoryQueryController$RepositoryQueryWrapper wrapper = new RepositoryQueryController$RepositoryQueryWrapper(controller);
			DescriptionContainer<DescriptionItem> queried = 
					wrapper.queryRepositoryItems(params);
			// A query that finishes after cancellation is discarded here, so the post-execute step
			// sees null together with a cancelled callback.
			if (!callback.isCancelled()) {
				result = queried;
			}
		} catch (ModelException e) {
			mLog.debug("RepositoryQueryController", "ModelException : %s", new Object[]{e});
			exception = e;
		}
		return result;
	}
}
