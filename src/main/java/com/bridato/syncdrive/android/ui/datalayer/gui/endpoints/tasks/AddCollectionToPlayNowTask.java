/*
 * Loads a whole song list page by page and feeds it to PlayNowHandler. The constructors build or
 * adjust a ListQueryDto. startTask registers the task with the shared AddCollectionToPlayNowState,
 * which cancels any earlier task, and then asks a paging mechanism for the first page. The
 * mechanism calls onPageLoaded, which drops pages for outdated tasks, appends each final page,
 * requests the next one from the page's end item, starts playback once and shows a toast once.
 * cancelTask drops the paging mechanism so no further page is requested.
 */
package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.PlayNowDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanism;
import com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.musicplayer.MusicService;

import javax.inject.Provider;

/**
 * Loads entire provided list and sends it to {@link PlayNowHandler} that adds or replaces the PlayNow songs with the
 * list.
 */
public class AddCollectionToPlayNowTask implements PagingAdapter {

    private final Log log;

    private final Provider<PlayNowHandler> playNowHandlerProvider;

    private final DynamicListsPagingMechanismFactory pagingMechanismFactory;

    private final ToastFactory toastFactory;

    protected ListQueryDto listQuery;

    /**
     * When false, the first processed page calls closeDatabase before adding and may start the
     * queue from its start; it is then set to true so later pages only append.
     */
    protected boolean playNow;

    protected PagingActivity activity;

    protected DynamicListsPagingMechanism pagingMechanism;

    /**
     * Set once a play intent is sent, so playback starts at most once per task.
     */
    protected boolean started = false;

    /**
     * Makes the toast check run on the first processed page only.
     */
    protected boolean toastShown = false;

    /**
     * Position of the chosen song, or -1 when none; set by startTask.
     */
    protected int itemIndex = -1;

    /**
     * Written only by the state; -1 never matches its counter, which counts up from 0, so a task
     * stays inactive until startTask.
     */
    private volatile int taskId = -1;

    /**
     * Shared with every task from the same factory, which lets a new task cancel an older one.
     */
    private final AddCollectionToPlayNowState state;

    /**
     * Builds a fresh query for the collection item: name ascending, mode 1, start item 1, the
     * collection name, then refinements by the item's type.
     */
    public AddCollectionToPlayNowTask(
    								Log log,
                                      Provider<PlayNowHandler> playNowHandlerProvider,
                                      DynamicListsPagingMechanismFactory pagingMechanismFactory,
                                      ToastFactory toastFactory,
                                      PagingActivity activity,
                                      SongGroupsDescriptionItem collectionItem,
                                      boolean playNow,
                                      AddCollectionToPlayNowState state) {
    	this.log=log;
        this.playNowHandlerProvider = playNowHandlerProvider;
        this.pagingMechanismFactory = pagingMechanismFactory;
        this.toastFactory = toastFactory;
        this.activity = activity;
        this.playNow = playNow;
        this.state = state;

        listQuery = new ListQueryDto();

        // set sort ascending for songs
        SortInfoDto sort = new SortInfoDto();
        sort.setField("name");
        sort.setSortType("asc");
        listQuery.setMode(1);
        listQuery.setSorting(sort);
        listQuery.setStartItem(1);

        listQuery.setCollectionName(collectionItem.getCollectionName());

        // SONG sets no type of item and sorts by title then name; a type not listed here gets
        // neither a type of item nor a changed sort.
        if ("SONG".equals(collectionItem.getTypeOfItem())) {

            // order by title, then by name, both ascending
            sort.setField("title,name");
            sort.setSortType("asc,asc");

        } else if ("ALBUMS".equals(collectionItem.getTypeOfItem())) {

            listQuery.setTypeOfItem("SONG_WITH_SPECIFIC_ALBUM");

        } else if ("ARTISTS".equals(collectionItem.getTypeOfItem())) {

            listQuery.setTypeOfItem("SONG_WITH_SPECIFIC_ARTIST");

        } else if ("GENRES".equals(collectionItem.getTypeOfItem())) {

            listQuery.setTypeOfItem("SONG_WITH_SPECIFIC_GENRE");
            listQuery.setGenreName(collectionItem.getCollectionName());

        } else if ("PLAYLISTS".equals(collectionItem.getTypeOfItem())) {

            // For playlists the collection name field carries the group UID and the album name
            // field carries the playlist's name, which the toast later reads.
            listQuery.setTypeOfItem("SONG_WITH_SPECIFIC_PLAYLIST");
            listQuery.setCollectionName(collectionItem.getGroupUID());
            listQuery.setAlbumName(collectionItem.getCollectionName());

        }

    }

    /**
     * Keeps the caller's query object itself, so the sort and genre changes below are made on that
     * object.
     */
    public AddCollectionToPlayNowTask(Log log,
                                      Provider<PlayNowHandler> playNowHandlerProvider,
                                      DynamicListsPagingMechanismFactory pagingMechanismFactory,
                                      ToastFactory toastFactory,
                                      PagingActivity activity,
                                      ListQueryDto listQuery,
                                      boolean playNow,
                                      boolean replaceSort,
                                      AddCollectionToPlayNowState state) {
    	this.log=log;        
    	this.playNowHandlerProvider = playNowHandlerProvider;
        this.pagingMechanismFactory = pagingMechanismFactory;
        this.toastFactory = toastFactory;
        this.activity = activity;
        this.listQuery = listQuery;
        this.playNow = playNow;
        this.state = state;

        // With replaceSort, every type but SONG is re-sorted by name ascending; SONG keeps the
        // caller's sort.
        if (replaceSort && !"SONG".equals(this.listQuery.getTypeOfItem())) {
            // sort ascending by name
            SortInfoDto sort = new SortInfoDto();
            sort.setField("name");
            sort.setSortType("asc");
            this.listQuery.setSorting(sort);
        }
        // Copies the collection name into the genre name so the genre toast has text; an empty
        // name is not copied.
        if ("SONG_WITH_SPECIFIC_GENRE".equals(this.listQuery.getTypeOfItem())
                && !TextUtils.isEmpty(this.listQuery.getCollectionName())) {
            this.listQuery.setGenreName(this.listQuery.getCollectionName());
        }
    }

    public AddCollectionToPlayNowTask(Log log,
                                      Provider<PlayNowHandler> playNowHandlerProvider,
                                      DynamicListsPagingMechanismFactory pagingMechanismFactory,
                                      ToastFactory toastFactory,
                                      PagingActivity activity,
                                      ListQueryDto listQuery,
                                      boolean playNow,
                                      AddCollectionToPlayNowState state) {
        // Same as the constructor above with replaceSort set to true.
        this(log, playNowHandlerProvider, pagingMechanismFactory, toastFactory, activity, listQuery, playNow, true,
                state);
    }

    public final void cancelTask2() {
        cancelTask();
    }

    public final void startTask(int itemIndex) {
        // Registering first cancels the previous task before this one begins loading.
        state.assignTaskId(this);
        this.itemIndex = itemIndex;
        pagingMechanism = pagingMechanismFactory.createDynamicListsPagingMechanism(activity,
                this,
                listQuery,
                true,
                true,
                true);

        // A start item of 0 is treated as 1; otherwise the query's start item is used, such as 1
        // from the collection-item constructor.
        int pageNr = 1;
        if (listQuery.getStartItem() != 0) {
            pageNr = listQuery.getStartItem();
        }

        pagingMechanism.refreshListFrom(pageNr);
    }

    /*
     * removes the task from PagingMechanism and cancels it
     */
    public final void cancelTask() {
        // The two paging calls run before the reference is dropped; with pagingMechanism null,
        // onPageLoaded requests no further pages and a second cancel does nothing.
        if (pagingMechanism != null) {
            pagingMechanism.onLoadStarted();
            pagingMechanism.onStartLoading();
            pagingMechanism = null;
        }
    }

    /**
     * The remaining PagingAdapter callbacks are not used by this task: no page names, no index, no
     * reload and no removal.
     */
    @Override
    public final String[] getPageNames(int position) {
        return null;
    }

    @Override
    public final void onPageLoaded(boolean expectedDataSetChange,
                               int startItem,
                               DescriptionContainer container,
                               boolean cacheScroll) {
        log.debug("AddCollectionToPlayNowTask", "dataSetChanged(%b, %d, %s, %b)", expectedDataSetChange, startItem,
                String.valueOf(container), cacheScroll);

        // A task that was replaced or invalidated through the state ignores even pages still in
        // flight.
        if (!state.isActive(this)) {
            log.debug("AddCollectionToPlayNowTask", "Outdated task; Ignoring dataSetChanged");
            return;
        }

        // Only final containers that hold a result list and did not come from the RAM cache are
        // added, so partial and RAM-cached deliveries add nothing.
        if (container == null || container.getResultList() == null || !container.isFinalContainer()
                || container.isFromRamCache()) {
            return;
        }

        Context context = activity.getActivity2();
        // Without an activity context the page is dropped and no next page is requested.
        if (context != null) {
            PlayNowHandler playNowHandler = playNowHandlerProvider.get();
            if (!playNow) {
                playNowHandler.closeDatabase();
            }
            // Example: itemIndex 5 with startItem 1 gives 5; itemIndex -1 with startItem 51 gives
            // -51.
            int trackOffset = itemIndex - container.getStartItem() + 1;
            PlayNowDescriptionItem addedSong = playNowHandler.addAllToPlayNow(container.getResultList(), trackOffset);

            // Example: startItem 1, endItem 50 and totalCount 120 request from item 50; paging
            // stops once endItem reaches totalCount, when a page's start and end item are equal,
            // or after cancelTask.
            if (container.getEndItem() < container.getTotalCount()
                    && container.getStartItem() != container.getEndItem() && pagingMechanism != null) {
                pagingMechanism.refreshListFrom(container.getEndItem());
            }

            if (addedSong != null && !started) {
                // With no chosen song, playback from the queue's start is sent only on the first
                // non-playNow page; in playNow mode no play intent is sent here.
                if (itemIndex == -1) {
                    if (!playNow) {
                        context.startService(new Intent("com.bridato.syncdrive.android.ui.musicplayer.action.PLAY_QUEUE_FROM_START").setClass(context,
                                MusicService.class));
                        started = true;
                    }
                } else {
                    // With a chosen song, the service is told to play the item addAllToPlayNow
                    // returned, identified by its hashCode as a string.
                    Intent playSong = new Intent("com.bridato.syncdrive.android.ui.musicplayer.action.PLAY_SONG_BY_HASHCODE")
                            .setClass(context, MusicService.class);
                    playSong.putExtra("playNowHashCode", Integer.toString(addedSong.hashCode()));
                    context.startService(playSong);
                    started = true;
                }
            }

            if (!toastShown) {
                if (playNow) {
                    // Genre lists show the genre name and playlists the album name field; other
                    // types show the collection name.
                    String toastMessage = listQuery.getCollectionName();
                    if ("SONG_WITH_SPECIFIC_GENRE".equals(listQuery.getTypeOfItem())) {
                        toastMessage = listQuery.getGenreName();
                    } else if ("SONG_WITH_SPECIFIC_PLAYLIST".equals(listQuery
                            .getTypeOfItem())) {
                        toastMessage = listQuery.getAlbumName();
                    }
                    Toast toast = toastFactory.makeToastFromText(context.getString(
                            R.string.play_now_started_format, toastMessage), Toast.LENGTH_SHORT);
                    toast.show();
                }
                // Set even when no toast was shown, so later pages never show one.
                toastShown = true;
            }
            // Reset first selection flag after first time
            if (!playNow){
                playNow = true;
            }
        }

    }

    @Override
    public final void reload() {
    }

    @Override
    public final void onLoadError(Exception ex, boolean forceRefreshRequest) {
        // Load errors are only logged; the task neither retries nor stops.
        log.debug("AddCollectionToPlayNowTask", "dataSetNotProvided(%s)", ex);
    }

    @Override
    public final int indexOf(AbstractDescriptionItem item) {
        return -1;
    }

    @Override
    public final void removeItem(int upperPosition) {
    }

    /**
     * Called by AddCollectionToPlayNowState.assignTaskId; getTaskId is read back by its isActive.
     */
    public final void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public final int getTaskId() {
        return taskId;
    }

}
