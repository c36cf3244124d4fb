/*
 * Handles the result of the duplicate check that DownloadQueue runs before a transfer, acting on
 * the task at the head of the queue. A found remote location is reported as a duplicate. A
 * returned description item passes the decision to a local cache validator, which continues
 * through the queue's onValidated or onNotValidated. Any other result starts the download. Both
 * outcomes add the check's elapsed time to the session data.
 */
package com.bridato.syncdrive.android.model.transport;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentQueryResponse;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;

class DownloadQueue$2 extends AbstractGuiCallback<ContentQueryResponse> {
	final DownloadQueue queue;

	DownloadQueue$2(DownloadQueue queue) {
		this.queue = queue;
	}

	@Override
	public final void onSuccess(ContentQueryResponse response) {
		queue.log.debug("util.DownloadQueue.mExistenceCallback", "onSuccess()");
		// startProperDownload and finishCurrentItem set existenceTask to null, so the timing is
		// only added while the task is still held.
		if(queue.existenceTask != null) {
			queue.sessionData.addExistingCallTime(queue.existenceTask.getElapsedTime());
		}

		if(!queue.existenceCallback.isCancelled()) {
			if(response != null) {
				if(response.getLocation() != ContentQueryResponse.Location.NONE) {
					queue.notifyDuplicate(response.getUri());
				} else if(response.getDescriptionItem() != null) {
					queue.cacheValidator = queue.localCacheValidatorFactory.create(queue, -1);
					queue.cacheValidator.setLocalPathOnly(true);
					queue.cacheValidator.validate(response.getDescriptionItem());
				} else {
					queue.log.warning("util.DownloadQueue.mExistenceCallback",
							"not Description item set, start download");
					queue.markNotDuplicate();
					queue.startProperDownload();
				}
			} else {
				queue.log.debug("util.DownloadQueue.mExistenceCallback",
						"not duplicate, start download");
				queue.markNotDuplicate();
				queue.startProperDownload();
			}
		}

	}

	@Override
	public final boolean onError(Exception ex) {
		queue.log.error("util.DownloadQueue.mExistenceCallback", "onError()");
		if(queue.existenceTask != null) {
			queue.sessionData.addExistingCallTime(queue.existenceTask.getElapsedTime());
		}

		queue.notifyDuplicate((String)null);
		return true;
	}

	@Override
	public final void onResult(Object result) {
	}
}
