/*
 * A queued sync task that uploads a snapshot of the params as JSON. execute returns at once and
 * does the work on a new thread: it posts the data with the API key and installation ID, and
 * reports to the callback through success or failure.
 */
package com.welmerix.appenrich.android.sdk.rating;

import com.google.gson.Gson;
import com.welmerix.appenrich.android.sdk.Appenrich;
import com.welmerix.appenrich.android.sdk.GlobalInfo;
import com.welmerix.appenrich.android.sdk.appevent.EventSyncTask;
import com.welmerix.appenrich.android.sdk.param.Params;
import com.welmerix.appenrich.android.sdk.sync.SyncTask;
import com.welmerix.appenrich.android.sdk.sync.http.AppenrichHttpClient;
import com.welmerix.appenrich.android.sdk.utils.Log;

/**
 * Sync task that sends a snapshot of the params (the rating points table: sums, counts and the
 * total) to the server as JSON; on success the last event sync date is stamped, on failure the
 * task is retried.
 */
public class RatingPointsTableUpdate extends SyncTask {

	private static final long	serialVersionUID	= 3817349224006395541L;

	/**
	 * A snapshot taken when the task is made; Params is a TreeMap and serializable, so the task
	 * can be kept in a file queue with it.
	 */
	private final Params		params;

	public RatingPointsTableUpdate(final Params params) {
		this.params = params;
	}

	@Override
	public void execute(final SyncTask.Callback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				Log.info("Updating Rating Points table... | params: " + params);
				try {

					// Gson writes the map as one JSON object of string values, e.g.
					// {"count[SESSION]":"3","total[ALL]":"15"}, keys in sorted order.
					final String data = new Gson().toJson(params);
					if (AppenrichHttpClient.updateEventsHistory(GlobalInfo.getInstance().getApiKey(), GlobalInfo.getInstance().getInstallationID(), data)) {
						EventSyncTask.syncCompleted(Appenrich.getConfigManager());
						suceess(callback, "Rating Points table uploaded to server");
					} else {
						failure(callback, new Exception("Failed to put rating points"), reQueueOnFailure());
					}
				} catch (final Exception e) {
					// Any exception, network or JSON, ends in failure with re-queueing, the same
					// as a false result from the upload.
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
		builder.append("RatingPointsTableUpdate[");
		builder.append("params=" + params);
		builder.append(", reQueueOnFailure=" + reQueueOnFailure());
		return builder.append("]").toString();
	}

}
