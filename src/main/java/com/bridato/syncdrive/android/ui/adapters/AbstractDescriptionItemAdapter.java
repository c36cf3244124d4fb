/*
 * Adapts a paged collection of description items to an Android ListView or GridView, with an
 * optional single header row in front. A paging mechanism, assigned by subclasses, holds the
 * items, totals and selection. Most methods delegate to it and shift positions by headerCount.
 * When a page arrives, onPageLoaded compares totals and visible rows to decide whether to notify
 * the views, and reload posts that notification to the UI thread through the activity. Scroll
 * callbacks from the custom views feed the paging and thumbnail-swapping state, and release
 * detaches views and activity.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.application.ThumbnailCacheManagerProvider;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.widget.ItemsListView;
import com.bridato.syncdrive.android.ui.gui.widget.ItemsListView$OnListViewActionListener;
import com.bridato.syncdrive.android.ui.gui.widget.SquareItemsGridView;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;

import java.util.List;

/**
 * <p>
 * Base adapter for paged lists and grids of description items.
 * </p>
 */
public abstract class AbstractDescriptionItemAdapter<T extends AbstractDescriptionItem> extends AbstractBaseAdapter
        implements PagingAdapter<T>, ItemsListView$OnListViewActionListener,
        SquareItemsGridView.OnGridViewActionListener {

    private static final String TAG = "AbstractDescriptionItemAdapter";

    protected final BaseActivityUtils activityUtils;

    protected final ThumbnailCacheManagerProvider thumbnailCacheProvider;

    protected final ResourcesHelper resourcesHelper;

    /**
     * Set only by subclasses; onPageLoaded uses it only when swapEnabled is true and it is
     * non-null.
     */
    protected RamThumbnailSwappingHandler<T> thumbnailSwappingHandler;

    protected LayoutInflater inflater;

    protected final ListQueryDto listQuery;

    /**
     * onPageLoaded and isRangeVisible read gridView in grid mode and listView otherwise, with no
     * null check.
     */
    protected ListView listView = null;
    protected GridView gridView = null;
    /**
     * Non-null only when setViews received the custom view subclasses, which then have this
     * adapter registered as their action listener.
     */
    protected ItemsListView itemsListView = null;
    protected SquareItemsGridView squareItemsGridView = null;

    protected int lastPosition = -1;
    /**
     * Not assigned in this class: a subclass must set it before getCount, setViews, refreshList or
     * the other methods that use it unchecked are called.
     */
    protected AbstractListPagingMechanism<T> pagingMechanism;
    protected PagingActivity activity;

    protected boolean loadingEnabled = false;
    protected boolean showFirstHeader = false;
    protected float scrollFraction;
    protected boolean pendingReload = false;

    protected boolean released = false;

    protected boolean swapEnabled = false;
    protected RamThumbnailSwappingHandler.ViewMovingAction viewMovingAction;

    protected View headerView = null;
    /**
     * 0 or 1, kept in step with hasHeader by setHeaderView and release; every position mapping
     * subtracts it.
     */
    protected int headerCount = 0;

    protected boolean hasHeader = false;
    protected int pageSize = 24;
    /**
     * Reused by onPageLoaded for the first and last visible positions.
     */
    protected int[] visibleRange = new int[2];

    /**
     * While false, onPageLoaded notifies the views for any page of unchanged total, on screen or
     * not; only an on-screen page sets it back to true.
     */
    protected boolean sessionAllSet = true;
    protected boolean gridMode = false;
    protected boolean marginsEnabled = false;

    /**
     * Mode 1 selects grid mode and any other value list mode. Large screens switch on the margin
     * changes of applyMargins. The inflater comes from the activity's application context, so
     * activity must be non-null here.
     */
    protected AbstractDescriptionItemAdapter(final Context context,
            final Log log,
            final ApiConfigManager configMan,
            final BaseActivityUtils actUtils,
            final ResourcesHelper resourcesHelper,
            final PagingActivity activity,
            final ThumbnailCacheManagerProvider thumbnailCacheManagerProvider,
            final ListQueryDto listQueryDto,
            final ListView listView,
            final GridView gridView,
            final int mode) {
        super(context, log, configMan);

        this.activityUtils = actUtils;
        this.thumbnailCacheProvider = thumbnailCacheManagerProvider;
        this.listQuery = listQueryDto;
        this.gridMode = mode == 1;
        this.activity = activity;
        this.resourcesHelper = resourcesHelper;
        this.listView = listView;
        this.gridView = gridView;

        marginsEnabled = this.activityUtils.isLargeScreen();

        inflater = LayoutInflater.from(this.activity.getActivity2().getApplicationContext());

    }

    /**
     * Rebinds to a new activity and views and passes the activity on to the paging mechanism,
     * which must already be set. Custom view subclasses get this adapter added as listener on
     * every call.
     */
    public void setViews(final PagingActivity activityContext, final ListView listViewNew, final GridView gridViewNew) {
        activity = activityContext;
        pagingMechanism.setActivity(activityContext);
        gridView = gridViewNew;
        if (gridView instanceof SquareItemsGridView) {
            squareItemsGridView = (SquareItemsGridView) gridView;
            squareItemsGridView.addActionListener(this);
        }

        listView = listViewNew;
        if (listView instanceof ItemsListView) {
            itemsListView = (ItemsListView) listView;
            itemsListView.addListViewActionListener(this);
        }
    }

    /**
     * One extra row when a header is set, so 30 items with a header give 31.
     */
    @Override
    public int getCount() {
        // Add header view, if available
        return pagingMechanism.getTotalSize() + headerCount;
    }

    public final int getItemCount() {
        return pagingMechanism.getTotalSize();
    }

    /**
     * Returns the position itself, boxed, not the item; getItemAt gives the item.
     */
    @Override
    public Object getItem(final int position) {
        return position;
    }

    /**
     * Grid only: makes the thumbnail container a square of the grid's stored column width. New
     * params are set only when height and width both differ from that width; with width 200, a 180
     * by 200 container is left as is.
     */
    protected final void applyThumbnailSize(final View view) {
        if (squareItemsGridView != null) {
            final RelativeLayout ivCont = (RelativeLayout) view.findViewById(R.id.ThumbnailContainer);
            if (ivCont != null) {
                final ViewGroup.LayoutParams layoutParams = ivCont.getLayoutParams();
                if (layoutParams.height != squareItemsGridView.getStoredColumnWidth()
                        && layoutParams.width != squareItemsGridView.getStoredColumnWidth()) {
                    ivCont.setLayoutParams(new AbsListView.LayoutParams(squareItemsGridView.getStoredColumnWidth(),
                            squareItemsGridView.getStoredColumnWidth()));
                }
            }
        }
    }

    /**
     * Header positions give null, others are shifted down by headerCount, so with a header
     * position 3 is item 2. getItemOrNull maps the same way through peekItem.
     */
    public final T getItemAt(final int position) {
        return position < headerCount ? null : pagingMechanism.getItem(position - headerCount);
    }

    public final T getItemOrNull(final int position) {
        return position < headerCount ? null : pagingMechanism.peekItem(position - headerCount);
    }

    public final void refreshList() {
        log.debug(TAG, "refreshList()");
        pagingMechanism.onRefreshStarted();
        pagingMechanism.reload();
    }

    /**
     * Runs the refresh-finished, refresh-started and load-finished callbacks in that order and
     * loads nothing itself.
     */
    public final void reloadList() {
        log.debug(TAG, "reloadList()");
        pagingMechanism.onRefreshFinished();
        pagingMechanism.onRefreshStarted();
        pagingMechanism.onLoadFinished();
    }

    /**
     * A punted page changes nothing. With an unchanged total the views are notified only when the
     * page overlaps the visible rows or sessionAllSet is false; a changed total always notifies.
     * The activity's refresh indicator is then set to whether a notify happened.
     */
    @Override
    public void onPageLoaded(final boolean fromCache, final int start, final DescriptionContainer<T> p,
            final boolean punted) {
        log.debug(TAG, "dataSetChanged(3p), equalContent: %b, response: %s", punted, p);

        boolean dataChanged = false;
        boolean intercepted = false;
        if (!punted) {
            if (pagingMechanism.getPreviousTotal() == pagingMechanism.getTotalSize()) {
                int uIdxF;
                int uIdxL;
                if (gridMode) {
                    visibleRange[0] = gridView.getFirstVisiblePosition();
                    visibleRange[1] = gridView.getLastVisiblePosition();
                } else {
                    visibleRange[0] = listView.getFirstVisiblePosition();
                    visibleRange[1] = listView.getLastVisiblePosition();
                }

                // Page bounds shifted down by one to compare with view positions: items 25 to 48
                // give 24 to 47.
                uIdxF = p.getStartItem() - 1;
                uIdxL = p.getEndItem() - 1;

                // Ranges overlap when each starts no later than the other ends: visible 20 to 30
                // overlaps 24 to 47, visible 0 to 10 does not.
                if (visibleRange[0] <= uIdxL && visibleRange[1] >= uIdxF) {
                    intercepted = true;
                }

                log.debug(TAG, "dataSetChanged(3p), mSessionAllSet: %b, intercepted: %b, " +
                        "dR{%d, %d}, uR{%d, %d}, response: %s",
                        sessionAllSet, intercepted, visibleRange[0], visibleRange[1], uIdxF, uIdxL, p);

                // An off-screen page still notifies while sessionAllSet is false but leaves it
                // false.
                if (!sessionAllSet || intercepted) {
                    if (intercepted) {
                        sessionAllSet = true;
                    }
                    reload();
                    dataChanged = true;

                }
            } else {
                log.debug(TAG, "dataSetChanged(3p), tN{p: %d, c: %d}", pagingMechanism.getPreviousTotal(),
                        pagingMechanism.getTotalSize());
                reload();
                dataChanged = true;
            }
        } else {
            log.debug(TAG, "dataSetChanged(3p), equalContent: %b, response: %s", punted, p);
        }

        // Runs for punted pages too, so p is dereferenced even then.
        if (swapEnabled && thumbnailSwappingHandler != null) {
            thumbnailSwappingHandler.removeRecent(p.getStartItem());
        }

        if (activity != null) {
            activity.setRefreshing(dataChanged);
        }
    }

    /**
     * Posts notifyDataSetChanged to the activity's UI thread whatever thread calls this; once
     * release has cleared activity, it does nothing.
     */
    @Override
    public final void reload() {
        if (activity != null) {
            activity.getActivity2().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    log.debug(TAG, "dataSetChanged()");
                    notifyDataSetChanged();
                }
            });
        }
    }

    public final void setLoadingEnabled(final boolean enabled) {
        loadingEnabled = enabled;
    }

    public final boolean isLoadingEnabled() {
        return loadingEnabled;
    }

    /**
     * Hands the direction to the paging mechanism's loading flag and records it for thumbnail
     * swapping: true means TO_TOP, false TO_BOTTOM.
     */
    @Override
    public final void onScrollDirection(final boolean toTop) {
        if (pagingMechanism != null) {
            pagingMechanism.setLoading(toTop);
        }

        if (toTop) {
            viewMovingAction = RamThumbnailSwappingHandler.ViewMovingAction.TO_TOP;
        } else {
            viewMovingAction = RamThumbnailSwappingHandler.ViewMovingAction.TO_BOTTOM;
        }
    }

    @Override
    public final void onFlingVelocity(final float velocity) {
        scrollFraction = velocity;
    }

    /**
     * Ignored without a paging mechanism; isItemSelected then answers false and getSelectedItems
     * null.
     */
    public final void setItemSelected(final T item, final boolean isSelected) {
        if (pagingMechanism != null) {
            pagingMechanism.setItemSelected(item, isSelected);
        }
    }

    public final boolean isItemSelected(final T item) {
        return pagingMechanism != null ? pagingMechanism.isItemSelected(item) : false;
    }

    public void onPause() {
        if (pagingMechanism != null) {
            pagingMechanism.clearSelection();
        }
    }

    public final List<T> getSelectedItems() {
        return pagingMechanism != null ? pagingMechanism.getSelectedItems() : null;
    }

    /**
     * Calls onStartLoading on the paging mechanism, detaches this adapter from both views and
     * clears header, view, activity and inflater references. The paging mechanism stays set, while
     * reload and the refresh indicator in onPageLoaded become no-ops.
     */
    public void release() {

        if (pagingMechanism != null) {
            pagingMechanism.onStartLoading();
        }

        if (gridView != null) {
            gridView.setAdapter(null);
        }
        gridView = null;
        squareItemsGridView = null;

        if (listView != null) {
            listView.setAdapter(null);
        }
        itemsListView = null;

        hasHeader = false;
        headerCount = 0;
        headerView = null;

        listView = null;
        activity = null;
        inflater = null;
        released = true;
    }

    public final int getSelectedCount() {
        return pagingMechanism != null ? pagingMechanism.getTotalNumber() : 0;
    }

    public final void clearSelection() {
        pagingMechanism.clearSelection();
    }

    public final String getTitle() {
        return pagingMechanism.getTitleText();
    }

    public final String getSubtitle() {
        return pagingMechanism.getSubtitleText();
    }

    /**
     * A null view removes the header. Count, position mapping and view types follow through
     * headerCount and hasHeader; the views are not notified here.
     */
    public final void setHeaderView(final View headerView) {
        this.headerView = headerView;
        if (headerView != null) {
            hasHeader = true;
            headerCount = 1;
        } else {
            hasHeader = false;
            headerCount = 0;
        }
    }

    public final boolean hasHeaderView() {
        return hasHeader;
    }

    /**
     * With a header, type 0 is the header row and type 1 every item row; without one every row is
     * type 0, within the count reported here.
     */
    @Override
    public int getViewTypeCount() {
        return hasHeader ? 2 : 1;
    }

    @Override
    public int getItemViewType(final int position) {
        return hasHeader && position >= headerCount ? 1 : 0;
    }

    protected static void showView(final View view, final int id) {
        final View v;
        v = view.findViewById(id);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }

    public final void setPendingReload(final boolean pendingReload) {
        this.pendingReload = pendingReload;
    }

    public final void setShowFirstHeader(final boolean showFirstHeader) {
        this.showFirstHeader = showFirstHeader;
    }

    public abstract boolean hasMoreItems();

    /** The repository paths of the selected items, where the list has them. */
    public abstract List<String> getSelectedItemIds();

    /** Marks the shown items that are being uploaded or downloaded. */
    public abstract void updateTransferStatus();

    /** True while some items are selected. */
    public final boolean isSelectionActive() {
        return pagingMechanism != null && pagingMechanism.getSelectedCount() > 0;
    }

    /** What an empty list says, by the kind of items it lists. */
    public final String getEmptyText() {
        return pagingMechanism.getEmptyText();
    }

    public final int getSelectedPosition() {
        return pagingMechanism != null ? pagingMechanism.getSelectedCount() : 0;
    }

    public final int getItemPosition(final T item) {
        return pagingMechanism != null ? pagingMechanism.getItemPosition(item) : -1;
    }

    /**
     * Takes the position at offset 1 from the given one from the paging mechanism and refreshes
     * the list from there.
     */
    public final void selectPosition(final int position) {
        final int startPosition = pagingMechanism.getPositionAtOffset(position, 1);
        pagingMechanism.refreshListFrom(startPosition);
    }

    public final void onItemRemoved(final int itemPosition) {
        pagingMechanism.loadPageContaining(itemPosition);
    }

    public final boolean isPagingActive() {
        // Active while a load of the list is under way.
        return pagingMechanism.longMonitor.isRunning();
    }

    /**
     * Large screens only. list_element4 gets a -2 px bottom margin on every row but the last and 0
     * on the last; list_element1 gets a -2 px top margin on the first item row when
     * showFirstHeader is set, else 0. The other margins are copied from the old params. With a
     * header and 10 items getCount is 11, so the last row is position 9.
     */
    protected final void applyMargins(final View layout, final int position) {
        if (marginsEnabled) {
            ViewGroup.LayoutParams params;
            LinearLayout.LayoutParams newParams;

            View view = layout.findViewById(R.id.list_element4);
            if (view != null) {
                params = view.getLayoutParams();
                if (params instanceof LinearLayout.LayoutParams) {

                    final LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) params;
                    newParams = new LinearLayout.LayoutParams(params);
                    if (getCount() != headerCount + position + 1) {
                        newParams.setMargins(lparams.leftMargin, lparams.topMargin, lparams.rightMargin, -2);
                    } else {
                        newParams.setMargins(lparams.leftMargin, lparams.topMargin, lparams.rightMargin, 0);
                    }
                    view.setLayoutParams(newParams);
                }
            }

            view = layout.findViewById(R.id.list_element1);
            if (view != null) {
                params = view.getLayoutParams();
                if (params instanceof LinearLayout.LayoutParams) {

                    final LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) params;
                    newParams = new LinearLayout.LayoutParams(params);

                    if (showFirstHeader && position - headerCount == 0) {
                        newParams.setMargins(lparams.leftMargin, -2, lparams.rightMargin, lparams.bottomMargin);
                    } else {
                        newParams.setMargins(lparams.leftMargin, 0, lparams.rightMargin, lparams.bottomMargin);
                    }
                    view.setLayoutParams(newParams);
                }
            }

        }
    }

    /**
     * True only when start is 0, end is positive and the first visible position lies past end,
     * e.g. start 0, end 5, first visible 8; any other start gives false.
     */
    protected final boolean isRangeVisible(final int start, final int end) {

        boolean isTopVisible = false;
        if (start == 0 && end > 0) {
            if (gridMode) {
                isTopVisible = gridView.getFirstVisiblePosition() > end;
            } else {
                isTopVisible = listView.getFirstVisiblePosition() > end;
            }
        }

        return isTopVisible;
    }

    /**
     * Returns the page size: the configured size in grid mode, 12 otherwise.
     */
    protected final int getPageSize() {
        return gridMode ? pageSize : 12;
    }

    @Override
    public final int indexOf(final T item) {
        return pagingMechanism.getItemPosition(item);
    }
}
