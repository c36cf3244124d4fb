/*
 * Pages through a list query and adds the loaded items to a selection, then reports completion or
 * failure to a listener. The constructor builds a query from the caller's, sets mode 1 and, for
 * timeline or song-group selections, rebuilds it into a song query with its own sorting. start
 * registers the task with the shared state and creates a paging mechanism that calls back
 * onPageLoaded. Qualifying pages go to StoreToDbTask, which adds them and then asks this task's
 * paging mechanism for the next page or fires the finished listener.
 */
package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.SelectionHandler;
import com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanism;
import com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;

import java.util.List;

public class AddCollectionToSelectionTask implements PagingAdapter {
    private final Log log;

    protected PagingActivity activity;

    private final AddCollectionToSelectionState state;

    

    /**
     * Package-visible so StoreToDbTask can report completion; when null, both finishing and
     * failure pass silently.
     */
    final AddCollectionToSelectionTask$OnFinishedListener finishedListener;

    

    private final DynamicListsPagingMechanismFactory pagingMechanismFactory;

    

    /**
     * StoreToDbTask hands it each stored page's result list from its background thread.
     */
    final SelectionHandler selectionHandler;

    

    private final QueryLogicHelper queryLogicHelper;

    

    /**
     * Null until start and after stop; StoreToDbTask checks it before requesting the next page, so
     * a stopped task stops paging.
     */
    protected DynamicListsPagingMechanism pagingMechanism;

    /**
     * Volatile so a value set on one thread is seen by others; stays -1 until setPosition is
     * called.
     */
    private volatile int position = -1;

    protected ListQueryDto query;

    public AddCollectionToSelectionTask(Log log, SelectionHandler selectionHelper,
            DynamicListsPagingMechanismFactory pagingMechanismFactory, QueryLogicHelper queryLogicHelper, PagingActivity activity,
            List<DescriptionItem> items, AddCollectionToSelectionState state,
            AddCollectionToSelectionTask$OnFinishedListener finishedListener, boolean isSongGroupsLabel, boolean isTimeLineLabel,
            ListQueryDto queryDto) {

        this.log = log;
        this.selectionHandler = selectionHelper;
        this.pagingMechanismFactory = pagingMechanismFactory;
        this.queryLogicHelper = queryLogicHelper;
        this.activity = activity;
        this.state = state;
        this.finishedListener = finishedListener;
        this.query = new ListQueryDto(queryDto);

        query.setMode(1);

        if (isTimeLineLabel) {
            query = this.queryLogicHelper.buildTimelineQuery(query, query.getMode(), items);
            // The timeline branch keeps the caller's sorting, whereas the song-groups branch below
            // sets its own.
            query.setSorting(queryDto.getSorting());
        } else if (isSongGroupsLabel) {
            query = QueryLogicHelper.buildSongGroupsQuery(items);

            // Three ascending keys match the three fields chosen below. For example, an ALBUMS
            // group sorts by album, then title, then name, and becomes a per-album song query. Any
            // other type keeps its type and gets a sort with no field set.
            SortInfoDto sort = new SortInfoDto();
            sort.setSortType("asc,asc,asc");

            if ("ALBUMS".equals(query.getTypeOfItem())) {
                sort.setField("album,title,name");
                query.setTypeOfItem("SONG_WITH_SPECIFIC_ALBUM");
            } else if ("ARTISTS".equals(query.getTypeOfItem())) {
                sort.setField("artist,title,name");
                query.setTypeOfItem("SONG_WITH_SPECIFIC_ARTIST");
            } else if ("GENRES".equals(query.getTypeOfItem())) {
                sort.setField("genre,title,name");
                query.setTypeOfItem("SONG_WITH_SPECIFIC_GENRE");
            }
            query.setSorting(sort);
        }
    }

    @Override
    public final int indexOf(AbstractDescriptionItem item) {
        // Always -1, since this adapter holds no item list in which an item could be found.
        return -1;
    }

    /**
     * True only if every item is a SongGroupsDescriptionItem whose type is not PLAYLISTS; the loop
     * stops at the first miss, and an empty list gives true.
     */
    public static boolean isAllSongGroups(final List<DescriptionItem> items) {
        boolean isSongGroups = true;
        for (DescriptionItem item : items) {
            if (item instanceof SongGroupsDescriptionItem == false) {
                isSongGroups = false;
                break;
            } else {
                if ("PLAYLISTS"
                        .equals(((SongGroupsDescriptionItem) item)
                                .getTypeOfItem())) {
                    isSongGroups = false;
                    break;
                }
            }
        }

        return isSongGroups;
    }

    /**
     * True only if every item is a TimeLineDescriptionItem; an empty list gives true.
     */
    public static boolean isAllTimeLine(final List<DescriptionItem> items) {
        boolean isTimeLine = true;
        for (DescriptionItem item : items) {
            if (item instanceof TimeLineDescriptionItem == false) {
                isTimeLine = false;
                break;
            }
        }

        return isTimeLine;
    }

    /**
     * The task id is registered before paging starts, so that pages from any earlier task fail the
     * isActive check in onPageLoaded.
     */
    public final void start() {
        state.assignTaskId(this);                
        // The mechanism calls back into this adapter, and StoreToDbTask later reuses it to request
        // further pages.
        pagingMechanism = pagingMechanismFactory.createDynamicListsPagingMechanism(
                activity, this, query, true, true, true);
        // A start item of 0 is mapped to 1, so paging begins at the first item; any other value
        // resumes from there.
        final int refreshFromItem = (query.getStartItem() != 0) ? query.getStartItem() : 1;                
        pagingMechanism.refreshListFrom(refreshFromItem);
    }

    public final void stop() {
        if (pagingMechanism != null) {
            pagingMechanism.onLoadStarted();
            pagingMechanism.onStartLoading();
            pagingMechanism = null;
        }
    }

    @Override
    public final void onPageLoaded(final boolean isFinal, final int totalPagesProvided,
            final DescriptionContainer nodeList, final boolean sameDataSet) {        
        log.debug("AddCollectionToSelectionTask", "dataSetChanged(%b, %d, %s, %b)",
                isFinal, totalPagesProvided, String.valueOf(nodeList), sameDataSet);
        if (!state.isActive(this)) {
            log.debug("AddCollectionToSelectionTask", "Outdated task; Ignoring dataSetChanged");
            return;
        }
        
        // Only a non-null final page that was not served from the RAM cache is stored, and only
        // while the activity still returns an activity2. Any other page is dropped, and since the
        // next request comes from StoreToDbTask, paging stops there.
        if (nodeList != null && nodeList.getResultList() != null && nodeList.isFinalContainer()
                && !nodeList.isFromRamCache() && activity.getActivity2() != null) {
            new AddCollectionToSelectionTask$StoreToDbTask(this, nodeList, log).execute();
        }
    }

    @Override
    public final void reload() {
    }

    @Override
    public final void onLoadError(final Exception e, final boolean sameDataSet) {
        log.debug("AddCollectionToSelectionTask", "dataSetNotProvided(%s)", e);

        // After an error no further page is requested, so onFailed is the task's last report.
        if (finishedListener != null) {
            finishedListener.onFailed(activity);
        }
    }

    @Override
    public final void removeItem(final int index) {
    }

    public final void setPosition(final int position) {
        this.position = position;
    }

    public final int getPosition() {
        return position;
    }

    @Override
    public final String[] getPageNames(final int id) {
        return null;
    }

}
