/*
 * Feeds a ListView or GridView with rows that describe shared resources, read page by page through
 * a paging mechanism that the constructor creates and reloads at once. getView chooses or recycles
 * a row layout from the query's type string, builds a holder, fetches the item at position minus
 * the header count, and hands item and holder to the share visitor, which fills the row. The
 * thumbnail size derived from the screen is kept in static fields shared by every instance. When
 * the grid is a SquareItemsGridView and the device allows it, a RAM thumbnail swapping handler
 * follows scrolling, and onLayoutReady resizes it and the page size to fit the visible grid.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.adapters.SlidesAdapter;
import com.bridato.syncdrive.android.model.adapters.helpers.CursorViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ResourceViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ShareViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.application.ThumbnailCacheManagerProvider;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.NullCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareResourcesQueryDto;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.gui.widgets.SlidesView;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor$OnResourceClickListener;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.description.visitor.ShareVisitorImpl;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.widget.ItemsListView;
import com.bridato.syncdrive.android.ui.gui.widget.ItemsListView$OnListViewActionListener;
import com.bridato.syncdrive.android.ui.gui.widget.SquareItemsGridView;
import com.bridato.syncdrive.android.ui.gui.widget.SquareItemsGridView.OnGridViewActionListener;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;

import java.util.List;

import javax.inject.Provider;

public class CursorDescriptionItemAdapter<T extends AbstractCursorDescriptionItem> extends
        AbstractDescriptionItemAdapter<T> implements Constants, PagingAdapter<T>,
        ItemsListView$OnListViewActionListener, SquareItemsGridView.OnGridViewActionListener {

    /**
     * Error code that onLoadError compares against a ModelException's code to decide whether to
     * refresh the view.
     */
    private static final String DATABASE_IS_CORRUPTED = "err_need_clear_thumbnails";
    /**
     * Shared placeholder for positions whose item is not loaded yet; code checks for it by
     * identity (==), so this single instance must be the one used everywhere.
     */
    static NullCursorDescriptionItem nullItem = new NullCursorDescriptionItem();
    private final SlidesAdapterFactory slidesAdapterFactory;
    private ShareVisitor shareVisitor;
    /**
     * Left package-visible and read each time a share row is clicked, so a listener set after rows
     * were bound still takes effect.
     */
    CursorDescriptionItemAdapter$OnShareClickListener<T> onShareClickListener;
    private CursorDescriptionItemAdapter$OnLoadingListener onLoadingListener;
    /**
     * Static, so it is computed once by the first instance and reused by all later ones; zero
     * means not yet computed.
     */
    private static int screenSize = 0;
    /**
     * Nine-sixteenths of screenSize, used as the lock icon's height in share-state rows.
     */
    private static int thumbnailHeight = 0;
    private QueryLogicHelper queryLogicHelper;

    public CursorDescriptionItemAdapter(Context context, Log log, BaseActivityUtils baseActivityUtils,
                                        ApiConfigManager configurationManager, DeviceProperties devicePropeties,
                                        CursorListPagingMechanismFactory<T> pagingMechanismFactory,
                                        SlidesAdapterFactory slidesAdapterFactory,
                                        ThumbnailCacheManagerProvider thumbnailCacheManagerProvider,
                                        Provider<ShareVisitor> shareVisitorProvider,
                                        ResourcesHelper resourcesHelper, PagingActivity activity,
                                        ListView listView, GridView gridView, ListQueryDto listQueryDto,
                                        QueryLogicHelper queryLogicHelper, boolean groupByDate, int pageSize) {
        // The superclass stores listView, gridView, activity, listQuery and the thumbnail provider
        // that the rest of this class reads.
        super(context, log, configurationManager, baseActivityUtils, resourcesHelper, activity,
                thumbnailCacheManagerProvider, listQueryDto, listView, gridView, pageSize);
        this.slidesAdapterFactory = slidesAdapterFactory;
        // The visitor must be a ShareVisitorImpl, because the casts here, in onLayoutReady and
        // elsewhere assume it.
        shareVisitor = shareVisitorProvider.get();
        ((ShareVisitorImpl)shareVisitor).setActivity(activity);
        // Only share-resource queries carry a share id, and the visitor is scoped to it.
        if(listQueryDto instanceof ShareResourcesQueryDto) {
            ((ShareVisitorImpl)shareVisitor)
                    .setQuery(((ShareResourcesQueryDto)listQueryDto).getShareUid());
        }
        marginsEnabled = this.activityUtils.isLargeScreen();
        this.queryLogicHelper = queryLogicHelper;
        // thumbnails
        if (screenSize == 0) {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                // use new api
                Point size = new Point();
                display.getSize(size);
                // Takes the shorter side, so the value does not depend on orientation; for example
                // 1080x1920 gives 1080.
                screenSize = size.x > size.y ? size.y : size.x;
            } else {
                // older api
                //noinspection deprecation
                screenSize = display.getWidth() > display.getHeight() ?
                        display.getHeight() : display.getWidth();
            }
            // Integer arithmetic: 1080 * 9 / 16 = 9720 / 16 = 607 (the fraction is dropped).
            thumbnailHeight = screenSize * 9 / 16;
        }
        // Only a SquareItemsGridView reports layout and scroll events back to this adapter, and
        // only then can swapping be turned on.
        if (this.gridView instanceof SquareItemsGridView) {
            squareItemsGridView = (SquareItemsGridView) this.gridView;
            squareItemsGridView.addActionListener(this);
            swapEnabled = devicePropeties.isThumbnailSwappingEnabled();
        }
        // Runs after the grid check, so a list view of this type turns swapping off even when the
        // grid enabled it.
        if (this.listView instanceof ItemsListView) {
            itemsListView = (ItemsListView) this.listView;
            itemsListView.addListViewActionListener(this);
            swapEnabled = false;
        }
        // Must come before the swapping handler, which is given this paging mechanism.
        pagingMechanism = pagingMechanismFactory.create(activity,this, listQueryDto, groupByDate, false);
        pagingMechanism.reload();
        if (swapEnabled) {
            thumbnailSwappingHandler = new RamThumbnailSwappingHandler<T>(this.log, thumbnailCacheManagerProvider, pagingMechanism, false);
            // Starting grid of 12 items in one column; onLayoutReady replaces it once the grid
            // knows its real rows and columns.
            thumbnailSwappingHandler.setGridSize(12, 1);
        }
    }

    @Override
    public final void release() {
        // The superclass releases first, then this drops the in-memory thumbnail cache.
        super.release();
        if (thumbnailCacheProvider != null) {
            thumbnailCacheProvider.getThumbnailCacheManager().clearCache(false);
        }
    }

    /**
     * Left empty, so removing a row has no effect on this adapter.
     */
    @Override
    public final void removeItem(int position) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        // Header positions always return the shared header view, with no holder and no item
        // lookup.
        if (hasHeader && position < headerCount) {
            result = headerView;
        } else if (shareVisitor != null) {
            if (swapEnabled) {
                // While loading in grid mode, every bind except position 0 tells the swapping
                // handler which edge is moving: the first visible position when scrolling toward
                // the top, otherwise the last.
                if (activity.isLoading() && position != 0 && gridMode) {
                    int edgePos;
                    if (viewMovingAction == RamThumbnailSwappingHandler.ViewMovingAction.TO_TOP) {
                        edgePos = gridView.getFirstVisiblePosition();
                    } else {
                        edgePos = gridView.getLastVisiblePosition();
                    }
                    thumbnailSwappingHandler.onViewMoved(edgePos, viewMovingAction, scrollFraction);
                }
            }

            String queryType = listQuery.getTypeOfItem();
            CursorViewHolder holder = null;
            boolean reuseConvertView = false;
            // A recycled view keeps its holder, but the fields below are cleared so no image,
            // text, progress or selection from its previous row shows through.
            if (convertView != null) {
                reuseConvertView = true;
                if (convertView.getTag() instanceof ShareViewHolder) {
                    ShareViewHolder shareHolder = (ShareViewHolder) convertView.getTag();
                    if (shareHolder.lockIcon != null) {
                        shareHolder.lockIcon.setTag(null);
                        shareHolder.lockIcon.setImageDrawable(null);
                    }
                    if (shareHolder.shareIcon != null) {
                        shareHolder.shareIcon.setTag(null);
                        shareHolder.shareIcon.setImageResource(R.drawable.ic_gray_nl);
                    }
                    if (shareHolder.slides != null) {
                        SlidesAdapter slidesAdapter = shareHolder.slides.getSlidesAdapter();
                        // The slides adapter goes back to the factory for reuse and is detached,
                        // so two rows never share one.
                        if ((slidesAdapter != null) && (slidesAdapterFactory != null)) {
                            slidesAdapterFactory.recycleAdapter(slidesAdapter);
                            shareHolder.slides.setSlidesAdapter((SlidesAdapter) null);
                        }
                    }
                    shareHolder.setProgress(0.f);
                } else if (convertView.getTag() instanceof ViewHolder) {
                    ViewHolder viewHolder = (ViewHolder) convertView.getTag();
                    if (viewHolder.getDuration() != null) {
                        viewHolder.getDuration().setText(null);
                    }
                    if (viewHolder.getDescription() != null) {
                        viewHolder.getDescription().setText(null);
                    }
                    if (viewHolder.getIcon() != null) {
                        viewHolder.getIcon().setTag(null);
                        viewHolder.getIcon().setImageDrawable(null);
                    }
                    viewHolder.setProgress(0.f);
                    viewHolder.setSelected(false);
                    applyThumbnailSize(convertView);
                }
            }

            // Only a new view chooses a layout from the query type; a recycled view is assumed to
            // suit the same query, as its tag is reused as-is.
            if (!reuseConvertView) {
                boolean isShareStateQuery = queryLogicHelper.isShareStateQuery(queryType);
                if (isShareStateQuery) {
                    ShareViewHolder shareHolder = new ShareViewHolder();
                    holder = shareHolder;
                    if (inflater == null) {
                        // Here convertView was null, so null is returned when there is nothing to
                        // inflate with.
                        return result;
                    }
                    result = inflater.inflate(R.layout.srv_list_item_status, null);
                    shareHolder.root = result.findViewById(R.id.root);
                    shareHolder.shareIcon = (ImageView) result.findViewById(R.id.shareIcon);
                    shareHolder.shareRow = result.findViewById(R.id.shareRow);
                    shareHolder.statusIcon = (ImageView) result.findViewById(R.id.statusIcon);
                    shareHolder.titleView = (TextView) result.findViewById(R.id.title);
                    shareHolder.subtitleView = (TextView) result.findViewById(R.id.subtitle);
                    shareHolder.actionsPanel = result.findViewById(R.id.actionsPanel);
                    shareHolder.slides = (SlidesView) result.findViewById(R.id.slides);
                    shareHolder.rightPanel = result.findViewById(R.id.rightPanel);
                    shareHolder.lockIcon = (ImageView) result.findViewById(R.id.lockIcon);
                    shareHolder.arrowIcon = (ImageView) result.findViewById(R.id.arrowIcon);
                    shareHolder.leftPanel = result.findViewById(R.id.leftPanel);
                    shareHolder.divider = result.findViewById(R.id.divider);
                    shareHolder.countText = (TextView) result.findViewById(R.id.countText);
                    shareHolder.timeText = (TextView) result.findViewById(R.id.timeText);

                    // The lock icon is sized to the static screenSize by thumbnailHeight, e.g.
                    // 1080 by 607.
                    shareHolder.lockIcon.setLayoutParams(BaseActivityUtils.createLayoutParams(
                            shareHolder.lockIcon.getLayoutParams(), screenSize, thumbnailHeight,
                            Gravity.CENTER_HORIZONTAL));
                    result.setTag(shareHolder);
                    // For this query type the title is hidden and root is left null in the holder.
                    if ("SHARE_BY_ME".equals(listQuery.getTypeOfItem())) {
                        if (shareHolder.titleView != null) {
                            shareHolder.titleView.setVisibility(View.GONE);
                        }
                        shareHolder.root = null;
                    }
                } else if (queryLogicHelper.isPictureOrVideoShareQuery(queryType)) {
                    // Playlist and album queries use a layout with separate description and
                    // duration fields; others leave both null.
                    int layoutRes = queryLogicHelper.isPlaylistAlbumShareQuery(queryType) ?
                            R.layout.srv_list_item_playlist_audio :
                            R.layout.srv_list_item_audio;
                    result = inflater.inflate(layoutRes, parent, false);
                    ResourceViewHolder resourceHolder = new ResourceViewHolder();
                    holder = resourceHolder;
                    // Applied before the holder is filled, so the thumbnail views start at the
                    // current thumbnail size.
                    applyThumbnailSize(result);
                    resourceHolder.setIcon((ImageView) result.findViewById(R.id.icon));
                    resourceHolder.setThumbnail((ImageView) result.findViewById(R.id.thumbnail_preview));
                    resourceHolder.setFooter(result.findViewById(R.id.footer));
                    resourceHolder.setHeader(result.findViewById(R.id.header));
                    resourceHolder.setAuthor(null);
                    resourceHolder.setDescription(null);
                    resourceHolder.setDuration((TextView) null);
                    resourceHolder.setMenu(result.findViewById(R.id.menu));
                    if (queryLogicHelper.isPlaylistAlbumShareQuery(queryType)) {
                        resourceHolder.setDescription((TextView) result.findViewById(R.id.separatedDescription));
                        resourceHolder.setDuration((TextView) result.findViewById(R.id.separatedDuration));
                    } else {
                        resourceHolder.setDescription(null);
                        resourceHolder.setDuration((TextView) null);
                    }
                    result.setTag(resourceHolder);
                } else if (queryLogicHelper.isSongDocumentFolderShareQuery(queryType)) {
                    int layoutRes;
                    // Documents use the layout without a context-menu icon only on small screens;
                    // folders, groups and contacts use it on any screen, and every other type
                    // falls back to the short layout.
                    if (("DOCUMENT_SHARE_BY_ME".equals(queryType) ||
                            "DOCUMENT_SHRE_WITH_ME".equals(queryType)) && !marginsEnabled) {
                        layoutRes = R.layout.srv_list_item_no_context_menu_icon;
                    } else if ("FOLDERS_SHARE_BY_ME".equals(queryType) ||
                            "FOLDERS_SHRE_WITH_ME".equals(queryType)) {
                        layoutRes = R.layout.srv_list_item_no_context_menu_icon;
                    } else if ("GROUPS_SHRE_WITH_ME".equals(queryType) || "CONTACTS_SHRE_WITH_ME".equals(queryType)) {
                        layoutRes = R.layout.srv_list_item_no_context_menu_icon;
                    } else {
                        layoutRes = R.layout.srv_list_item_short;
                    }
                    result = inflater.inflate(layoutRes, null);
                    // On large screens two extra views in the row are shown.
                    if (marginsEnabled) {
                        showView(result, R.id.id_01ad);
                        showView(result, R.id.id_01aa);
                    }
                    ResourceViewHolder resourceHolder = new ResourceViewHolder();
                    holder = resourceHolder;
                    resourceHolder.setDuration((TextView) result.findViewById(R.id.duration));
                    resourceHolder.setSize((TextView) result.findViewById(R.id.size));
                    // The size field is shown only for documents shared by the user.
                    if ((resourceHolder.getSize() != null) && "DOCUMENT_SHARE_BY_ME".equals(queryType)) {
                        resourceHolder.getSize().setVisibility(View.VISIBLE);
                    }
                    resourceHolder.setDate((TextView) result.findViewById(R.id.date));
                    resourceHolder.setAuthor((TextView) result.findViewById(R.id.author));
                    resourceHolder.setDescription((TextView) result.findViewById(R.id.description));
                    resourceHolder.setIcon((ImageView) result.findViewById(R.id.icon));
                    resourceHolder.setThumbnail((ImageView) result.findViewById(R.id.thumbnail_preview));
                    resourceHolder.setFooter(result.findViewById(R.id.footer));
                    resourceHolder.setHeader(result.findViewById(R.id.header));
                    ViewGroup.MarginLayoutParams iconParams;
                    // Large screens get a square icon whose sides are both the large thumbnail
                    // width; otherwise width and height come from separate dimensions.
                    if (marginsEnabled) {
                        iconParams = (ViewGroup.MarginLayoutParams) BaseActivityUtils
                                .createLayoutParams(resourceHolder.getIcon().getLayoutParams(),
                                        resourcesHelper.getDimensionPixelSize(R.dimen.thubmnail_large_width),
                                        resourcesHelper.getDimensionPixelSize(R.dimen.thubmnail_large_width),
                                        Gravity.CENTER_VERTICAL);
                    } else {
                        iconParams = (ViewGroup.MarginLayoutParams) BaseActivityUtils
                                .createLayoutParams(resourceHolder.getIcon().getLayoutParams(),
                                        resourcesHelper.getDimensionPixelSize(R.dimen.thubmnail_width),
                                        resourcesHelper.getDimensionPixelSize(R.dimen.thubmnail_height),
                                        Gravity.CENTER_VERTICAL);
                    }
                    // Only left and right margins are set, so the vertical spacing comes from the
                    // layout.
                    iconParams.setMargins(resourcesHelper.getDimensionPixelSize(R.dimen.thumbnail_margin_left), 0,
                            resourcesHelper.getDimensionPixelSize(R.dimen.thumbnail_margin_right), 0);
                    resourceHolder.getIcon().setLayoutParams(iconParams);
                    resourceHolder.setMenu(result.findViewById(R.id.menu));
                    result.setTag(resourceHolder);
                }
            } else {
                holder = (CursorViewHolder) convertView.getTag();
            }

            // A null holder here means no branch above matched the query type; the view is still
            // returned, but nothing is bound.
            if (holder != null) {
                holder.setProgress(scrollFraction);
                holder.setUserName(queryType);
                // Selection follows whether the position falls in the visible range for the
                // current page size.
                holder.setSelected(isRangeVisible(position, getPageSize()));
            }
            applyMargins(result, position);
            // Positions count the header rows, so the header count is subtracted before asking the
            // paging mechanism.
            AbstractCursorDescriptionItem item = pagingMechanism
                    .getItem(position - headerCount);
            // A missing item means its page is not loaded yet: the session is marked incomplete
            // and the placeholder is bound in its place.
            if (item == null) {
                sessionAllSet = false;
                item = nullItem;
            }
            // Only share-related queries are passed to the visitor; for any other type the row
            // keeps only what was reset or set above.
            if ((QueryLogicHelper.isShareStateQuery(queryType))
                    || (QueryLogicHelper.isShareByMeQuery(queryType))
                    || (QueryLogicHelper.isShareWithMeQuery(queryType))) {
                // For the placeholder, a fresh item of the matching kind is visited, so the row is
                // drawn in the right style before its data arrives.
                if (item == nullItem) {
                    if (QueryLogicHelper.isShareStateQuery(queryType)) {
                        new ShareDescriptionItem().acceptVisitor(shareVisitor, holder);
                    } else {
                        createShareResourceItem(queryType).acceptVisitor(shareVisitor, holder);
                    }
                } else {
                    item.acceptVisitor(shareVisitor, holder);
                }
            }
            if (holder instanceof ShareViewHolder) {
                // Captured per bind, so a recycled row's listener always refers to the item it
                // shows now.
                final AbstractCursorDescriptionItem clickedItem = item;
                ((ShareViewHolder) holder).shareRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onShareClickListener != null) {
                            // Clicks on a row still showing the placeholder are ignored.
                            if (clickedItem != nullItem) {
                                onShareClickListener.onShareClick((T)clickedItem);
                            }
                        }
                    }
                });
            }
        }
        return result;
    }

    /**
     * Maps a share query type to a blank item whose type and subtype match it, e.g.
     * "VIDEO_SHARE_BY_ME" gives type "file" and subtype "video". Folders get no subtype,
     * unsupported types get only "file", and an unknown or null string leaves the item's defaults.
     */
    public static ShareResourceDescriptionItem createShareResourceItem(String state) {
        ShareResourceDescriptionItem item = new ShareResourceDescriptionItem();

        if ("PICTURE_ALBUMS_SHARE_BY_ME".equals(state) || "PICTURE_ALBUMS_SHRE_WITH_ME".equals(state)
                || "PICTURE_SHARE_BY_ME".equals(state) || "PICTURE_SHRE_WITH_ME".equals(state)) {
            item.setType("file");
            item.setSubType("image");
        } else if ("VIDEO_PLAYLIST_SHARE_BY_ME".equals(state) || "VIDEO_PLAYLIST_SHRE_WITH_ME".equals(state)
                || "VIDEO_SHARE_BY_ME".equals(state) || "VIDEO_SHRE_WITH_ME".equals(state)) {
            item.setType("file");
            item.setSubType("video");
        } else if ("DOCUMENT_SHARE_BY_ME".equals(state) || "DOCUMENT_SHRE_WITH_ME".equals(state)) {
            item.setType("file");
            item.setSubType(CsDtoBuilder.documentSubType);
        } else if ("FOLDERS_SHARE_BY_ME".equals(state) || "FOLDERS_SHRE_WITH_ME".equals(state)) {
            item.setType("folder");
        } else if ("NOT_SUPPORTED_SHARE_BY_ME".equals(state) || "NOT_SUPPORTED_SHRE_WITH_ME".equals(state)) {
            item.setType("file");
        }
        return item;
    }

    /**
     * Notified each time a page load ends, whether it succeeded or failed.
     */
    public final void setOnLoadingListener(CursorDescriptionItemAdapter$OnLoadingListener onLoadingListener) {
        this.onLoadingListener = onLoadingListener;
    }

    /**
     * Forwarded to the share visitor, which holds it; call this after construction, since the
     * visitor is created there.
     */
    public final void setOnResourceClickListener(final ShareVisitor$OnResourceClickListener clickListener) {
        shareVisitor.setOnResourceClickListener(clickListener);
    }

    public final void setOnShareClickListener(CursorDescriptionItemAdapter$OnShareClickListener<T> onShareClickListener) {
        this.onShareClickListener = onShareClickListener;
    }

    @Override
    public final void updateTransferStatus() {
        // Shares show no transfer state.
    }

    @Override
    public final List<String> getSelectedItemIds() {
        // Share items carry no repository paths.
        return null;
    }

    @Override
    public final String[] getPageNames(int position) {
        // Delegates to the paging mechanism, which maps a position to its page links.
        return pagingMechanism.getPageLinks(position);
    }

    @Override
    public final boolean hasMoreItems() {
        // Always false, so this adapter never signals that more items remain.
        return false;
    }

    @Override
    public long getItemId(int position) {
        // Returns a fixed id: one value for header positions and another shared by every other
        // row, so ids do not tell items apart.
        long id = 2131558414L;
        if (hasHeader && (position < headerCount)) {
            id = 2131558415L;
        }
        return id;
    }

    @Override
    public final void onLoadError(Exception error, boolean forceReload) {
        // The listener is told first, so a loading indicator ends even when the error is then
        // ignored.
        if (onLoadingListener != null) {
            onLoadingListener.onLoadingFinished();
        }
        // Only a ModelException with the corrupted-database code, and an activity present,
        // triggers a refresh; every other error ends here.
        if (error instanceof ModelException
                && DATABASE_IS_CORRUPTED.equals(((ModelException) error).getCode())
                && activity != null) {
            // notifyDataSetChanged must run on the UI thread, and this callback may arrive on
            // another thread.
            activity.getActivity2().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                        log.debug("adapters.CursorDescriptionItemAdapter", "dataSetNotProvided, notify");
                        notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public final void onPageLoaded(boolean error, int resultCode,
                                   DescriptionContainer<T> container, boolean forceReload) {
        // The superclass handles the loaded page before the listener is told that loading
        // finished.
        super.onPageLoaded(error, resultCode, container, forceReload);
        if (onLoadingListener != null) {
            onLoadingListener.onLoadingFinished();
        }
    }

    /**
     * Called by the SquareItemsGridView, which registered this adapter in the constructor;
     * squareItemsGridView is set only in that case.
     */
    @Override
    public final void onLayoutReady() {
        final int rowCount = squareItemsGridView.getRowCount();
        final int columnCount = squareItemsGridView.getStoredNumColumns();
        // For example 4 rows of 3 columns gives 12, which becomes the page size and the swapping
        // grid size.
        final int visibleItemsOnScreen = rowCount * columnCount;
        // A zero count, as before the grid has measured itself, leaves the page size and the
        // swapping grid unchanged.
        if (visibleItemsOnScreen > 0) {
            log.debug("adapters.CursorDescriptionItemAdapter", "visibleItemsOnScreen: %d", Integer.valueOf(visibleItemsOnScreen));
            pageSize = visibleItemsOnScreen;
            // With swapping off there is no handler, and the visitor's thumbnails are not cleared
            // either.
            if (thumbnailSwappingHandler != null) {
                thumbnailSwappingHandler.setGridSize(visibleItemsOnScreen, squareItemsGridView.getStoredNumColumns());
                ((ShareVisitorImpl)shareVisitor).clearThumbnail(visibleItemsOnScreen);
            }
        } else {
            log.debug("adapters.CursorDescriptionItemAdapter", "visibleItemsOnScreen is zero, ignore");
        }
    }
}
