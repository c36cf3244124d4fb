/*
 * Pages through an all-files search of the default repository, PAGE_SIZE files at a time, and
 * sorts each file into one of four lists of a single MediaRestoreScanState by its mime type. After
 * each page the same state object is published, so the callback's onResult receives a running
 * total that keeps changing as the scan goes on. The scan ends when it is cancelled, when a page
 * comes back empty, or when the number of files scanned reaches the reported total. The finished
 * state then goes to onSuccess, while any exception discards everything found so far and goes to
 * onError.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.SearchResult;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.inject.Provider;

/**
 * Walks every file of the user's cloud and sorts the media into photos, videos, music and
 * audiobooks for the restore screen. Each page is reported through onResult, the whole scan
 * through onSuccess.
 */
public class AllMediaScanTask extends AbstractRestoreTask {

    private static final int PAGE_SIZE = 100;
    /**
     * Lowercase entries, matched against the extension after it has been lowercased.
     */
    private static final List<String> AUDIOBOOK_EXTENSIONS = Arrays.asList("m4b", "aa", "aax");

    private final Provider<SearchManager> searchManagerProvider;
    private final RemoteDescriptionFactory descriptionFactory;
    private final GuiCallback<MediaRestoreScanState> callback;
    /**
     * Set only when the scan throws, and read in onPostExecute.
     */
    private Exception exception;

    public AllMediaScanTask(Log log, ApiConfigManager apiConfigManager, Provider<SearchManager> searchManagerProvider,
            RemoteDescriptionFactory descriptionFactory, GuiCallback<MediaRestoreScanState> callback) {
        super(log, apiConfigManager);
        this.searchManagerProvider = searchManagerProvider;
        this.descriptionFactory = descriptionFactory;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.setTask(this);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        MediaRestoreScanState state = new MediaRestoreScanState();
        try {
            ItemRepositoryQuery repositoryQuery = createItemRepositoryQuery();
            FolderDetailQueryParameters query = createQueryParameters(PAGE_SIZE);
            // The manager is taken from the provider here, on the background thread, once for the
            // whole scan.
            SearchManager searchManager = searchManagerProvider.get();
            int page = 1;
            while (!isCancelled()) {
                query.setPage(page);
                SearchResult result = searchManager.search(repositoryQuery, query);
                List<FileNode> files = result != null ? result.getFiles() : null;
                // A null result or an empty page ends the scan normally, with whatever has been
                // counted so far.
                if (files == null || files.isEmpty()) {
                    break;
                }
                // Taken again from every page, so the stop test below always uses the latest total
                // the server reported.
                state.setTotalCount(result.getTotalCount());
                for (FileNode node : files) {
                    sort(state, node);
                }
                state.setScannedCount(state.getScannedCount() + files.size());
                // Publishes the state object itself, not a copy.
                publishProgress(state);
                // For example, with a total of 250, pages 1, 2 and 3 bring the scanned count to
                // 100, 200 and 250, and the scan stops after page 3.
                if (state.getScannedCount() >= result.getTotalCount()) {
                    break;
                }
                page++;
            }
        } catch (Exception e) {
            exception = e;
            return null;
        }
        return state;
    }

    private void sort(MediaRestoreScanState state, FileNode node) {
        // A missing extension becomes an empty string; MimeTypeMap knows no type for it, so the
        // file is skipped.
        String extension = node.getExtension() != null ? node.getExtension().toLowerCase(Locale.US) : "";
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Files whose type is unknown are never counted in any list, though they still add to the
        // scanned count.
        if (TextUtils.isEmpty(mimeType)) {
            return;
        }
        if (mimeType.startsWith("image/")) {
            state.getFirstItems().add(descriptionFactory.createPictureItem(node));
        } else if (mimeType.startsWith("video/")) {
            state.getSecondItems().add(descriptionFactory.createMovieItem(node));
        } else if (mimeType.startsWith("audio/")) {
            // Only audio types go through this test, so an audiobook extension that MimeTypeMap
            // does not map to an audio type never reaches the fourth list.
            if (AUDIOBOOK_EXTENSIONS.contains(extension)) {
                state.getFourthItems().add(descriptionFactory.createSongItem(node));
            } else {
                state.getThirdItems().add(descriptionFactory.createSongItem(node));
            }
        }
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        // Only the first published value is forwarded to the callback.
        if (callback != null && values.length > 0) {
            callback.onResult(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (callback != null) {
            if (result != null) {
                // A non-null result is always the MediaRestoreScanState built in doInBackground.
                callback.onSuccess((MediaRestoreScanState) result);
            } else {
                callback.onError(exception);
            }
        }
    }
}
