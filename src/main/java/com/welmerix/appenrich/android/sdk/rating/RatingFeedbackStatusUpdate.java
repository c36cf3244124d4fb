/*
 * Queues a rating-flow status label (like, dislike, later, rated, feedback_provided,
 * feedback_cancel) for upload as a SyncTask. execute starts a new thread that sends the status
 * with the global API key and installation ID. It then reports through the callback: success when
 * the client returns true, and failure with requeue requested when it returns false or throws.
 */
package com.welmerix.appenrich.android.sdk.rating;

import com.welmerix.appenrich.android.sdk.GlobalInfo;
import com.welmerix.appenrich.android.sdk.sync.SyncTask;
import com.welmerix.appenrich.android.sdk.sync.http.AppenrichHttpClient;
import com.welmerix.appenrich.android.sdk.utils.Log;

public class RatingFeedbackStatusUpdate extends SyncTask {

	private static final long	serialVersionUID	= -5231893981910039754L;

	/**
	 * Sent to the server exactly as given. It is set once in the constructor.
	 */
	final String				status;

	public RatingFeedbackStatusUpdate(final String status) {
		this.status = status;
	}

	@Override
	public void execute(final SyncTask.Callback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				Log.info("Updating Rating Feedback status... | status: " + status);
				try {

					// Real Upload.
					if (AppenrichHttpClient.updateFeedbackStatus(GlobalInfo.getInstance().getApiKey(), GlobalInfo.getInstance().getInstallationID(), status)) {
						suceess(callback, "RatingFeedbackStatus uploaded to server");
					} else {
						failure(callback, new Exception("Failed to post feedback status"), reQueueOnFailure());
					}
				} catch (final Exception e) {
					failure(callback, e, reQueueOnFailure());
				}
			}

		}).start();
	}

	@Override
	public boolean reQueueOnFailure() {
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("RatingFeedbackStatusUpdateTask[");
		// The installation ID is read from GlobalInfo each time this runs and is not stored in the
		// task, so the text shows the current global value.
		builder.append("installationID=" + GlobalInfo.getInstance().getInstallationID());
		builder.append(", status=" + status);
		builder.append(", reQueueOnFailure=" + reQueueOnFailure());
		return builder.append("]").toString();
	}

}
