/*
 * Creates a playlist through PlaylistManager and reports the outcome to a GuiCallback.
 * onPreExecute registers the task with the callback, and createPlaylist clears that registration
 * before calling the manager. A ModelException is stored and turns the result into null.
 * onPostExecute then sends the song ids to onSuccess, or sends the stored exception to onError
 * when the result is null.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

public class NewPlaylistTask extends AsyncTask<Void, Void, String[]> {

	private String[] songIds;
	private String name;
	private String description;
	private boolean overwrite;
	/**
	 * Exception occurred during the async task execution.
	 */
	private ModelException exception = null;
	/**
	 * Callback that is used to send results to the UI layer once task completes.
	 */
	private final GuiCallback<String[]> callback;
	private final PlaylistManager playlistManager;

	public NewPlaylistTask(Log log, PlaylistManager playlistManager, String name, String description,
			String[] songIds, boolean overwrite, GuiCallback<String[]> callback) {
		super(log);
		this.playlistManager = playlistManager;

		this.name = name;
		this.description = description;
		this.songIds = songIds;
		this.callback = callback;
		this.overwrite = overwrite;
	}

	@Override
	protected void onPreExecute() {
		callback.setTask(this);
	}

	@Override
	protected String[] doInBackground(Void... params) {
		return createPlaylist();
	}

	@Override
	protected void onPostExecute(String[] result) {
		if (result == null) {
			callback.onError(exception);
		} else {
			callback.onSuccess(result);
		}
	}

	/**
	 * Creates the playlist.
	 * 
	 * @return the given song ids on success, null on failure
	 */
	private String[] createPlaylist() {
		// The song ids double as the success result, so if songIds is null, onPostExecute calls
		// onError with exception still null, even when the manager call returns normally.
		String[] ids = songIds;
		try {
			callback.setTask(null);

			playlistManager.createPlaylist(name, description, songIds, overwrite);

		} catch (ModelException e) {
			ids = null;
			exception = e;
		}
		return ids;
	}

}
