/*
 * Rebuilds the vault cache on each sync run. It fetches the repository list, then for each
 * repository walks the remote folder tree depth first into file and folder rows, flags favourites
 * from a search, and swaps that repository's cached rows for the new ones. Rows of repositories no
 * longer listed are deleted, and the repository table is rewritten last. The change count sent by
 * broadcast is a diff of row keys, not of what was written, since every row is rewritten anyway.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.RepositoryItem;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.SearchResult;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.query.SearchQueryItem;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultContract;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Fills the vault cache with the user's repositories and the files and folders in them, walking
 * each repository from its root folder. Tells the VaultSyncManager about the start and the end of
 * a sync by broadcast, with the number of cache rows that changed.
 */
@Singleton
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "vault.SyncAdapter";

    private final Log log;

    private final RepositoryManager repositoryManager;

    private final RemoteFolderManager remoteFolderManager;

    private final SearchManager searchManager;

    private final VaultContract.Repository repositoryContract;

    private final VaultContract.File fileContract;

    @Inject
    public SyncAdapter(Context context, Log log, @Named("non-sync") RepositoryManager repositoryManager,
            @Named("non-sync") RemoteFolderManager remoteFolderManager, VaultContract.Repository repositoryContract,
            VaultContract.File fileContract, @Named("non-sync") SearchManager searchManager) {
        // true lets the framework base class handle initialization requests itself instead of
        // passing them to onPerformSync.
        super(context, true);
        this.log = log;
        this.repositoryManager = repositoryManager;
        this.remoteFolderManager = remoteFolderManager;
        this.searchManager = searchManager;
        this.repositoryContract = repositoryContract;
        this.fileContract = fileContract;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
            SyncResult syncResult) {
        // Missing extras default to now and false. The requested timestamp is echoed on every
        // outcome, so a listener can match the result to its request.
        long requested = extras.getLong("vault_sync_requested_timestamp", System.currentTimeMillis());
        boolean refreshUi = extras.getBoolean("vault_sync_to_refresh_ui", false);
        log.debug(TAG, "onPerformSync(%s)", account);
        // Sent before any network work, so listeners hear a start even when the run fails at once.
        getContext().sendBroadcast(new Intent("com.bridato.syncdrive.intent.action.VAULT_SYNC_STARTED"));
        Intent result;
        try {
            long updated = 0;
            List<RepositoryItem> repositories = repositoryManager.getRepositoryItems();
            List<ContentValues> repositoryRows = new ArrayList<ContentValues>();
            List<String> names = new ArrayList<String>();
            // Built up during the loop, with one placeholder per repository. Example: repositories
            // a and b give "repository NOT IN (?,?)" with the arguments a and b.
            StringBuilder selection = new StringBuilder("repository NOT IN (");
            for (RepositoryItem repository : repositories) {
                ContentValues row = new ContentValues();
                row.put(VaultContract.Repository.NAME, repository.getName());
                repositoryRows.add(row);
                selection.append(names.isEmpty() ? "?" : ",?");
                names.add(repository.getName());
                // Each repository's rows are replaced inside the loop. A failure in a later
                // repository therefore leaves earlier ones already rewritten, while stale
                // repositories and the repository table stay as they were.
                updated += syncRepository(provider, repository.getName());
            }
            selection.append(")");
            // Drops the file rows of repositories no longer listed; every deleted row counts as a
            // change.
            updated += provider.delete(fileContract.getContentUri(), selection.toString(), names.toArray(new String[0]));
            // The repository table is cleared and refilled whole, and these rows never add to the
            // change count.
            provider.delete(repositoryContract.getContentUri(), null, null);
            provider.bulkInsert(repositoryContract.getContentUri(), repositoryRows.toArray(new ContentValues[0]));
            syncResult.stats.numUpdates += updated;
            result = new Intent("com.bridato.syncdrive.intent.action.VAULT_SYNC_SUCCEED");
            result.putExtra("vault_sync_total_updated_count", updated);
            result.putExtra("vault_sync_to_refresh_ui", refreshUi);
        } catch (Exception e) {
            log.errorWithThrowable(TAG, "vault sync failed", e);
            syncResult.stats.numIoExceptions++;
            result = new Intent("com.bridato.syncdrive.intent.action.VAULT_SYNC_FAILED");
        }
        // Both outcomes carry both timestamps, and the finished one is taken only after all
        // provider work or the failure.
        result.putExtra("vault_sync_requested_timestamp", requested);
        result.putExtra("vault_sync_finished_timestamp", System.currentTimeMillis());
        getContext().sendBroadcast(result);
    }

    /** Replaces the cached rows of the repository; returns how many rows are new or gone. */
    private long syncRepository(ContentProviderClient provider, String repository) throws Exception {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        // The walk comes first, then favourites, so markFavorites sees every file row before the
        // diff below reads the favorite column.
        walk(repository, "/", rows);
        markFavorites(repository, rows);
        Uri uri = fileContract.getContentUri();
        Set<String> before = new HashSet<String>();
        // Only the four key columns of the old rows are read, so a change to any other column,
        // such as size or mimeType, is never counted.
        Cursor cursor = provider.query(uri, new String[]{"parentPath", "name", "checksum", "favorite"}, "repository=?",
                new String[]{repository}, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                // Joining the columns with newlines builds one key per row. A null column becomes
                // "null" on both sides, so folder rows without checksum or favourite still match
                // themselves.
                before.add(cursor.getString(0) + "\n" + cursor.getString(1) + "\n" + cursor.getString(2) + "\n" + cursor.getString(3));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        long changed = 0;
        Set<String> after = new HashSet<String>();
        for (ContentValues row : rows) {
            String key = row.getAsString("parentPath") + "\n" + row.getAsString("name") + "\n" + row.getAsString("checksum")
                    + "\n" + row.getAsString("favorite");
            after.add(key);
            // Counts in both directions: a new file counts 1, a deleted one 1, and a file whose
            // checksum changed 2, since its old key vanishes and a new one appears. Identical rows
            // collapse into one key.
            if (!before.contains(key)) {
                changed++;
            }
        }
        for (String key : before) {
            if (!after.contains(key)) {
                changed++;
            }
        }
        // Full replacement: all old rows of the repository go and all new rows come in, whatever
        // the diff found.
        provider.delete(uri, "repository=?", new String[]{repository});
        provider.bulkInsert(uri, rows.toArray(new ContentValues[0]));
        log.debug(TAG, "repository %s: %d rows, %d changed", repository, rows.size(), changed);
        return changed;
    }

    /** The folder listing names no favourite: the vault's search for them marks their rows. */
    private void markFavorites(String repository, List<ContentValues> rows) throws Exception {
        ItemRepositoryQuery repositoryQuery = new ItemRepositoryQuery();
        repositoryQuery.setRepoName(repository);
        FolderDetailQueryParameters parameters = new FolderDetailQueryParameters();
        parameters.setSearchQuery(new SearchQueryItem("favorite:true"));
        // Only page 1 is requested, with count 1000, and no later page is read.
        parameters.setCount(1000);
        parameters.setPage(1);
        SearchResult result = searchManager.search(repositoryQuery, parameters);
        Set<String> tokens = new HashSet<String>();
        if (result != null && result.getFiles() != null) {
            for (FileNode file : result.getFiles()) {
                tokens.add(file.getContentToken());
            }
        }
        for (ContentValues row : rows) {
            // Folder rows have no contentToken, so only file rows can match. The flag is only ever
            // raised here, never cleared, so rows that fileRow already marked favourite stay
            // marked.
            if (row.getAsString("contentToken") != null && tokens.contains(row.getAsString("contentToken"))) {
                row.put("favorite", 1);
            }
        }
    }

    private void walk(String repository, String folderPath, List<ContentValues> rows) throws Exception {
        // Checked before every folder request. The framework's default cancel interrupts the sync
        // thread, and this turns the flag into an exception that ends the whole run.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        ItemRepositoryQuery repositoryQuery = new ItemRepositoryQuery();
        repositoryQuery.setRepoName(repository);
        FolderDetailQueryParameters parameters = new FolderDetailQueryParameters();
        List<Path> branches = new ArrayList<Path>();
        // Uri.encode also escapes slashes, so "/A B" becomes "path=%2FA%20B".
        branches.add(new Path("path=" + Uri.encode(folderPath)));
        parameters.setListOfBranches(branches);
        FolderNode folder = remoteFolderManager.getFolderNode(repositoryQuery, parameters);
        // A missing folder adds no rows and its subtree is skipped, without failing the run.
        if (folder == null) {
            return;
        }
        if (folder.getFiles() != null) {
            for (FileNode file : folder.getFiles()) {
                rows.add(fileRow(repository, folderPath, file));
            }
        }
        if (folder.getSubFolders() != null) {
            for (FolderNode subFolder : folder.getSubFolders()) {
                ContentValues row = new ContentValues();
                // Folder rows carry only these four columns; checksum, contentToken and favourite
                // stay unset.
                row.put("file", 0);
                row.put("parentPath", folderPath);
                row.put("name", subFolder.getTitle());
                row.put("repository", repository);
                rows.add(row);
                // Avoids a double slash at the root: "/" plus "B" gives "/B", and "/B" plus "C"
                // gives "/B/C". Each folder row is followed by its whole subtree, so the rows come
                // in pre-order.
                String childPath = folderPath.endsWith("/") ? folderPath + subFolder.getTitle()
                        : folderPath + "/" + subFolder.getTitle();
                walk(repository, childPath, rows);
            }
        }
    }

    private static ContentValues fileRow(String repository, String folderPath, FileNode file) {
        ContentValues row = new ContentValues();
        row.put("file", 1);
        row.put("parentPath", folderPath);
        row.put("name", file.getTitle());
        row.put("extension", file.getExtension());
        row.put("repository", repository);
        row.put("contentToken", file.getContentToken());
        row.put("checksum", file.getChecksum());
        String extension = file.getExtension();
        // The server's MIME type wins. Otherwise the extension is lowercased for the lookup, so
        // "JPG" finds image/jpeg. An unknown extension yields null, which is stored as the type.
        if (file.getMimeType() != null) {
            row.put("mimeType", file.getMimeType());
        } else if (extension != null) {
            row.put("mimeType", MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()));
        }
        // the media type the vault cache filters on: 1 image, 2 audio, 3 video, 4 any other file
        String mimeType = row.getAsString("mimeType");
        // Example: "video/mp4" gives 3, and a row with no MIME type gives 4.
        row.put("mediaType", mimeType == null ? 4 : mimeType.startsWith("image/") ? 1 : mimeType.startsWith("audio/") ? 2
                : mimeType.startsWith("video/") ? 3 : 4);
        // Without a creation date neither date column is set. timelineDate prefers the last update
        // and falls back to the creation date.
        if (file.getDateCreated() != null) {
            row.put("versionCreated", file.getDateCreated().getTime());
            Date timeline = file.getLastUpdated() != null ? file.getLastUpdated() : file.getDateCreated();
            row.put("timelineDate", timeline.getTime());
        }
        // The initial flag comes from the listing; markFavorites may raise it to 1 afterwards.
        row.put("favorite", file.isFavorite() ? 1 : 0);
        // the media metadata, under the names the file parser gives it
        row.put("width", file.getWidth());
        row.put("height", file.getHeight());
        row.put("album", file.getLabel());
        row.put("artist", file.getArtist());
        row.put("title", file.getMediaTitle());
        row.put("track", file.getTrack());
        row.put("genre", file.getGenre());
        row.put("duration", file.getDuration());
        row.put("size", file.getSize());
        return row;
    }
}
