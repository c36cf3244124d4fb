/*
 * Shows a paged list of description items in a list view or a grid view, building each row from a
 * layout chosen by the query's item type. The constructor picks a row visitor, creates a dynamic
 * paging mechanism, starts its reload and, where the device allows it, attaches a thumbnail
 * swapping handler. getView takes each item from the paging mechanism and lets the visitor fill
 * the row's ViewHolder. The visitor choice also sets lastPosition, which decides whether
 * updateTransferStatus feeds the upload or the download selection.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.adapters.RamDescriptionContainerHandler;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.application.ThumbnailCacheManagerProvider;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.gui.description.dto.ContentPermission;
import com.bridato.syncdrive.android.model.gui.description.dto.ContentPermission.Detail;
import com.bridato.syncdrive.android.model.gui.description.dto.ContentPermission.Permission;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.util.DescriptionItemHelper;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.RamThumbnailSwappingHandler.ViewMovingAction;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.description.visitor.CachableDescriptionVisitor;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionGridVisitor;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionVisitorImpl;
import com.bridato.syncdrive.android.ui.description.visitor.LocalDescriptionGridVisitor;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadStatusUiUpdater;
import com.bridato.syncdrive.android.ui.gui.widget.ItemsListView;
import com.bridato.syncdrive.android.ui.gui.widget.ItemsListView$OnListViewActionListener;
import com.bridato.syncdrive.android.ui.gui.widget.SquareItemsGridView;
import com.bridato.syncdrive.android.ui.gui.widget.SquareItemsGridView.OnGridViewActionListener;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;

import java.util.List;

import javax.inject.Provider;

public class DescriptionItemAdapter extends AbstractDescriptionItemAdapter<DescriptionItem> implements Constants, PagingAdapter<DescriptionItem>, ItemsListView$OnListViewActionListener, OnGridViewActionListener {
    /**
     * Static, so it is shared by every adapter instance and replaced each time one is constructed;
     * getView uses it for any position whose item is not loaded yet, and compares rows against it
     * by identity to skip section letters.
     */
    public static DescriptionItem placeholderItem;
    private static final ContentPermission sharePermission = new ContentPermission(Permission.SHARE, Detail.NONE);
    /**
     * True for the four query types that list mixed files; passed to every acceptVisitor call on a
     * real item, so the visitor can render rows for mixed file lists.
     */
    private boolean allFilesMode;
    /**
     * Only ever assigned false: initialised false and reset to false in onPageLoaded.
     */
    private boolean containerLoaded = false;
    private final DownloadDescriptionItemHolder downloadHolder;
    private final Provider<DescriptionVisitor> defaultVisitorProvider;
    /**
     * Chosen by configureVisitor; while it is null, getView builds no rows and returns the view it
     * was given.
     */
    private DescriptionVisitor descriptionVisitor;
    private final Provider<DescriptionGridVisitor> gridVisitorProvider;
    private final DescriptionItemHelper itemHelper;
    private final Provider<LocalDescriptionGridVisitor> localGridVisitorProvider;
    final RamDescriptionContainerHandler ramContainerHandler;
    private final Provider<DescriptionVisitor> songVisitorProvider;
    private final UploadStatusUiUpdater uploadStatusUpdater;

    @Override
    public final List<String> getSelectedItemIds() {
        // Only the dynamic paging mechanism can report repository paths; any other mechanism
        // yields null rather than an empty list.
        if (this.pagingMechanism instanceof DynamicListsPagingMechanism) {
            return ((DynamicListsPagingMechanism) this.pagingMechanism).getRepoPaths();
        }
        return null;
    }

    @Override
    public final String[] getPageNames(int position) {
        return null;
    }

    public DescriptionItemAdapter(Context context, Log log, ApiConfigManager apiConfigManager, DeviceProperties deviceProperties, DynamicListsPagingMechanismFactory pagingMechanismFactory, RamDescriptionContainerHandler ramContainerHandler, ThumbnailCacheManagerProvider thumbnailCacheManagerProvider, DownloadDescriptionItemHolder downloadDescriptionItemHolder, Provider<DescriptionVisitor> defaultVisitorProvider, Provider<DescriptionVisitor> songVisitorProvider, Provider<LocalDescriptionGridVisitor> localGridVisitorProvider, Provider<DescriptionGridVisitor> gridVisitorProvider, UploadStatusUiUpdater uploadStatusUpdater, ResourcesHelper resourcesHelper, BaseActivityUtils baseActivityUtils, DescriptionItemHelper descriptionItemHelper, PagingActivity activity, ListView listView, GridView gridView, ListQueryDto listQuery, boolean loadingEnabled, int pageSize, boolean useRam) {
        // Grid and list views are stored again below because the listener registration and the
        // swapping flag depend on their concrete widget types.
        super(context, log, apiConfigManager, baseActivityUtils, resourcesHelper, activity, thumbnailCacheManagerProvider, listQuery, listView, gridView, pageSize);
        this.downloadHolder = downloadDescriptionItemHolder;
        this.defaultVisitorProvider = defaultVisitorProvider;
        this.songVisitorProvider = songVisitorProvider;
        this.localGridVisitorProvider = localGridVisitorProvider;
        this.gridVisitorProvider = gridVisitorProvider;
        this.uploadStatusUpdater = uploadStatusUpdater;
        this.itemHelper = descriptionItemHelper;
        this.gridView = gridView;
        this.ramContainerHandler = ramContainerHandler;
        // Registering as action listener is what makes the grid call onLayoutReady; swapping is
        // only enabled when at least one of the two views is one of the custom widgets.
        if (this.gridView instanceof SquareItemsGridView) {
            this.squareItemsGridView = (SquareItemsGridView) this.gridView;
            this.squareItemsGridView.addActionListener(this);
            this.swapEnabled = deviceProperties.isThumbnailSwappingEnabled();
        }
        this.listView = listView;
        if (this.listView instanceof ItemsListView) {
            this.itemsListView = (ItemsListView) this.listView;
            this.itemsListView.addListViewActionListener((ItemsListView$OnListViewActionListener) this);
            this.swapEnabled = deviceProperties.isThumbnailSwappingEnabled();
        }
        // These four types list mixed files, so allFilesMode is set once here and stays fixed for
        // the adapter's life.
        if ("ALL".equals(this.listQuery.getTypeOfItem()) || "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(this.listQuery.getTypeOfItem()) || "FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(this.listQuery.getTypeOfItem()) || "FILE_WITH_SPECIFIC_FOLDER_SELECTED".equals(this.listQuery.getTypeOfItem())) {
            this.allFilesMode = true;
        }
        placeholderItem = new DescriptionItem();
        // The visitor needs both views; when either is missing it stays null until setViews
        // supplies views and calls configureVisitor.
        if (!(listView == null || gridView == null)) {
            configureVisitor();
        }
        // The paging mechanism must exist before the swapping handler below, which receives it;
        // reload() starts loading as soon as the adapter is built.
        this.pagingMechanism = pagingMechanismFactory.createDynamicListsPagingMechanism(activity, this, listQuery, loadingEnabled, true, useRam);
        this.pagingMechanism.reload();
        if (this.swapEnabled) {
            // The grid size given here is only a starting value; onLayoutReady replaces it with
            // the measured rows times columns.
            this.thumbnailSwappingHandler = new RamThumbnailSwappingHandler<>(this.log, thumbnailCacheManagerProvider, this.pagingMechanism, this.gridMode);
            if (this.gridMode) {
                this.thumbnailSwappingHandler.setGridSize(12, 1);
            } else {
                this.thumbnailSwappingHandler.setGridSize(24, 4);
            }
        }
    }

    @Override
    public final void updateTransferStatus() {
        // lastPosition is 2 for mode-2 queries and 1 otherwise, as set in configureVisitor;
        // nothing is updated unless loadingEnabled is true.
        if (this.lastPosition == 2 && this.loadingEnabled) {
            this.uploadStatusUpdater.getSelectedItems().updateItems(this.pagingMechanism.getSelectedItems(), this.pagingMechanism.getLoadedCount());
        } else if (this.lastPosition == 1 && this.loadingEnabled) {
            this.downloadHolder.getSelectedItems().updateItems(this.pagingMechanism.getSelectedItems(), this.pagingMechanism.getLoadedCount());
        }
    }

    /**
     * Maps grid mode and query mode to a visitor: grid with mode 2 uses the local grid visitor,
     * grid otherwise the grid visitor, list with mode 2 the default visitor, and list otherwise
     * the song visitor. A new visitor is taken from its provider on every call, so calling again
     * from setViews replaces the previous one.
     */
    private void configureVisitor() {
        if (this.gridMode) {
            if (this.listQuery.getMode() == 2) {
                this.lastPosition = 2;
                this.descriptionVisitor = this.localGridVisitorProvider.get();
            } else {
                this.lastPosition = 1;
                this.descriptionVisitor = this.gridVisitorProvider.get();
            }
        } else if (this.listQuery.getMode() == 2) {
            this.lastPosition = 2;
            this.descriptionVisitor = this.defaultVisitorProvider.get();
        } else {
            this.lastPosition = 1;
            this.descriptionVisitor = this.songVisitorProvider.get();
            ((DescriptionVisitorImpl) this.descriptionVisitor).setShowTrackNumber("SONG_WITH_SPECIFIC_ALBUM".equals(this.listQuery.getTypeOfItem()));
        }
        // Only cacheable visitors are tied to this adapter and activity; their cached bitmaps are
        // cleared here, and the second view flag is true only for the shared-with-me folder type.
        if (this.descriptionVisitor instanceof CachableDescriptionVisitor) {
            ((CachableDescriptionVisitor) this.descriptionVisitor).setPagingActivity(this.activity);
            ((CachableDescriptionVisitor) this.descriptionVisitor).setPagingAdapter(this);
            ((CachableDescriptionVisitor) this.descriptionVisitor).clearCachedBitmap(24);
            ((CachableDescriptionVisitor) this.descriptionVisitor).setViewFlags(false, "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(this.listQuery.getTypeOfItem()));
        }
    }

    @Override
    public final void release() {
        super.release();
        // The visitor is null when no views were ever configured, so reset is skipped then.
        if (this.descriptionVisitor != null) {
            this.descriptionVisitor.reset();
        }
    }

    @Override
    public final void setViews(PagingActivity lc, ListView newList, GridView newGrid) {
        super.setViews(lc, newList, newGrid);
        // The base class stores the new views first, so the visitor chosen next sees the new grid
        // mode and activity.
        configureVisitor();
    }

    @Override
    public final boolean hasMoreItems() {
        if (this.pagingMechanism instanceof DynamicListsPagingMechanism) {
            return ((DynamicListsPagingMechanism) this.pagingMechanism).hasMorePages();
        }
        // Any mechanism other than the dynamic one is treated as always having more pages.
        return true;
    }

    /**
     * Returns a fixed constant per row kind instead of a unique id: one for header positions, one
     * for each of the five known file types, and one shared by unknown types and unloaded items,
     * so rows of the same kind share an id.
     */
    @Override
    public long getItemId(int position) {
        long itemId;
        if (this.hasHeader && position < this.headerCount) {
            itemId = 2131558415L;
        } else {
            DescriptionItem item = getItemOrNull(position);
            if (item != null) {
                if ("DOCUMENT".equals(item.getFileType())) {
                    return 2131558413L;
                }
                if ("PICTURE".equals(item.getFileType())) {
                    return 2131558410L;
                }
                if ("MOVIE".equals(item.getFileType())) {
                    return 2131558411L;
                }
                if ("SONG".equals(item.getFileType())) {
                    return 2131558412L;
                }
                if ("FOLDER".equals(item.getFileType())) {
                    return 2131558407L;
                }
            }
            itemId = 2131558414L;
        }
        return itemId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Header positions come first; with headerCount 1, position 0 is the header and position 1
        // shows item 0.
        if (this.hasHeader && position < this.headerCount) {
            applyThumbnailSize(this.headerView);
            return this.headerView;
        } else if (this.descriptionVisitor == null) {
            return convertView;
        } else {
            // While the activity is loading, each bind except position 0 tells the swapping
            // handler the edge the view is moving toward: the first visible position when moving
            // to the top, otherwise the last.
            if (this.swapEnabled && this.activity.isLoading() && position != 0) {
                int visiblePosition;
                if (this.gridMode) {
                    if (this.viewMovingAction == ViewMovingAction.TO_TOP) {
                        visiblePosition = this.gridView.getFirstVisiblePosition();
                    } else {
                        visiblePosition = this.gridView.getLastVisiblePosition();
                    }
                } else if (this.viewMovingAction == ViewMovingAction.TO_TOP) {
                    visiblePosition = this.listView.getFirstVisiblePosition();
                } else {
                    visiblePosition = this.listView.getLastVisiblePosition();
                }
                this.thumbnailSwappingHandler.onViewMoved(visiblePosition, this.viewMovingAction, this.scrollFraction);
            }
            ViewHolder vh;
            boolean viewReused = false;
            // A recycled view still holds the previous row's text, icon, tag, progress and
            // selection, and these are cleared before rebinding so old content never flashes on
            // the new item.
            if (convertView != null) {
                vh = (ViewHolder) convertView.getTag();
                if (this.gridMode) {
                    if (vh.getDuration() != null) {
                        vh.getDuration().setText(null);
                    }
                    if (vh.getDescription() != null) {
                        vh.getDescription().setText(null);
                    }
                    if (vh.getIcon() != null) {
                        vh.getIcon().setTag(null);
                        vh.getIcon().setImageDrawable(null);
                    }
                    vh.setProgress(0.0f);
                    vh.setSelected(false);
                    applyThumbnailSize(convertView);
                    viewReused = true;
                } else if (!this.gridMode) {
                    if (vh.getIcon() != null) {
                        vh.getIcon().setTag(null);
                        vh.getIcon().setImageDrawable(null);
                    }
                    vh.setProgress(0.0f);
                    vh.setSelected(false);
                    viewReused = true;
                }
            }
            // Without a recycled view a new holder and row view are built; the chosen layout
            // depends on the query type, and whichever views it lacks stay null in the holder.
            if (!viewReused) {
                vh = new ViewHolder();
                View itemView;
                if (!this.gridMode) {
                    // With no inflater no row can be built, so the given view is returned as
                    // received.
                    if (this.inflater == null) {
                        return convertView;
                    }
                    // Picture and movie lists share one list layout; the mixed file types, and
                    // document types when margins are off, use a second one, and every other type
                    // a third.
                    if (!this.listQuery.getTypeOfItem().equals("PICTURE") && !this.listQuery.getTypeOfItem().equals("MOVIE")) {
                        if (("DOCUMENT".equals(this.listQuery.getTypeOfItem()) && !this.marginsEnabled) || ("DOCUMENT_SELECTED".equals(this.listQuery.getTypeOfItem()) && !this.marginsEnabled) || ("DOCUMENT_FAVORITES".equals(this.listQuery.getTypeOfItem()) && !this.marginsEnabled) || "ALL".equals(this.listQuery.getTypeOfItem()) || "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(this.listQuery.getTypeOfItem()) || "FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(this.listQuery.getTypeOfItem()) || "FILE_WITH_SPECIFIC_FOLDER_SELECTED".equals(this.listQuery.getTypeOfItem())) {
                            itemView = this.inflater.inflate(R.layout.description_item_adapter_006c, null);
                            if (this.marginsEnabled) {
                                showView(itemView, R.id.id_01ad);
                                showView(itemView, R.id.id_01aa);
                            }
                        } else {
                            itemView = this.inflater.inflate(R.layout.fragment_uihelper_00a7, null);
                            if (this.marginsEnabled) {
                                showView(itemView, R.id.id_01ad);
                                showView(itemView, R.id.id_01aa);
                            }
                        }
                    } else {
                        itemView = this.inflater.inflate(R.layout.description_item_adapter_007c, null);
                    }
                    // Only music list types bind the extra text view that getView uses as the
                    // first-letter section label.
                    if ("ARTISTS".equals(this.listQuery.getTypeOfItem()) || "ALBUMS".equals(this.listQuery.getTypeOfItem()) || "SONG".equals(this.listQuery.getTypeOfItem()) || "SONG_FAVORITES".equals(this.listQuery.getTypeOfItem()) || "SONG_SELECTED".equals(this.listQuery.getTypeOfItem()) || "SONG_WITH_SPECIFIC_GENRE".equals(this.listQuery.getTypeOfItem()) || "SONG_WITH_SPECIFIC_PLAYLIST".equals(this.listQuery.getTypeOfItem()) || "SONG_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(this.listQuery.getTypeOfItem())) {
                        vh.setExtra((TextView) itemView.findViewById(R.id.id_0078));
                    }
                    vh.setDuration((TextView) itemView.findViewById(R.id.title));
                    vh.setSize((TextView) itemView.findViewById(R.id.text2_01a6));
                    // The size field is made visible only for document lists.
                    if (vh.getSize() != null && ("DOCUMENT".equals(this.listQuery.getTypeOfItem()) || "DOCUMENT_FAVORITES".equals(this.listQuery.getTypeOfItem()) || "DOCUMENT_SELECTED".equals(this.listQuery.getTypeOfItem()))) {
                        vh.getSize().setVisibility(View.VISIBLE);
                    }
                    vh.setDate((TextView) itemView.findViewById(R.id.text5_01a7));
                    vh.setAuthor((TextView) itemView.findViewById(R.id.text4_0070));
                    vh.setDescription((TextView) itemView.findViewById(R.id.text3_01d1));
                    vh.setIcon((ImageView) itemView.findViewById(R.id.image_004f));
                    vh.setThumbnail((ImageView) itemView.findViewById(R.id.id_01b9));
                    vh.setFooter(itemView.findViewById(R.id.footer_01a4));
                    vh.setHeader(itemView.findViewById(R.id.header_01a5));
                    ViewGroup.MarginLayoutParams layoutParams;
                    if (this.marginsEnabled) {
                        // Requires the list layouts to contain the icon view, since its layout
                        // params are read here; the icon gets a larger size when margins are
                        // enabled, then fixed horizontal margins.
                        layoutParams = (ViewGroup.MarginLayoutParams) BaseActivityUtils.createLayoutParams(vh.getIcon().getLayoutParams(), this.resourcesHelper.getDimension(R.dimen.dimen_0032), this.resourcesHelper.getDimension(R.dimen.dimen_0032), 16);
                    } else {
                        layoutParams = (ViewGroup.MarginLayoutParams) BaseActivityUtils.createLayoutParams(vh.getIcon().getLayoutParams(), this.resourcesHelper.getDimension(R.dimen.dimen_0026), this.resourcesHelper.getDimension(R.dimen.dimen_0027), 16);
                    }
                    layoutParams.setMargins(this.resourcesHelper.getDimension(R.dimen.dimen_0024), 0, this.resourcesHelper.getDimension(R.dimen.dimen_0025), 0);
                    vh.getIcon().setLayoutParams(layoutParams);
                } else {
                    if (this.inflater == null) {
                        return convertView;
                    }
                    String listType = this.listQuery.getTypeOfItem();
                    // Collection-like lists use the grid item that also shows a description
                    boolean withDescription = "MONTH_TIMELINE_IMAGES".equals(listType) || "MONTH_TIMELINE_VIDEOS".equals(listType) || "PICTURE_ALBUMS".equals(listType) || "PICTURE_ALBUMS_SELECTED".equals(listType) || "COLLECTIONS".equals(listType) || "VIDEO_PLAYLIST_SELECTED".equals(listType) || "ARTISTS".equals(listType) || "ALBUMS".equals(listType) || "GENRES".equals(listType) || "PLAYLISTS".equals(listType) || "SONG_PLAYLIST_SELECTED".equals(listType) || "DOCUMENT".equals(listType) || "DOCUMENT_FAVORITES".equals(listType) || "ALL".equals(listType) || "REPOSITORY".equals(listType);
                    if (withDescription) {
                        // Grid rows are inflated against the parent without attaching, so the
                        // grid's own layout params apply; list rows above are inflated with no
                        // parent.
                        itemView = this.inflater.inflate(R.layout.description_item_adapter_0073, parent, false);
                    } else {
                        itemView = this.inflater.inflate(R.layout.description_item_adapter_0072, parent, false);
                    }
                    applyThumbnailSize(itemView);
                    vh.setIcon((ImageView) itemView.findViewById(R.id.image_004f));
                    vh.setThumbnail((ImageView) itemView.findViewById(R.id.id_01b9));
                    vh.setFooter(itemView.findViewById(R.id.footer_01a4));
                    vh.setHeader(itemView.findViewById(R.id.header_01a5));
                    // Grid rows have no author field, and rows without a description get null
                    // description and duration, which later code checks before use.
                    vh.setAuthor(null);
                    if (withDescription) {
                        vh.setDescription((TextView) itemView.findViewById(R.id.id_01bb));
                        vh.setDuration((TextView) itemView.findViewById(R.id.id_01ba));
                    } else {
                        vh.setDescription(null);
                        vh.setDuration((TextView) null);
                    }
                }
                vh.setMenu(itemView.findViewById(R.id.menu_01a9));
                // The holder is stored as the view's tag so that a later recycle can recover it.
                itemView.setTag(vh);
                convertView = itemView;
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            vh.setProgress(this.scrollFraction);
            vh.setTypeOfItem(this.listQuery.getTypeOfItem());
            vh.setPosition(position);
            // Each bind sets the scroll progress, type, position and selection state again,
            // because a recycled holder may have shown another position.
            vh.setSelected(isRangeVisible(position, getPageSize()));
            applyMargins(convertView, position);
            // With margins enabled the duration text is bold while a reload is pending and plain
            // otherwise; both branches are needed because recycled views keep their old typeface.
            if (this.marginsEnabled && vh.getDuration() != null) {
                if (this.pendingReload) {
                    vh.getDuration().setTypeface(vh.getDuration().getTypeface(), Typeface.BOLD);
                } else {
                    vh.getDuration().setTypeface(Typeface.DEFAULT);
                }
            }
            // The paging mechanism indexes items without headers, so the header count is taken off
            // the adapter position; a missing item falls back to the shared placeholder and clears
            // sessionAllSet.
            DescriptionItem currentItem = this.pagingMechanism.getItem(position - this.headerCount);
            if (currentItem == null) {
                currentItem = placeholderItem;
                this.sessionAllSet = false;
            }
            // a reused row shows the selection mark only while its item is selected
            View selectionMark = convertView.findViewById(R.id.multsel_view);
            if (selectionMark != null) {
                selectionMark.setVisibility(isItemSelected(currentItem) ? View.VISIBLE : View.GONE);
            }
            // The visitor is shared by all rows, so selection mode is reset and set again on every
            // bind, ending true only when loading is enabled.
            this.descriptionVisitor.setSelectionMode(false);
            if (this.loadingEnabled) {
                this.descriptionVisitor.setSelectionMode(true);
            }
            String listType = this.listQuery.getTypeOfItem();
            DescriptionItem typeHint;
            // When the list type expects a specific subclass but the item is not one, as with the
            // placeholder, an empty item of the expected subclass is visited instead; the row then
            // gets that type's layout and the real item is not visited at all.
            if (!(currentItem instanceof PictureDescriptionItem) && (listType.equals("PICTURE") || listType.equals("PICTURES_WITH_SPECIFIC_ALBUM") || listType.equals("PICTURES_WITH_SPECIFIC_TIMELINE") || listType.equals("PICTURE_WITH_SPECIFIC_ALBUM_SELECTED") || listType.equals("PICTURE_SELECTED"))) {
                typeHint = new PictureDescriptionItem();
            } else if (!(currentItem instanceof MovieDescriptionItem) && (listType.equals("MOVIE") || listType.equals("MOVIES_WITH_SPECIFIC_COLLECTION") || listType.equals("MOVIES_WITH_SPECIFIC_TIMELINE") || listType.equals("VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED") || listType.equals("VIDEO_SELECTED"))) {
                typeHint = new MovieDescriptionItem();
            } else if (!(currentItem instanceof TimeLineDescriptionItem) && (listType.equals("MONTH_TIMELINE_IMAGES") || listType.equals("MONTH_TIMELINE_VIDEOS"))) {
                typeHint = new TimeLineDescriptionItem();
            } else if (!(currentItem instanceof PictureAlbumsDescriptionItem) && "PICTURE_ALBUMS".equals(listType)) {
                typeHint = new PictureAlbumsDescriptionItem();
            } else if (!(currentItem instanceof VideoCollectionsDescriptionItem) && "COLLECTIONS".equals(listType)) {
                typeHint = new VideoCollectionsDescriptionItem();
            } else {
                // Only items that already match the list type, or lists with no expected subclass,
                // are visited themselves, together with allFilesMode.
                currentItem.acceptVisitor(this.descriptionVisitor, vh, this.allFilesMode);
                typeHint = null;
            }
            if (typeHint != null) {
                typeHint.setContentPermission(sharePermission);
                typeHint.acceptVisitor(this.descriptionVisitor, vh);
            }
            // Runs after the visitor has filled the holder, so it works on the bound values.
            DescriptionItemHelper.updateViewHolder(vh);
            // Shows the first letter of the trimmed title as a section label only where the letter
            // changes: after "apple", "Banana" shows "B", while "bob" after "Bob" shows nothing.
            // Position 0 always shows one, and the placeholder and empty titles never do.
            if (vh.getExtra() != null) {
                String displayedTitle = currentItem.getDisplayedTitle();
                if (displayedTitle != null) {
                    displayedTitle = displayedTitle.trim();
                }
                String firstLetter;
                boolean show;
                if (currentItem != placeholderItem && !TextUtils.isEmpty(displayedTitle)) {
                    firstLetter = displayedTitle.substring(0, 1);
                    if (position == 0) {
                        show = true;
                    } else {
                        // peekItem is used for the previous row; if it is not loaded, the result
                        // is null and no label is shown.
                        DescriptionItem previous = this.pagingMechanism.peekItem((position - this.headerCount) - 1);
                        show = previous != null && !TextUtils.isEmpty(previous.getDisplayedTitle()) && previous.getDisplayedTitle().trim().length() > 0 && !firstLetter.equalsIgnoreCase(previous.getDisplayedTitle().toString().trim().substring(0, 1));
                    }
                } else {
                    firstLetter = "";
                    show = false;
                }
                if (show && !TextUtils.isEmpty(firstLetter)) {
                    vh.getExtra().setText(firstLetter.toUpperCase());
                    vh.getExtra().setVisibility(View.VISIBLE);
                } else {
                    vh.getExtra().setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }

    @Override
    public final void onPageLoaded(boolean fromCache, int pageIndex, DescriptionContainer<DescriptionItem> container, boolean partialCache) {
        // The base class handles the loaded page; afterwards containerLoaded is cleared unless
        // this is the first container and the flag was already clear.
        super.onPageLoaded(fromCache, pageIndex, container, partialCache);
        if (!container.isFirstContainer() || this.containerLoaded) {
            this.containerLoaded = false;
        }
    }

    @Override
    public final void onLoadError(Exception exception, boolean incrementPageSize) {
        // Only this error code is handled; it clears the RAM thumbnail bitmaps on the UI thread
        // and redraws the rows, and other errors are ignored here.
        if (this.activity != null && (exception instanceof ModelException) && "err_need_clear_thumbnails".equals(((ModelException) exception).getCode())) {
            // Android requires thumbnail views and adapter notifications to be changed on the main
            // thread, so the work is posted there.
            this.activity.getActivity2().runOnUiThread(new Runnable() {
                public void run() {
                    ThumbnailCacheManager thumbManager = thumbnailCacheProvider.getThumbnailCacheManager();
                    // No cache manager may be available; the rows are redrawn in either case.
                    if (thumbManager != null) {
                        thumbManager.clearBitmaps();
                    }
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public final void onLayoutReady() {
        // Only cacheable visitors use this; with 4 rows of 3 columns the page size becomes 12, the
        // swapping handler gets a 12 by 3 grid and 12 cached bitmaps are kept.
        if (this.descriptionVisitor instanceof CachableDescriptionVisitor) {
            int rowCount = this.squareItemsGridView.getRowCount();
            int numColumns = this.squareItemsGridView.getStoredNumColumns();
            int visibleItemsOnScreen = rowCount * numColumns;
            if (visibleItemsOnScreen > 0) {
                this.log.debug("adapters.DescriptionItemAdapter", "visibleItemsOnScreen: %d", Integer.valueOf(visibleItemsOnScreen));
                this.pageSize = visibleItemsOnScreen;
                if (this.thumbnailSwappingHandler != null) {
                    this.thumbnailSwappingHandler.setGridSize(visibleItemsOnScreen, this.squareItemsGridView.getStoredNumColumns());
                }
                ((CachableDescriptionVisitor) this.descriptionVisitor).clearCachedBitmap(visibleItemsOnScreen);
                return;
            }
            // A zero count comes from an unmeasured grid and leaves the earlier page size and grid
            // size in place.
            this.log.debug("adapters.DescriptionItemAdapter", "visibleItemsOnScreen is zero, ignore");
        }
    }

    @Override
    public final void removeItem(int position) {
        // Nothing is removed here directly; the dynamic mechanism reloads from the start of the
        // page holding the position, so later rows shift up, and other mechanisms do nothing.
        if (this.pagingMechanism instanceof DynamicListsPagingMechanism) {
            DynamicListsPagingMechanism mechanism = (DynamicListsPagingMechanism) this.pagingMechanism;
            mechanism.refreshListFrom(mechanism.getPageStartPosition(position));
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Clearing the RAM selection runs on a new background thread, so onPause returns before it
        // finishes and the clearing may overlap whatever runs next.
        new Thread(new Runnable() {
            public void run() {
                DescriptionItemAdapter.this.ramContainerHandler.clearSelection();
            }
        }).start();
    }
}
