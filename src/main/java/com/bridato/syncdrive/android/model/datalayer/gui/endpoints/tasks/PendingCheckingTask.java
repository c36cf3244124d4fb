/*
 * Decides whether any enabled sync category has local content waiting, and reports that Boolean to
 * a ListGuiCallback. For each category, hasPendingContent asks SyncConfigurationPrefHelper whether
 * it is enabled. It then consults LocalMediaScanner for pending counts of pictures, videos and
 * audio, and LocalDescriptionChecker for documents, contacts, call logs and messages, stopping at
 * the first category with content. onPostExecute passes the result to onResult, or to onError with
 * the stored exception when the result is null.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.local.LatestMediaLoader.MediaType;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker.LocalContentsInfo;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;

public class PendingCheckingTask extends AsyncTask<Object, Object, Boolean> {

    private final LocalMediaScanner mediaScanner;

    private final LocalDescriptionChecker descriptionChecker;

    private final SyncConfigurationPrefHelper prefHelper;

    private final ListGuiCallback<Boolean> callback;

    private Exception exception;

    public PendingCheckingTask(Log log, SyncConfigurationPrefHelper prefHelper, LocalMediaScanner mediaScanner,
            LocalDescriptionChecker descriptionChecker, ListGuiCallback<Boolean> callback) {
        super(log);
        this.prefHelper = prefHelper;
        this.mediaScanner = mediaScanner;
        this.descriptionChecker = descriptionChecker;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        return hasPendingContent();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            if (result != null) {
                callback.onResult(result);
            } else {
                callback.onError(exception);
            }
        } else {
            mLog.warning("PendingCheckingTask", "callback is null");
        }
    }

    private Boolean hasPendingContent() {
        // hasPendingContent only ever returns true or false, never null, so onPostExecute always
        // takes the onResult branch for this task.
        Boolean pendingContent = false;
        // Media categories are tried in the fixed order picture, video, audio, and only element 0
        // of each pending-counts array is compared with 0; the first hit skips every later check.
        // These calls sit outside the try block, so their exceptions leave the method instead of
        // being stored.
        if (prefHelper.isSettingEnabled("photos.sync")
                && mediaScanner.getPendingCounts(MediaType.PICTURE)[0] > 0) {
            pendingContent = true;
        } else if (prefHelper.isSettingEnabled("videos.sync")
                && mediaScanner.getPendingCounts(MediaType.VIDEO)[0] > 0) {
            pendingContent = true;
        } else if (prefHelper.isSettingEnabled("music.sync")
                && mediaScanner.getPendingCounts(MediaType.AUDIO)[0] > 0) {
            pendingContent = true;
        } else {
            try {
                // Documents, contacts, call logs and messages are then checked in that order. The
                // method returns true at the first enabled category whose contents info is
                // non-null with a count above 0; for example, 0 documents and 3 contacts returns
                // true without querying call logs or messages.
                if (prefHelper.isSettingEnabled("document.sync")) {
                    LocalContentsInfo localContentsInfo = descriptionChecker
                            .getContentsInfo("DOCUMENT");
                    if (localContentsInfo != null && localContentsInfo.getCount() > 0) {
                        pendingContent = true;
                        return pendingContent;
                    }
                }
                if (prefHelper.isSettingEnabled("contacts.sync")) {
                    LocalContentsInfo localContentsInfo = descriptionChecker
                            .getContentsInfo("CONTACTS");
                    if (localContentsInfo != null && localContentsInfo.getCount() > 0) {
                        pendingContent = true;
                        return pendingContent;
                    }
                }
                if (prefHelper.isSettingEnabled("calllogs.sync")) {
                    LocalContentsInfo localContentsInfo = descriptionChecker
                            .getContentsInfo("CALL_LOGS");
                    if (localContentsInfo != null && localContentsInfo.getCount() > 0) {
                        pendingContent = true;
                        return pendingContent;
                    }
                }
                if (prefHelper.isSettingEnabled("messages.sync")) {
                    LocalContentsInfo localContentsInfo = descriptionChecker
                            .getContentsInfo("MESSAGES");
                    if (localContentsInfo != null && localContentsInfo.getCount() > 0) {
                        pendingContent = true;
                        return pendingContent;
                    }
                }
            } catch (Exception e) {
                // A failure in any description check gives false with the exception kept, so the
                // callback sees onResult(false) rather than onError.
                exception = e;
                pendingContent = false;
            }
        }
        return pendingContent;
    }
}
