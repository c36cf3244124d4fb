/*
 * Serves list, detail and delete requests against the device's own data. Most list calls are
 * turned into queued requests, and the queue then calls back into startRequest. startRequest picks
 * a BackgroundLocalTaskHandler method from the query's type of item. loadAlbums and loadBackups
 * bypass the queue and read a file written earlier by fetchLocalItems. Until fetchLocalItems has
 * written that file, those two lists come back empty rather than failing. Detail loads go straight
 * to a handler without the queue, and deletes always fail.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import android.content.Context;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalDataEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.description.local.BackgroundLocalTaskHandler;
import com.bridato.syncdrive.android.model.gui.description.local.BackgroundLocalTaskHandlerFactory;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;

/**
 * The device's own content: media, documents and the play-now list are read by a
 * BackgroundLocalTaskHandler per request, through a request queue. The items of the last upload
 * and download are kept in a file each ("lastupload", "lastdownload") and read back for those
 * lists. Deletes and playlist changes only exist in the cloud.
 */
@Singleton
public class LocalDataEndPointImpl implements LocalDataEndPoint,
        RequestsQueue.OnTaskListener<DescriptionContainer<DescriptionItem>, LocalDataEndPointImpl.LocalModelRequestParam<QueryDto>> {

    private static final String TAG = "LocalDataEndPointImpl";

    /**
     * Application context used to find the saved list files in loadSaved; fetchLocalItems resolves
     * the file through the context passed to it instead.
     */
    private final Context context;
    private final Log log;
    private final BackgroundLocalTaskHandlerFactory taskHandlerFactory;
    /**
     * Built in the constructor with this object as its task listener, so the queue is what calls
     * startRequest, cancelRequest and onRequestFinished.
     */
    private final RequestsQueue<DescriptionContainer<DescriptionItem>, LocalModelRequestParam<QueryDto>> requestsQueue;

    @Inject
    public LocalDataEndPointImpl(Context context, Log log, BackgroundLocalTaskHandlerFactory taskHandlerFactory) {
        this.context = context;
        this.log = log;
        this.taskHandlerFactory = taskHandlerFactory;
        // This object is passed as the listener while it is still being constructed; the three
        // fields it uses later are assigned above this line.
        this.requestsQueue = new RequestsQueue<DescriptionContainer<DescriptionItem>, LocalModelRequestParam<QueryDto>>(
                log, 4, 16, false, true, this);
        this.requestsQueue.setTag("Local");
    }

    /**
     * The query of one queued local request; two requests for equal queries are the same request.
     */
    public static class LocalModelRequestParam<T extends QueryDto> {
        private final T query;

        public LocalModelRequestParam(T query) {
            this.query = query;
        }

        public final T getQuery() {
            return query;
        }

        @Override
        public boolean equals(Object o) {
            // Equality compares only the wrapped queries, so two param objects made separately
            // from equal queries compare equal.
            return o instanceof LocalModelRequestParam && query.equals(((LocalModelRequestParam<?>) o).query);
        }

        @Override
        public int hashCode() {
            // Uses the query's hash so that it agrees with equals when params are kept in hashed
            // collections.
            return query.hashCode();
        }
    }

    /**
     * Every list method from loadMovies to loadCategories ends here with the same call. Which
     * local source answers is decided later in startRequest from the query's type of item, never
     * from the method that was called, so loadMovies and loadFiles with equal queries run the same
     * handler call.
     */
    private void enqueue(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        requestsQueue.addRequest(new RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, LocalModelRequestParam<QueryDto>>(
                callback, new LocalModelRequestParam<QueryDto>(query), RequestsQueue.RequestPriorityType.TIMESTAMP));
    }

    @Override
    public final void loadMovies(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void loadFiles(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void loadFolders(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void loadArtists(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void loadTracks(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void loadGenres(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void loadDocuments(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void loadSubfolders(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void loadLinks(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void loadPlaylists(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void loadShared(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void loadRecent(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void loadTrash(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void loadFavorites(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void loadVideos(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void loadPhotos(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void loadMusic(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void loadOffline(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void loadSearch(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void listItems(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void loadContacts(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void loadUploads(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void loadDownloads(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void loadSyncs(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void loadGroups(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void loadPending(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void loadHistory(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    @Override
    public final void loadCategories(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        enqueue(listQueryDto, callback);
    }

    /** The items of the last download session. */
    @Override
    public final void loadAlbums(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        // Not queued: read straight from the file that fetchLocalItems writes under this name.
        loadSaved("lastdownload", listQueryDto, callback);
    }

    /** The items of the last upload session. */
    @Override
    public final void loadBackups(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        // Reads the file that fetchLocalItems writes under this name; before any upload has been
        // saved the result is an empty list, not an error.
        loadSaved("lastupload", listQueryDto, callback);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void startRequest(
            RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, LocalModelRequestParam<QueryDto>> request) {
        request.setRequestState(RequestsQueue.RequestState.READY);
        // The cast holds for every request this class queues, because enqueue only ever wraps a
        // ListQueryDto.
        ListQueryDto query = (ListQueryDto) request.getParams().getQuery();
        ListGuiCallback<DescriptionContainer<DescriptionItem>> callback =
                (ListGuiCallback<DescriptionContainer<DescriptionItem>>) request.getCallback();
        // A new handler is made for each request and is given both the queue and the request.
        BackgroundLocalTaskHandler handler = taskHandlerFactory.createTaskHandler(requestsQueue, request);
        // A null type becomes an empty string, so none of the names below match and the request
        // falls through to loadItems.
        String type = query.getTypeOfItem() != null ? query.getTypeOfItem() : "";
        log.debug(TAG, "startRequest(%s)", type);
        // For example, type "ALBUM_WITH_SPECIFIC_ARTIST" goes to loadAlbums and
        // "MONTH_TIMELINE_VIDEOS" goes to loadTimeline. The test order does not matter, because
        // each name appears in only one branch.
        if ("ARTISTS".equals(type)) {
            handler.loadArtists(query, callback);
        } else if ("ALBUMS".equals(type) || "ALBUM_WITH_SPECIFIC_ARTIST".equals(type)) {
            handler.loadAlbums(query, callback);
        } else if ("SONG_WITH_SPECIFIC_GENRE".equals(type)) {
            handler.loadGenreSongs(query, callback);
        } else if ("SONG_WITH_SPECIFIC_ALBUM".equals(type) || "SONG_WITH_SPECIFIC_ARTIST".equals(type)) {
            handler.loadItemsWithSongs(query, callback);
        } else if ("MONTH_TIMELINE_IMAGES".equals(type) || "MONTH_TIMELINE_VIDEOS".equals(type)) {
            handler.loadTimeline(query, callback);
        } else if ("PLAY_NOW_ITEM".equals(type)) {
            handler.loadPlayNow(query, callback);
        } else if ("DOCUMENT".equals(type) || "ALL".equals(type)) {
            handler.loadFiles(query, callback);
        } else {
            // Any type not listed above, including the empty string, is answered by loadItems.
            handler.loadItems(query, callback);
        }
    }

    @Override
    public final int getExtraRunningCount() {
        return -1;
    }

    @Override
    public final boolean cancelRequest(
            RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, LocalModelRequestParam<QueryDto>> request) {
        // Only list callbacks can be told to cancel; a request holding any other callback just has
        // its state changed.
        if (request.getCallback() instanceof ListGuiCallback) {
            ((ListGuiCallback<?>) request.getCallback()).cancel();
        }
        request.setRequestState(RequestsQueue.RequestState.CANCELED);
        // Always reports success, whether or not the request had started.
        return true;
    }

    @Override
    public final void onRequestFinished(
            RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, LocalModelRequestParam<QueryDto>> request) {
        // Only logs; no handler or callback is released here.
        log.debug(TAG, "onRequestFinished: %s", request);
    }

    @Override
    public final void getDetails(ItemQueryDto queryDto, GuiCallback<DetailDescriptionItem> callback) {
        // This handler is made without the queue or a request, so a detail load starts at once and
        // cannot be cancelled through the queue.
        taskHandlerFactory.createTaskHandler().loadDetail(queryDto, callback);
    }

    @Override
    public final void deleteItem(ItemQueryDto queryDto, GuiCallback<Path> callback) {
        // No delete is attempted; the callback always hears this error.
        callback.onError(new ModelException("err_not_supported"));
    }

    @Override
    public final void deleteItems(ArrayList<ItemQueryDto> arrayList, GuiCallback<Bundle> callback) {
        // Same as deleteItem: every batch fails with the same error, and no item is touched.
        callback.onError(new ModelException("err_not_supported"));
    }

    /** Keeps the items of the last upload or download ("lastupload", "lastdownload"). */
    @Override
    public final void fetchLocalItems(Context context, List<DescriptionItem> items, String selection) {
        // Starts as null so the finally block can close it quietly even when opening the file
        // throws.
        ObjectOutputStream out = null;
        try {
            // The selection string is used as a file name in the app's private files; opening it
            // without append replaces any list saved earlier under that name.
            out = new ObjectOutputStream(new FileOutputStream(context.getFileStreamPath(selection)));
            // The items are copied into an ArrayList so the list written is serializable. Each
            // item must be serializable as well; if one is not, writeObject throws
            // NotSerializableException, which is an IOException.
            out.writeObject(new ArrayList<DescriptionItem>(items));
        } catch (IOException e) {
            // A failure is only logged; the caller gets no result and is not told.
            log.error(TAG, "fetchLocalItems(%s): %s", selection, e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    private void loadSaved(final String selection, final ListQueryDto query,
            final ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        // The file is read in doInBackground, and the callback is called from onPostExecute.
        new AsyncTask<Object, Object, DescriptionContainer<DescriptionItem>>(log) {
            // Set only when reading the file fails; onPostExecute passes it to the callback.
            private Exception error;

            @Override
            @SuppressWarnings("unchecked")
            protected DescriptionContainer<DescriptionItem> doInBackground(Object... params) {
                // Starts out empty, so a missing file yields a successful, empty result with a
                // total count of 0.
                List<DescriptionItem> items = new ArrayList<DescriptionItem>();
                File file = context.getFileStreamPath(selection);
                if (file.exists()) {
                    ObjectInputStream in = null;
                    try {
                        in = new ObjectInputStream(new FileInputStream(file));
                        // Unchecked cast of whatever fetchLocalItems wrote, which is an ArrayList
                        // of items.
                        items = (List<DescriptionItem>) in.readObject();
                    } catch (Exception e) {
                        error = e;
                        // Null is the signal onPostExecute reads as an error.
                        return null;
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                }
                DescriptionContainer<DescriptionItem> container = new DescriptionContainer<DescriptionItem>();
                container.setResultList(items);
                // The total is the size of the whole saved list.
                container.setTotalCount(items.size());
                // Start and end items are copied from the query, but the list is not sliced to
                // them. For example, with 30 saved items and a query for 0 to 19, the result holds
                // all 30 items, a total of 30, and start 0 and end 19.
                container.setStartItem(query.getStartItem());
                container.setEndItem(query.getEndItem());
                // Marked final, so no further results follow this container.
                container.setFinalContainer(true);
                return container;
            }

            @Override
            protected void onPostExecute(DescriptionContainer<DescriptionItem> result) {
                // A null result comes only from a failed read.
                if (result != null) {
                    callback.onResult(result);
                } else {
                    callback.onError(error);
                }
            }
        }.execute();
    }

    @Override
    public final void cancel() {
        // Only logs; queued and running requests are left as they are.
        log.debug(TAG, "cancel()");
    }
}
