/*
 * Sends a user's free-text feedback comment to the server as a queued SyncTask. The creation time
 * is taken in the constructor, so a task sent later still uploads the time the comment was written
 * rather than the send time. execute uploads on a new thread with the global API key and
 * installation ID. It reports success when the client returns true, and failure with requeue
 * requested on false or on any exception.
 */
package com.welmerix.appenrich.android.sdk.rating;

import com.welmerix.appenrich.android.sdk.GlobalInfo;
import com.welmerix.appenrich.android.sdk.sync.SyncTask;
import com.welmerix.appenrich.android.sdk.sync.http.AppenrichHttpClient;
import com.welmerix.appenrich.android.sdk.utils.DateUtils;
import com.welmerix.appenrich.android.sdk.utils.Log;

public class RatingFeedbackUploadTask extends SyncTask {

	private static final long	serialVersionUID	= 1451079969064605108L;

	private final String		comment;
	private final long			createdAt;

	public RatingFeedbackUploadTask(final String comment) {
		this.comment = comment;
		// This value travels with the task, so every later attempt uploads the same timestamp.
		this.createdAt = DateUtils.now(); 
	}

	public String getComment() {
		return comment;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	@Override
	public void execute(final SyncTask.Callback callback) {
		// This reference lets the anonymous Runnable call the task's success, failure and requeue
		// methods explicitly.
		final RatingFeedbackUploadTask task = this;

		new Thread(new Runnable() {
			@Override
			public void run() {

				Log.info("Performing RatingFeedback upload...");
				Log.info("comment: " + getComment());

				try {

					// Real Upload.
					if (AppenrichHttpClient.postFeedback(GlobalInfo.getInstance().getApiKey(), GlobalInfo.getInstance().getInstallationID(), getComment(), getCreatedAt())) {
						task.suceess(callback, "RatingFeedback uploaded to server");
					} else {
						task.failure(callback, new Exception("Failed to post feedback"), task.reQueueOnFailure());
					}
				} catch (final Exception e) {
					task.failure(callback, e, task.reQueueOnFailure());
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
		builder.append("RatingFeedbackUploadTask[");
		builder.append("comment=" + getComment());
		builder.append(", createdAt=" + getCreatedAt());
		builder.append(", reQueueOnFailure=" + reQueueOnFailure());
		return builder.append("]").toString();
	}

}
