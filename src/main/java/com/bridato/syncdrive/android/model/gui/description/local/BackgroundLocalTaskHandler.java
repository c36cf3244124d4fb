/*
 * Runs the local-library list and detail queries on background tasks and delivers the results to
 * GUI callbacks. Most list loaders build an anonymous
 * BackgroundLocalTaskHandler$GeneralDescriptionTask whose queryItems gets a cursor from
 * descriptionFactory, turns the 1-based inclusive startItem..endItem window into DescriptionItems,
 * closes the cursor through descriptionHelper and wraps the page with createContainer. Some
 * loaders first gather every row, sort it in memory and only then cut out the page. loadDetail and
 * loadPlayNow use plain AsyncTasks of their own, and the requestListener and modelRequest fields
 * given to the long constructor are read by the tasks this handler starts.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import android.content.Context;
import android.database.Cursor;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.ContentType;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.CancelHandler;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.LocalDataEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.LocalFileBrowser;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.LocalFileBrowserFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DocumentDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.requestqueue.OnRequestDoneListener;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;

public class BackgroundLocalTaskHandler {

    private final Log                       log;
    final LocalFileBrowserFactory fileBrowserFactory;
    private static final String DEBUG_TAG = "BackgroundLocalTaskHandler";
    final LocalDescriptionFactory                 descriptionFactory;
    final LocalDescriptionHelper descriptionHelper;
    final LocalDetailDescriptionFactory           detailDescriptionFactory;
    final Provider<PlayNowHandler>                         playNowProvider;
    OnRequestDoneListener<DescriptionContainer<DescriptionItem>, LocalDataEndPointImpl.LocalModelRequestParam<QueryDto>> requestListener;
    RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, LocalDataEndPointImpl.LocalModelRequestParam<QueryDto>> modelRequest;

    /**
     * The injected constructor passes null for both the request listener and the model request.
     */
    @Inject
    public BackgroundLocalTaskHandler(LocalDescriptionHelper descriptionHelper, Log log,
            LocalFileBrowserFactory fileBrowserFactory, LocalDescriptionFactory descriptionFactory,
            LocalDetailDescriptionFactory detailDescriptionFactory, Provider<PlayNowHandler> playNowProvider) {
        this(descriptionHelper, log, fileBrowserFactory, descriptionFactory, detailDescriptionFactory, playNowProvider,
                null, null);
    }

    public BackgroundLocalTaskHandler(LocalDescriptionHelper descriptionHelper,
            Log log,
            LocalFileBrowserFactory fileBrowserFactory,
            LocalDescriptionFactory descriptionFactory2,
            LocalDetailDescriptionFactory detailDescriptionFactory,
            Provider<PlayNowHandler> playNowProvider,
            OnRequestDoneListener<DescriptionContainer<DescriptionItem>, LocalDataEndPointImpl.LocalModelRequestParam<QueryDto>> listener,
            RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, LocalDataEndPointImpl.LocalModelRequestParam<QueryDto>> modelRequest) {
        this.requestListener = listener;
        this.modelRequest = modelRequest;
        this.descriptionHelper = descriptionHelper;
        this.log = log;
        this.fileBrowserFactory = fileBrowserFactory;
        this.descriptionFactory = descriptionFactory2;
        this.detailDescriptionFactory = detailDescriptionFactory;
        this.playNowProvider = playNowProvider;
    }

    /**
     * Pages one cursor directly. For startItem 11 and endItem 20 the cursor moves to row 10 and
     * reads rows 10 to 19, so the page holds at most 10 items. It holds fewer when the cursor runs
     * out first or when the factory returns null for a row, because i still advances past skipped
     * rows.
     */
    public final void loadItems(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {

        BackgroundLocalTaskHandler$GeneralDescriptionTask task = new BackgroundLocalTaskHandler$GeneralDescriptionTask(this, log, query, callback) {
            @Override
            protected final DescriptionContainer<DescriptionItem> queryItems() {
                DescriptionContainer<DescriptionItem> result = null;
                Cursor cursor = null;
                try {
                    // A failing cursor query is only logged; cursor stays null and the task
                    // succeeds with an empty container whose total is 0.
                    cursor = descriptionFactory.getListCursor(context, query);
                } catch (ModelException e1) {
                    mLog.debug(DEBUG_TAG, "e1: %s", e1.getMessage());
                }

                if (cursor == null) {
                    result = createContainer(items, 0, query);
                } else {
                    try {
                        int i = startIndex; // 1 instead of 0
                        if (cursor.getCount() > 0) {
                            // Moves from the 1-based start to the cursor's 0-based position; a
                            // start past the last row leaves the cursor after the end, so the loop
                            // adds nothing.
                            final int startIndex2 = startIndex - 1;
                            cursor.moveToPosition(startIndex2);

                            while (!cursor.isAfterLast() && (i <= endIndex)) {
                                final DescriptionItem item = descriptionFactory
                                        .createDescriptionItemFromCursor(cursor, query, context, false);
                                if (item != null) {
                                    items.add(item);
                                }
                                i++;
                                cursor.moveToNext();
                            }
                        }
                        // The total is the cursor's full row count, not the number of items on
                        // this page, so the GUI can size the whole list.
                        result = createContainer(items, cursor.getCount(), query);
                    } catch (Exception e) {
                        // Any failure while reading leaves result null, which the task reports
                        // through onError.
                        e.printStackTrace();
                    } finally {
                    	// Closing in finally releases the cursor even when building an item
                    	// throws.
                    	descriptionHelper.closeCursor(cursor);
                    }
                }
                return result;
            }
        };
        task.setRequestListener(requestListener);
        task.execute();
    }

    /**
     * Reads two cursors with the same page window. The first uses the query's current item type;
     * the second switches the type to SONG and adds only items that items does not already
     * contain, as judged by DescriptionItem equality. Unlike the other loaders, no exception is
     * caught inside the page loops, so any failure reaches runTask and is reported through
     * onError.
     */
    public final void loadItemsWithSongs(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {

        BackgroundLocalTaskHandler$GeneralDescriptionTask task = new BackgroundLocalTaskHandler$GeneralDescriptionTask(this, log, query, callback) {
            @Override
            protected final DescriptionContainer<DescriptionItem> queryItems() {
                DescriptionContainer<DescriptionItem> result = null;
                Cursor cursor = null;
                int albumCount = 0;
                try {
                    cursor = descriptionFactory.getListCursor(context, query);
                } catch (ModelException e1) {
                    mLog.debug(DEBUG_TAG, "e1: %s", e1.getMessage());
                }

                if (cursor != null) {
                    try {
                        int i = startIndex; // 1 instead of 0
                        if (cursor.getCount() > 0) {
                            final int startIndex2 = startIndex - 1;
                            cursor.moveToPosition(startIndex2);

                            while (!cursor.isAfterLast() && (i <= endIndex)) {
                                final DescriptionItem item = descriptionFactory
                                        .createDescriptionItemFromCursor(cursor, query, context, false);
                                if (item != null) {
                                    items.add(item);
                                }
                                i++;
                                cursor.moveToNext();
                            }
                        }
                        // albumCount is used only to decide whether an empty container can be
                        // returned when the song query yields no cursor.
                        albumCount = cursor.getCount();
                    }
                    finally {
                    	descriptionHelper.closeCursor(cursor);
                    }
                }

                // This changes the caller's query object, so the type stays SONG after the task,
                // and the second query and createContainer both see it.
                query.setTypeOfItem("SONG");
                // the first cursor is closed already
                cursor = null;
                try {
                    cursor = descriptionFactory.getListCursor(context, query);
                } catch (ModelException e) {
                    mLog.debug(DEBUG_TAG, "e: %s", e.getMessage());
                }
                // An empty container comes back only when the first pass found no rows and the
                // second query gave no cursor.
                if (cursor == null && albumCount == 0) {
                    result = createContainer(items, 0, query);
                } else {
                    try {
                        int i = startIndex; // 1 instead of 0
                        // This can be null when the first pass had rows; the items gathered so far
                        // are still returned.
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                final int startIndex2 = startIndex - 1;
                                cursor.moveToPosition(startIndex2);

                                while (!cursor.isAfterLast() && (i <= endIndex)) {
                                    final DescriptionItem item = descriptionFactory
                                            .createDescriptionItemFromCursor(cursor, query, context, false);
                                    if (item != null && !items.contains(item)) {
                                        items.add(item);
                                    }
                                    i++;
                                    cursor.moveToNext();
                                }
                            }
                        }

                        // Here the total is the number of items gathered across both passes, so it
                        // never exceeds the size of one page from each cursor.
                        result = createContainer(items, items.size(), query);
                    }
                    finally {
                    	descriptionHelper.closeCursor(cursor);
                    }
                }
                return result;
            }
        };
        task.execute();
    }

    /**
     * Collects songs from several genres into one sorted list and then cuts the page from it. The
     * query's collection name holds a numeric genre id; unless it is -2, that genre is read first.
     * Then each id from getValidGenreIds is read in turn. All rows are read in full, sorted by
     * title and then paged, so the total is the size of the merged list.
     */
    public final void loadGenreSongs(ListQueryDto query, final ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {

        BackgroundLocalTaskHandler$GeneralDescriptionTask task = new BackgroundLocalTaskHandler$GeneralDescriptionTask(this, log, query, callback) {
            @Override
            protected final DescriptionContainer<DescriptionItem> queryItems() {
                DescriptionContainer<DescriptionItem> result = null;
                final ArrayList<DescriptionItem> allItems = new ArrayList<DescriptionItem>();
                Cursor cursor = null;
                final Long[] validGenreIds = descriptionHelper.getValidGenreIds(context);
                try {
                    // A collection name that is not a number makes parseLong throw
                    // NumberFormatException, which runTask reports through onError.
                    if (Long.parseLong(query.getCollectionName()) != -2L) {
                        try {
                            cursor = descriptionFactory.getListCursor(context, query);
                            addCursorItems(context, allItems, cursor);
                        } catch (ModelException e) {
                            mLog.debug(DEBUG_TAG, "e: %s", e.getMessage());
                        }
                    }
                }
                finally {
                	descriptionHelper.closeCursor(cursor);
                }

                for (Long validGenreId : validGenreIds) {
                    try {
                        final String genreId = "" + validGenreId;
                        // The query is reused for each genre, so after the loop its collection
                        // name is the last valid genre id.
                        query.setCollectionName(genreId);
                        cursor = descriptionFactory.getListCursor(context, query);
                        addCursorItems(context, allItems, cursor);
                    } catch (ModelException e) {
                        mLog.debug(DEBUG_TAG, "e: %s", e.getMessage());
                    }
                    finally {
                    	descriptionHelper.closeCursor(cursor);
                    }
                }

                final int startIndex2 = query.getStartItem();
                final int endIndex2 = query.getEndItem();
                // Sorting happens before paging, so every page slices the same title order,
                // provided the genres return the same rows each time.
                Collections.sort(allItems, titleComparator);

                // Example: with 25 merged items, startItem 21 and endItem 40, i runs from 21 to 25
                // and copies allItems[20] to allItems[24], which is 5 items. A start past the end
                // adds nothing.
                for (int i = startIndex2; (i <= allItems.size()) && (i <= endIndex2); i++) {
                    items.add(allItems.get(i - 1));
                }

                result = createContainer(items, allItems.size(), query);
                return result;
            }

            // Reads every row from the first one onward, ignoring the page window, and skips rows
            // for which the factory returns null.
            private void addCursorItems(Context context, final ArrayList<DescriptionItem> allItems, Cursor cursor) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    final DescriptionItem item = descriptionFactory
                            .createDescriptionItemFromCursor(cursor, query, context, true);
                    if (item != null) {
                        allItems.add(item);
                    }
                    cursor.moveToNext();
                }
            }
        };
        task.setRequestListener(requestListener);
        task.execute();
    }

    /**
     * Builds the artist list in memory so it can be sorted before paging. Rows with no elements,
     * or whose collection name LocalDescriptionHelper marks as invalid, are dropped. The total is
     * the count after filtering, not the cursor's row count.
     */
    public final void loadArtists(ListQueryDto query, final ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        BackgroundLocalTaskHandler$GeneralDescriptionTask task = new BackgroundLocalTaskHandler$GeneralDescriptionTask(this, log, query, callback) {
            @Override
            protected final DescriptionContainer<DescriptionItem> queryItems() {

                final ArrayList<DescriptionItem> allArtists = new ArrayList<DescriptionItem>(); // need
                                                                                                // this
                                                                                                // for
                                                                                                // sorting

                Cursor cursor = null;

                long otherArtistId;
                otherArtistId = descriptionHelper.getOtherGenreId(context);
                // Only when getOtherGenreId returns -2 is the extra item from
                // createDescriptionItem added, and only if it has at least one element; it is then
                // sorted together with the cursor items.
                if (otherArtistId == -2) {
                    final DescriptionItem descriptionItem = descriptionFactory
                            .createDescriptionItem(context);
                    if (descriptionItem.getNumberOfElements() > 0) {
                    	allArtists.add(descriptionItem);
                    }
                }

                try {
                    cursor = descriptionFactory.getListCursor(context, query);
                } catch (ModelException e) {
                    mLog.debug(DEBUG_TAG, "e: %s", e.getMessage());
                }                   
                
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            final DescriptionItem item = descriptionFactory
                                    .createDescriptionItemFromCursor(cursor, query, context, true);
                            if (item != null && item.getNumberOfElements() > 0 && !LocalDescriptionHelper.isInvalidValue(item.getCollectionName())) {
                                allArtists.add(item);
                            }
                            cursor.moveToNext();
                        }
                    }
    
                    // Items are sorted case-insensitively by collection name; the same order is
                    // rebuilt on every call, so pages line up only while the data stays unchanged.
                    Collections.sort(allArtists, collectionNameComparator);
    
                    final int startIndex2 = startIndex; // 1 instead of 0
                    // Same 1-based slicing as in loadGenreSongs: start 1 and end 10 over 4 artists
                    // copies allArtists[0] to allArtists[3].
                    for (int i = startIndex2; (i <= allArtists.size()) && (i <= endIndex); i++) {
                        items.add(allArtists.get(i - 1));
                    }
    
                    return createContainer(items, allArtists.size(), query); 
                }
                finally {
                	descriptionHelper.closeCursor(cursor);
                }
            }
        };
        task.setRequestListener(requestListener);
        task.execute();
    }

    /**
     * Pages the cursor directly but skips items whose collection name already appeared on this
     * page. The distinct set is rebuilt for each call, so a name can repeat across pages. The page
     * can also hold fewer items than the window because duplicates still use up a slot.
     */
    public final void loadAlbums(ListQueryDto query, final ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        BackgroundLocalTaskHandler$GeneralDescriptionTask task = new BackgroundLocalTaskHandler$GeneralDescriptionTask(this, log, query, callback) {
            @Override
            protected final DescriptionContainer<DescriptionItem> queryItems() {

                Cursor cursor = null;
                try {
                    cursor = descriptionFactory.getListCursor(context, query);
                } catch (ModelException e) {
                    mLog.debug(DEBUG_TAG, "e: %s", e.getMessage());
                }

                final int startIndex2 = startIndex; // 1 instead of 0
                Set<String> distinctAlbum;
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        distinctAlbum = new HashSet<String>();
                        cursor.moveToPosition(startIndex - 1);
                        int i = startIndex2;
                        while (!cursor.isAfterLast() && (i <= endIndex)) {
                            final DescriptionItem item = descriptionFactory
                                    .createDescriptionItemFromCursor(cursor, query, context, true);
                            if (item != null && !distinctAlbum.contains(item.getCollectionName())) {
                                items.add(item);
                                distinctAlbum.add(item.getCollectionName());
                            }
                            i++;
                            cursor.moveToNext();
                        }
                    }
    
                    // The total counts distinct values of the album column over the whole cursor.
                    // It runs before the finally block closes the cursor, and after the page loop
                    // has moved the cursor, which countDistinct resets with moveToFirst.
                    final int albumCount = countDistinct(cursor, "album");
                    return createContainer(items, albumCount, query);
                }
                finally {
                	descriptionHelper.closeCursor(cursor);
                }
            }
        };
        task.setRequestListener(requestListener);
        task.execute();
    }

    /**
     * The start and end in the container come from the query, not from how many items were
     * actually added, so a short final page still reports the requested window.
     */
    static DescriptionContainer<DescriptionItem> createContainer(ArrayList<DescriptionItem> items, int allItemsCount,
            ListQueryDto query) {
        DescriptionContainer<DescriptionItem> result = new DescriptionContainer<DescriptionItem>();
        result.setResultList(items);
        result.setTotalCount(allItemsCount);
        result.setStartItem(query.getStartItem());
        result.setEndItem(query.getEndItem());
        return result;
    }

    /**
     * Gives callers a zero-total page built the same way as real results, for example 1 to 20 with
     * no items.
     */
    public final DescriptionContainer<DescriptionItem> emptyContainer(ListQueryDto query) {
        return createContainer(new ArrayList<DescriptionItem>(), 0, query);
    }

    /**
     * Lists files through a LocalFileBrowser: the files are fetched, sorted by the query, turned
     * into a page of descriptions, and that page's list is sorted again by the query. A
     * ModelException from any step reaches runTask and ends in onError.
     */
    public final void loadFiles(ListQueryDto query, final ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        BackgroundLocalTaskHandler$GeneralDescriptionTask task = new BackgroundLocalTaskHandler$GeneralDescriptionTask(this, log, query, callback) {
            @Override
            protected final DescriptionContainer<DescriptionItem> queryItems() throws ModelException {
                // Inside the anonymous CancelHandler, this would mean the handler itself, so the
                // task is captured here to let the browser poll the task's cancellation.
                final BackgroundLocalTaskHandler$GeneralDescriptionTask self = this;
                final LocalFileBrowser fileBrowser2 = fileBrowserFactory.create(new CancelHandler() {
                    @Override
                    public final boolean isCancelled() {
                        return self.isCancelled();
                    }
                }, false);

                fileBrowser2.getFiles();

                final ListQueryDto query2 = query;

                fileBrowser2.sortFiles(query2);
                DescriptionContainer<DescriptionItem> fileList = fileBrowser2.getDescriptions(query2);

                LocalFileBrowser.sortDescriptions(fileList.getResultList(), query2);

                return fileList;
            }
        };
        task.setRequestListener(requestListener);
        task.execute();
    }

    /**
     * Loads one detail item on its own AsyncTask. Types other than DOCUMENT (compared ignoring
     * case) are asked of detailDescriptionFactory first. A DOCUMENT, or a null answer from the
     * factory, falls back to a document detail built from the file at the query's path. Any
     * exception is stored and passed to callback.onError.
     */
    public final void loadDetail(ItemQueryDto query, final GuiCallback<DetailDescriptionItem> callback) {
        new com.bridato.syncdrive.android.model.util.AsyncTask(log) {

            private Exception error = null;

            @Override
            protected Object doInBackground(Object... params) {
                return createDetailItem();
            }

            @Override
            protected void onPostExecute(Object result) {
                DetailDescriptionItem detailItem = (DetailDescriptionItem) result;
                if (detailItem != null) {
                    callback.onSuccess(detailItem);
                } else {
                    if (error != null) {
                        callback.onError(error);
                    } else {
                        // When no exception was recorded, a new ModelException is built so onError
                        // never receives null.
                        callback.onError(new ModelException("", ""));
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            private DetailDescriptionItem createDetailItem() {
                DetailDescriptionItem detailItem = null;

                try {
                    // This task registers itself with the callback on the background thread, not
                    // in onPreExecute as the list tasks do.
                    callback.setTask(this);

                    // A callback that is not an AbstractGuiCallback throws ClassCastException
                    // here, which the catch turns into an error result.
                    Context context = ((AbstractGuiCallback) callback).getContext();

                    if (!query.getTypeOfItem().equalsIgnoreCase("DOCUMENT")) {
                        detailItem = detailDescriptionFactory.getDetailDescription(context, query);
                        if (detailItem != null) {
                            return detailItem;
                        }
                    }
                    // java.io.File does not throw for a missing path: lastModified and length then
                    // return 0, so a missing file yields a detail item with a 1970 date and size 0
                    // instead of an error.
                    File file = new File(query.getPath().getPath());
                    String fileName = file.getName();
                    DocumentDetailDescriptionItem documentDetailItem = new DocumentDetailDescriptionItem();
                    documentDetailItem.setUid(fileName);
                    documentDetailItem.setDate(new Date(file.lastModified()));
                    DocumentDescriptionItem item = new DocumentDescriptionItem();
                    item.setIdPathFile(file.getAbsolutePath());
                    item.setTitle(fileName);
                    item.setContentType(new ContentType("", file.length()));
                    item.setSize(file.length());
                    item.setCreationDate(new Date(file.lastModified()));
                    item.setExtension(Path.retrieveExtension(fileName));
                    documentDetailItem.setItem(item);
                    detailItem = documentDetailItem;
                }
                //For catching all crashes
                catch(Exception e){
                    error = e;
                }
                return detailItem;
            }
        }.execute();
    }

    /**
     * Compares ignoring case; used by loadArtists before paging.
     */
    Comparator<DescriptionItem> collectionNameComparator = new Comparator<DescriptionItem>() {
        public int compare(DescriptionItem item1, DescriptionItem item2) {
            return item1.getCollectionName().compareToIgnoreCase(item2.getCollectionName());
        }
    };

    /**
     * Only two songs are compared, by title ignoring case; any other pair counts as equal, so
     * Collections.sort, which is stable, leaves such items in their gathered order.
     */
    Comparator<DescriptionItem> titleComparator = new Comparator<DescriptionItem>() {
        public int compare(DescriptionItem item1, DescriptionItem item2) {
            int result = 0;
            if (item1 instanceof SongDescriptionItem && item2 instanceof SongDescriptionItem) {
                SongDescriptionItem d1 = (SongDescriptionItem) item1;
                SongDescriptionItem d2 = (SongDescriptionItem) item2;
                result = d1.getTitle().compareToIgnoreCase(d2.getTitle());
            }
            return result;
        }
    };

    /**
     * Pages timeline rows, choosing the month factory method when the type is
     * MONTH_TIMELINE_IMAGES. Each new item is offered to the items already on the page, and the
     * first one whose absorb accepts it takes it in. An item with no elements does not advance i,
     * so the loop can read more cursor rows than the window size.
     */
    public final void loadTimeline(ListQueryDto query, final ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        BackgroundLocalTaskHandler$GeneralDescriptionTask task = new BackgroundLocalTaskHandler$GeneralDescriptionTask(this, log, query, callback) {
            @Override
            protected final DescriptionContainer<DescriptionItem> queryItems() {
                Cursor cursor = null;
                try {
                    cursor = descriptionFactory.getListCursor(context, query);
                } catch (ModelException e) {
                    mLog.debug(DEBUG_TAG, "e: %s", e.getMessage());
                }
                int elementCount = 0;
                try {
                    boolean isMonth = query.getTypeOfItem().equals("MONTH_TIMELINE_IMAGES");
                    int i = startIndex; // 1 instead of 0
                    if (cursor != null && cursor.getCount() > 0) {
                        final int startIndex2 = startIndex - 1;
                        cursor.moveToPosition(startIndex2);

                        while (!cursor.isAfterLast() && (i <= endIndex)) {

                            TimeLineDescriptionItem item;
                            if (isMonth) {
                                item = descriptionFactory.createTimeLineItemFromCursor(cursor, query, context);
                            } else {
                                item = descriptionFactory.createTimeLineItem(cursor);
                            }
                            // elementCount counts absorbed rows, including absorbed rows that have
                            // zero elements.
                            boolean wasAbsorbed = false;
                            for (DescriptionItem descr : items) {
                                if (descr instanceof TimeLineDescriptionItem) {
                                    TimeLineDescriptionItem timeLineItem = (TimeLineDescriptionItem) descr;
                                    if (timeLineItem.absorb(item)) {
                                        wasAbsorbed = true;
                                        ++elementCount;
                                        break;
                                    }
                                }
                            }

                            // An absorbed item still advances i when it has elements, so absorbed
                            // rows count toward the window even though they add no new entry.
                            if (item.getNumberOfElements() != 0) {
                                if (!wasAbsorbed) {
                                    items.add(item);
                                }
                                i++;
                            }
                            cursor.moveToNext();
                        }
                    }
                    // For months the total covers only the rows read on this page: start 1 with 5
                    // non-empty rows, 2 of them absorbed, ends with i at 6, so 6 - 2 - 1 = 3.
                    // Otherwise the total is the full row count minus absorbed rows, for example
                    // 100 - 3 = 97.
                    int totalCount = isMonth ? (i - elementCount - startIndex) : ((cursor == null ? 0 : cursor.getCount()) - elementCount);
                    return createContainer(items, totalCount, query);
                }
                finally {
                	descriptionHelper.closeCursor(cursor);
                }
            }
        };
        task.setRequestListener(requestListener);
        task.execute();
    }

    /**
     * Fetches a page of the play-now list from a fresh PlayNowHandler on its own AsyncTask. The
     * inclusive window becomes a start and a count: start 1 and end 20 ask for 20 entries. After
     * serving the callback it reports success to the request listener if the task was not
     * cancelled.
     */
    public final void loadPlayNow(ListQueryDto queryDto, final ListGuiCallback<DescriptionContainer<DescriptionItem>> listGuiCallback) {
        new com.bridato.syncdrive.android.model.util.AsyncTask(log) {

            private Exception error = null;

            @Override
            protected Object doInBackground(Object... params) {
                // The cast relies on the ListQueryDto[] given to execute arriving here as the same
                // array.
                return queryPlayNow((ListQueryDto[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                DescriptionContainer<DescriptionItem> itemList = (DescriptionContainer<DescriptionItem>) result;
                if (itemList != null) {
                    listGuiCallback.onResult(itemList);
                } else {
                    if (error != null) {
                        listGuiCallback.onError(error);
                    } else {
                        listGuiCallback.onError(new ModelException("", ""));
                    }
                }
                // This check runs after onResult or onError, so the listener is told of success
                // whichever of the two the callback received.
                if (!isCancelled()) {
                    if (requestListener != null) {
                        modelRequest.setRequestState(RequestsQueue.RequestState.FINISHED);
                        requestListener.onRequestSuccess(modelRequest);
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                listGuiCallback.setTask(this);
                super.onPreExecute();
            }

            @Override
            protected void onCancelled() {
                if (requestListener != null) {
                    modelRequest.setRequestState(RequestsQueue.RequestState.CANCELED);
                    requestListener.onRequestCanceled(modelRequest);
                }
                super.onCancelled();
            }

            private DescriptionContainer<DescriptionItem> queryPlayNow(ListQueryDto... params) {
                try {
                	// playNowProvider.get() is called on every load, so each run asks the Provider
                	// for its handler again.
                	return playNowProvider.get().getPlayNowList(params[0].getStartItem(),
                			params[0].getEndItem() - params[0].getStartItem() + 1);
                } catch (Exception e) {
                    error = e;
                }
                return null;
            }
        }.execute(new ListQueryDto[]{queryDto});
    }

    /**
     * Counts the distinct string values of a column across every row, starting from the first. A
     * null or empty cursor gives 0, and null values count together as one distinct entry, since
     * HashSet accepts null.
     */
    private static int countDistinct(Cursor cursor, String columnName) {
        Set<String> distinctAlbum = new HashSet<String>();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
            	// The column index is looked up again for each row; a missing column returns -1
            	// from getColumnIndex, and reading that index throws.
            	distinctAlbum.add(cursor.getString(cursor.getColumnIndex(columnName)));                        
                cursor.moveToNext();
            }
        }
        
        return distinctAlbum.size();
    }    

}
