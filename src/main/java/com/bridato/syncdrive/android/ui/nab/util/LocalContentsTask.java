/*
 * Counts the device's local media, messages and call logs in a task and passes on the totals. For
 * each of six categories it asks a LocalDescriptionChecker for size and count. It fills a size
 * map, which holds megabytes for media and item counts for messages and call logs, and a count
 * map. The count map is always saved to ch_prefs. The size map is saved there only when no result
 * handler was given; otherwise onPostExecute passes it to the handler. Without a handler, the
 * constructor first clears both saved maps.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.content.Context;

import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.nab.Util.ComplexPreferences;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker.LocalContentsInfo;
import com.bridato.syncdrive.android.model.nab.ILocalContentsTaskCompleted;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Provider;

public class LocalContentsTask extends AsyncTask<Void, Void, HashMap<String, Long>> {
    private static final String TAG = LocalContentsTask.class.getSimpleName();
    private final Log log;
    private final Context context;
    private final Provider<LocalDescriptionChecker> localDescriptionCheckerProvider;
    /**
     * Wrapper over the ch_prefs preferences; both maps are stored in it as objects under size_map
     * and count_map.
     */
    private ComplexPreferences complexPreferences;
    private final ILocalContentsTaskCompleted localContentsResultHandler;

    @Inject
	public LocalContentsTask(Context context, Log log, Provider<LocalDescriptionChecker> localDescriptionCheckerProvider, ILocalContentsTaskCompleted localContentsResultHandler) {
        super(log);
        this.context = context;
        this.log = log;
        this.localContentsResultHandler = localContentsResultHandler;
        this.localDescriptionCheckerProvider = localDescriptionCheckerProvider;
        this.complexPreferences = ComplexPreferences.getComplexPreferences(context, "ch_prefs", Context.MODE_PRIVATE);
        // A null handler means results go to preferences, so old maps are cleared up front;
        // readers see empty maps until the task finishes.
        if (null == this.localContentsResultHandler) {
            this.complexPreferences.putObject("size_map", new HashMap<String, Long>());
            this.complexPreferences.putObject("count_map", new HashMap<String, Long>());
            this.complexPreferences.commit();
        }
	}

	@Override
	protected HashMap<String, Long> doInBackground(Void... params) {

        // Keyed by category; media values are megabytes from getBytesInMB, while MESSAGES and
        // CALL_LOGS hold item counts.
        HashMap<String, Long> localContentsMap = new HashMap<String, Long>();
        HashMap<String, Integer> localCountsMap = new HashMap<String, Integer>();


		// A checker is taken from the provider for each category; a null info leaves that category
		// out of both maps rather than storing zero.
		LocalContentsInfo lci = localDescriptionCheckerProvider.get().getContentsInfo("PICTURE");
		if (lci != null) {
			localContentsMap.put("PICTURE", getBytesInMB(lci.getSize()));
            localCountsMap.put("PICTURE", lci.getCount());
		}

		// get movies
		lci = localDescriptionCheckerProvider.get().getContentsInfo("MOVIE");
		if (lci != null) {
			localContentsMap.put("MOVIE", getBytesInMB(lci.getSize()));
            localCountsMap.put("MOVIE", lci.getCount());
		}

		// get songs
		lci = localDescriptionCheckerProvider.get().getContentsInfo("SONG");
		if (lci != null) {
			localContentsMap.put("SONG", getBytesInMB(lci.getSize()));
            localCountsMap.put("SONG", lci.getCount());
		}

		// get documents
		lci = localDescriptionCheckerProvider.get().getContentsInfo("DOCUMENT");
		if (lci != null) {
			localContentsMap.put("DOCUMENT", getBytesInMB(lci.getSize()));
            localCountsMap.put("DOCUMENT", lci.getCount());
		}

		// get Messages
		lci = localDescriptionCheckerProvider.get().getContentsInfo("MESSAGES");
		if (lci != null) {
			// For messages the count, not a size, is stored in the size map as well.
			localContentsMap.put("MESSAGES", (long) lci.getCount());
            localCountsMap.put("MESSAGES", lci.getCount());
		}

		// get Calllogs
		lci = localDescriptionCheckerProvider.get().getContentsInfo("CALL_LOGS");
		if (lci != null) {
			localContentsMap.put("CALL_LOGS", (long) lci.getCount());
            localCountsMap.put("CALL_LOGS", lci.getCount());
		}

        // With a handler, the size map is not persisted and reaches the handler instead.
        if (null == this.localContentsResultHandler) {
            complexPreferences.putObject("size_map", localContentsMap);
            complexPreferences.commit();
        }
        // Saved whether or not a handler was given, replacing the empty map the constructor may
        // have stored.
        complexPreferences.putObject("count_map", localCountsMap);
        complexPreferences.commit();
		return localContentsMap;
	}

	@Override
	protected void onPostExecute(HashMap<String, Long> localContents) {
        // An empty map, as when every category returned null, is neither logged nor delivered, so
        // the handler is not called in that case.
        if (localContents != null && localContents.size() > 0) {
            log.debug(TAG, "The localContentss map is %s", localContents);
            if(null!=this.localContentsResultHandler){
                localContentsResultHandler.onTaskCompleted(localContents);
            }
        }
	}

	/*
	 * utility method to convert lci from bytes to mb
	 */
	private long getBytesInMB(final long numberOfBytes) {

		// Integer division rounds down, and any positive amount under one megabyte becomes 1 so it
		// is not reported as empty: 3,500,000 bytes gives 3, 500 bytes gives 0 then 1, and 0 or a
		// negative value gives 0.
		long inMb = numberOfBytes / (1024 * 1024);
		if (inMb <= 0) {
			inMb = numberOfBytes > 0 ? 1 : 0;
		}
		return inMb;
	}
}
