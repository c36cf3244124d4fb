/*
 * Feeds a SlidesView with cells for one list query. The constructor picks a paging mechanism from
 * the query's item type and starts loading. The mechanism reports back through onPageLoaded or
 * onLoadError, which tell the listener about the first page and redraw the adapter. getView
 * inflates or reuses an item_slide cell, takes the item for that position from the paging
 * mechanism, and lets a description visitor fill the ViewHolder; SHARE_UNVIEWED queries use the
 * share visitor instead. A visitor exists only once a SlidesView is known, either at construction
 * or through attach. release unhooks the adapter and attach can bind it again.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.adapters.SlidesAdapter;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.device.DeviceDetails;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.NullCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.widgets.SlidesView;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.util.DescriptionItemHelper;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.description.visitor.CachableDescriptionVisitor;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionGridVisitor;
import com.bridato.syncdrive.android.ui.description.visitor.LocalDescriptionGridVisitor;
import com.bridato.syncdrive.android.ui.description.visitor.ShareVisitorImpl;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadStatusUiUpdater;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;

import javax.inject.Provider;

/**
 * T is the item type the paging mechanism yields; the casts in getView expect a DescriptionItem
 * subtype, or an AbstractCursorDescriptionItem for SHARE_UNVIEWED queries.
 */
public class SlidesViewAdapter<T extends AbstractDescriptionItem> extends AbstractBaseAdapter implements Constants,
        SlidesAdapter, PagingAdapter<T> {

    /**
     * Forwarded to every DescriptionItem visit in getView.
     */
    private boolean showDetails;

    private boolean showOverlay = false;

    /**
     * Empty item visited for SHARE_UNVIEWED positions when the paging mechanism returns no item.
     */
    private static NullCursorDescriptionItem nullItem = new NullCursorDescriptionItem();
    /**
     * Empty item visited for the other query types when a position has no item; it is static, so
     * each new adapter replaces the instance that all adapters share.
     */
    private static DescriptionItem defaultItem;

    private LayoutInflater inflater;

    private DescriptionVisitor visitor;
    private ShareVisitor shareVisitor;
    /**
     * May be null at construction, in which case no visitor is built until attach supplies a view.
     */
    private SlidesView slidesView = null;

    private PagingActivity activity;

    private boolean destroyed = false;

    /**
     * Drawable set on each newly inflated cell before the visitor runs; the constructor picks it
     * from the query type.
     */
    private int placeholderResId;
    private SlidesViewAdapterListener<T> listener;

    /**
     * Upper bound applied in getCount; a negative value means no cap.
     */
    private int limit = -1;

    /**
     * Only ever cleared here; when true, the next onPageLoaded turns the refresh indicator off.
     */
    private boolean pendingReload = false;

    private final ListQueryDto query;
    private final DownloadDescriptionItemHolder downloadHolder;
    private final Provider<LocalDescriptionGridVisitor> localVisitorProvider;
    private final Provider<DescriptionGridVisitor> gridVisitorProvider;
    private final Provider<ShareVisitor> shareVisitorProvider;
    private final UploadStatusUiUpdater uploadStatusUpdater;
    private final ResourcesHelper resourcesHelper;
    private final DescriptionItemHelper itemHelper;
    private String deviceId;
    /**
     * Source of all items and totals: the share list mechanism for SHARE_UNVIEWED queries, and the
     * dynamic list mechanism otherwise.
     */
    private final AbstractListPagingMechanism<T> pagingMechanism;
    /**
     * Cached type checks that getView uses to lay out new cells.
     */
    private boolean isMovie;
    private boolean isSong;
    private boolean isShareUnviewed;

    /**
     * When set, occupies one extra position after the last counted item.
     */
    private View footerView = null;

    public SlidesViewAdapter(final Context context, final Log log, final ApiConfigManager configManager,
                             final DeviceDetails deviceDetails, final DynamicListsPagingMechanismFactory dynamicListsPagingMechanismFactory,
                             final ShareListPagingMechanismFactory shareListPagingMechanismFactory,
                             final DownloadDescriptionItemHolder downloadHolder,
                             final Provider<LocalDescriptionGridVisitor> localVisitorProvider,
                             final Provider<DescriptionGridVisitor> gridVisitorProvider,
                             final Provider<ShareVisitor> shareVisitorProvider,
                             final UploadStatusUiUpdater uploadStatusUpdater,
                             final ResourcesHelper resourcesHelper, final DescriptionItemHelper itemHelper,
                             final PagingActivity activity, final SlidesViewAdapterListener<T> listener,
                             final SlidesView slidesView, final ListQueryDto query, boolean cacheEnabled) {
        super(context, log, configManager);
        this.slidesView = slidesView;
        this.query = query;
        this.activity = activity;
        defaultItem = new DescriptionItem();
        this.listener = listener;
        this.downloadHolder = downloadHolder;
        this.localVisitorProvider = localVisitorProvider;
        this.gridVisitorProvider = gridVisitorProvider;
        this.shareVisitorProvider = shareVisitorProvider;
        this.uploadStatusUpdater = uploadStatusUpdater;
        this.resourcesHelper = resourcesHelper;
        this.itemHelper = itemHelper;
        this.deviceId = deviceDetails.getDeviceId();
        // Keeps deviceId non-null for later use.
        if (deviceId == null) {
            deviceId = "";
        }
        // Without a SlidesView no visitor is made here, and getView hands back the convertView
        // unchanged until attach calls initVisitor.
        if (this.slidesView != null) {
            initVisitor();
        }
        // The raw-type double casts let this adapter be passed as the PagingAdapter of the item
        // type each factory expects.
        if ("SHARE_UNVIEWED".equalsIgnoreCase(this.query.getTypeOfItem())) {
            pagingMechanism = (AbstractListPagingMechanism<T>) (AbstractListPagingMechanism) shareListPagingMechanismFactory
                    .create(activity, (PagingAdapter<ShareDescriptionItem>) (PagingAdapter) this, query, false, false);
        } else {
            pagingMechanism = (AbstractListPagingMechanism<T>) (AbstractListPagingMechanism) dynamicListsPagingMechanismFactory
                    .createDynamicListsPagingMechanism(activity, (PagingAdapter<DescriptionItem>) (PagingAdapter) this,
                            query, cacheEnabled, true, false);
        }

        // release clears this inflater, and after that getView can no longer inflate new cells.
        inflater = LayoutInflater.from(this.activity.getActivity2().getApplicationContext());

        // Requests the first page; results come back to this adapter through its PagingAdapter
        // callbacks.
        pagingMechanism.reload();

        // For example, a MOVIE query gets placeholder_movie, while a type not listed here, such as
        // PICTURES_WITH_SPECIFIC_ALBUM, falls back to placeholder_generic.
        placeholderResId = "PICTURE".equals(this.query.getTypeOfItem()) ? R.drawable.placeholder_picture
                : "MOVIE".equals(this.query.getTypeOfItem()) ? R.drawable.placeholder_movie
                : "SONG".equals(this.query.getTypeOfItem()) ? R.drawable.placeholder_music
                : "DOCUMENT".equals(this.query.getTypeOfItem()) ? R.drawable.placeholder_generic
                : "SHARE_UNVIEWED".equals(this.query.getTypeOfItem()) ? R.drawable.list_unshared_folder
                : R.drawable.placeholder_generic;
        isMovie = "MOVIE".equals(query.getTypeOfItem());
        isSong = "SONG".equals(query.getTypeOfItem());
        isShareUnviewed = "SHARE_UNVIEWED".equals(query.getTypeOfItem());
    }

    /**
     * Builds a new visitor from the providers on each call. For SHARE_UNVIEWED it is the share
     * visitor bound to the activity. Otherwise it is the local grid visitor for query mode 2, or
     * the grid visitor set up for slide-height cells.
     */
    private void initVisitor() {
        if ("SHARE_UNVIEWED".equals(query.getTypeOfItem())) {
            shareVisitor = shareVisitorProvider.get();
            ((ShareVisitorImpl)shareVisitor).setActivity(activity);
        } else {
            if (query.getMode() == 2) {
                visitor = localVisitorProvider.get();
            } else {
                // The casts expect the provider to yield a DescriptionGridVisitor that is also a
                // CachableDescriptionVisitor.
                visitor = gridVisitorProvider.get();
                ((CachableDescriptionVisitor) visitor).enableShadows(true);
                ((CachableDescriptionVisitor) visitor).clearCachedBitmap(20);
                ((CachableDescriptionVisitor) visitor).setContentType(query.getTypeOfItem());
                ((DescriptionGridVisitor)visitor).updateElementSize(R.dimen.slideshow_item_height);
            }
            if (visitor instanceof CachableDescriptionVisitor) {
                ((CachableDescriptionVisitor) visitor).setPagingActivity(activity);
            }
        }
    }

    public final DescriptionVisitor getVisitor() {
        return visitor;
    }


    public final void enableGridMode(final boolean enabled) {
        if (visitor instanceof DescriptionGridVisitor) {
            ((DescriptionGridVisitor) visitor).setDisplayMode(true);
        }
    }

    /**
     * Resets the visitor, unhooks the adapter from the SlidesView, and drops the activity and
     * inflater; destroyed stays true afterwards.
     */
    public final void release() {

        if (pagingMechanism != null) {
            pagingMechanism.onStartLoading();
        }
        if (visitor != null) {
            visitor.reset();
        }
        if (slidesView != null) {
            slidesView.setSlidesAdapter((SlidesAdapter) null);
        }
        activity = null;
        inflater = null;
        destroyed = true;
    }

    /**
     * Rebinds to a new activity and view, hands the activity to the paging mechanism and builds a
     * fresh visitor, so getView can draw cells again.
     */
    public final void attach(PagingActivity activity, SlidesView slidesView) {
        this.activity = activity;
        pagingMechanism.setActivity(activity);
        this.slidesView = slidesView;
        initVisitor();
    }

    public final void setLimit(int limit) {
        this.limit = 10;
    }

    @Override
    public int getCount() {
        // For example, a total of 25 with a cap of 10 and a footer gives 11, and the footer sits
        // at position 10.
        int count = pagingMechanism.getTotalSize();
        if (limit >= 0 && count > limit) {
            count = limit;
        }
        return footerView != null ? count + 1 : count;
    }

    public final int getItemCount() {
        // Uncapped total, without the footer.
        return pagingMechanism.getTotalSize();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself; getItemAt returns the actual item.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // The footer position has its own id. Other positions get one fixed id per file type of
        // the peeked item. Items that are not DescriptionItems, and unknown file types, share the
        // fallback id.
        if ((footerView != null) && (position == getCount() - 1)) {
            return 2131558416L;
        }
        final T t = pagingMechanism.peekItem(position);

        if (t instanceof DescriptionItem) {
            DescriptionItem item = (DescriptionItem) t;
            if ("DOCUMENT".equals(item.getFileType())) {
                return 2131558413L;
            } else if ("PICTURE".equals(item.getFileType())) {
                return 2131558410L;
            } else if ("MOVIE".equals(item.getFileType())) {
                return 2131558411L;
            } else if ("SONG".equals(item.getFileType())) {
                return 2131558412L;
            } else if ("FOLDER".equals(item.getFileType())) {
                return 2131558407L;
            }
        }
        return 2131558414L;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // With no visitor yet, the recycled view is returned untouched, and it may be null.
        if (visitor == null && shareVisitor == null) {
            return convertView;
        }
        if ((footerView != null) && (position == getCount() - 1)) {
            return footerView;
        } else {
            View view = convertView;
            ViewHolder holder;
            // A recycled view is reused only when its holder has no duration view
            boolean reuse = false;
            if (view != null) {
                holder = (ViewHolder) view.getTag();
                // Song and unviewed-share cells always get a duration view, so their views are
                // never reused and each call inflates a new cell.
                if (holder.getDuration() == null) {
                    if (holder.getIcon() != null) {
                        holder.getIcon().setTag(null);
                    }
                    reuse = true;
                }
            }

            if (!reuse) {
                holder = new ViewHolder();
                // After release the inflater is null, so the possibly null convertView is returned
                // instead of a new cell.
                if (inflater == null) {
                    return view;
                }
                view = inflater.inflate(R.layout.item_slide, parent, false);
                final ImageView img = (ImageView) view.findViewById(R.id.itemImage);
                img.setImageResource(placeholderResId);
                holder.setIcon(img);
                // The image area width is the slide height times the thumbnail aspect ratio; for
                // example, a ratio of 1.5 and a height of 100 px give a 150 by 100 area.
                if (isMovie) {
                    View viewContainer = view.findViewById(R.id.disabledItemIcon);
                    viewContainer.setVisibility(View.VISIBLE);
                    int imageWidth = (int) (configManager.getThumbnailAspectRatio()
                            * resourcesHelper.getDimension(R.dimen.slideshow_item_height));
                    int imageHeight = resourcesHelper.getDimension(R.dimen.slideshow_item_height);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(imageWidth, imageHeight);
                    View imageLayout = view.findViewById(R.id.imageLayout);
                    imageLayout.setLayoutParams(params);
                }
                if (isSong) {
                    View divider2 = view.findViewById(R.id.divider2);
                    divider2.setVisibility(View.VISIBLE);
                    holder.setDuration((TextView) view.findViewById(R.id.duration));
                    holder.setLabel((TextView) view.findViewById(R.id.label));
                } else if (isShareUnviewed) {
                    holder.setDivider(view.findViewById(R.id.divider2));
                    holder.setDuration((TextView) view.findViewById(R.id.duration));
                    holder.setLabel((TextView) view.findViewById(R.id.label));
                    holder.setThumbnail((ImageView) view.findViewById(R.id.disabledItemIcon));
                } else {
                    holder.setDivider(null);
                    holder.setDescription(null);
                    holder.setDuration((TextView) null);
                }
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // When the paging mechanism has no item for the position, an empty item is visited so
            // the cell keeps its placeholder.
            T item = pagingMechanism.getItem(position);
            if (item == null) {
                if ("SHARE_UNVIEWED".equals(query.getTypeOfItem())) {
                    item = (T) nullItem;
                } else {
                    item = (T) defaultItem;
                }
            }

            if ("SHARE_UNVIEWED".equals(query.getTypeOfItem())) {
                ((AbstractCursorDescriptionItem) item).acceptVisitor(shareVisitor, holder);
            } else {
                // Reset on every call because one visitor draws all cells.
                visitor.setSelectionMode(false);
                if (showOverlay) {
                    visitor.setSelectionMode(true);
                }
                // Picture queries draw any item that is not a PictureDescriptionItem as an empty
                // PictureDescriptionItem. Movie queries do the same with MovieDescriptionItem, and
                // MONTH_TIMELINE_IMAGES does it with TimeLineDescriptionItem. For example, a SONG
                // query passes both checks and its item is visited as a DescriptionItem with
                // showDetails.
                if (!query.getTypeOfItem().equals("PICTURE")
                        && !query.getTypeOfItem().equals("PICTURES_WITH_SPECIFIC_ALBUM")
                        && !query.getTypeOfItem().equals("PICTURES_WITH_SPECIFIC_TIMELINE")
                        || item instanceof PictureDescriptionItem) {
                    if (!query.getTypeOfItem().equals("MOVIE")
                            && !query.getTypeOfItem().equals("MOVIES_WITH_SPECIFIC_COLLECTION")
                            && !query.getTypeOfItem().equals("MOVIES_WITH_SPECIFIC_TIMELINE")
                            || item instanceof MovieDescriptionItem) {

                        if (query.getTypeOfItem().equals("MONTH_TIMELINE_IMAGES")
                                && !(item instanceof TimeLineDescriptionItem)) {
                            final TimeLineDescriptionItem dItem = new TimeLineDescriptionItem();
                            dItem.acceptVisitor(visitor, holder);
                        } else {
                            ((DescriptionItem) item).acceptVisitor(visitor, holder, showDetails);
                        }
                    } else {
                        final MovieDescriptionItem dItem = new MovieDescriptionItem();
                        dItem.acceptVisitor(visitor, holder);
                    }
                } else {
                    final PictureDescriptionItem dItem = new PictureDescriptionItem();
                    dItem.acceptVisitor(visitor, holder);
                }
            }

            log.debug("adapters.SlidesViewAdapter", "position: %d", Integer.valueOf(position));

            // Lets the item helper adjust the holder after the visitor has filled it.
            itemHelper.updateViewHolder(holder);

            return view;
        }
    }

    public final T getItemAt(final int position) {
        return pagingMechanism.getItem(position);
    }

    /**
     * Clears cached bitmaps and reloads the list.
     */
    public final void refreshList() {
        log.debug("adapters.SlidesViewAdapter", "refreshList(%s)", query.getTypeOfItem());

        if (visitor instanceof CachableDescriptionVisitor) {
            ((CachableDescriptionVisitor) visitor).clearCachedBitmap(20);
        }
        // Tells the paging mechanism a refresh has begun before the reload is requested.
        pagingMechanism.onRefreshStarted();
        pagingMechanism.reload();
    }

    @Override
    public final void onPageLoaded(final boolean cached, final int mode, final DescriptionContainer<T> response,
                                   final boolean equalContent) {
        log.debug("adapters.SlidesViewAdapter", "dataSetChanged(%s), equalContent: %b, response.final: %b, size: %d",
                query.getTypeOfItem(), Boolean.valueOf(equalContent), Boolean.valueOf(response.isFinalContainer()),
                Integer.valueOf(response.getTotalCount()));
        // The listener hears only about a page that starts at item 1 and did not come from the RAM
        // cache. For the final container, it hears only if the content changed, so a final first
        // page equal to what is shown stays silent. An empty result list is reported through
        // onEmptyList.
        if (listener != null && response.getStartItem() == 1 && !response.isFromRamCache()
                && (!response.isFinalContainer() || response.isFinalContainer() && !equalContent)) {
            if (response.getResultList().size() > 0) {
                listener.onFirstItemLoaded(response.getResultList().get(0), query.getTypeOfItem(),
                        response.getTotalCount());
            } else {
                listener.onEmptyList(query.getTypeOfItem());
            }
        }
        // Equal content leaves the cells as they are; otherwise the whole list is redrawn.
        if (!equalContent) {
            reload();
        }
        // The refresh indicator goes off once any container after the first arrives, or when a
        // reload is pending; activity is null after release.
        if (!response.isFirstContainer() || pendingReload) {
            if (activity != null) {
                activity.setRefreshing(false);
            }
            pendingReload = false;
        }
    }

    @Override
    public final void reload() {
        log.debug("adapters.SlidesViewAdapter", "dataSetChanged()");

        notifyDataSetChanged();
    }

    @Override
    public final void onLoadError(final Exception ex, final boolean changed) {
        log.debug("adapters.SlidesViewAdapter", "dataSetNotProvided(%s)", query.getTypeOfItem());
        // The listener hears of a failure only when changed is true, but the cells are redrawn
        // either way.
        if (listener != null && changed) {
            listener.onLoadFailed(query.getTypeOfItem());
        }

        notifyDataSetChanged();
    }

    /**
     * This adapter has no slideshow playback, item removal or page names: these methods do nothing
     * or return fixed values.
     */
    @Override
    public final void startSlideshow() {
    }

    @Override
    public final String getSlideName() {
        // The query's item type serves as the slide name.
        return query.getTypeOfItem();
    }

    @Override
    public final void removeItem(int position) {
    }

    @Override
    public final boolean isSlideshowRunning() {
        return false;
    }

    /**
     * Takes effect on the next getCount and getView; nothing is redrawn here.
     */
    public final void setFooterView(final View footerView) {
        this.footerView = footerView;
    }

    @Override
    public final String[] getPageNames(int position) {
        return null;
    }

    @Override
    public final int indexOf(T item) {
        // Delegates to the paging mechanism's page-start lookup for the item.
        return pagingMechanism.getPreviousPageStart(item);
    }

    /**
     * Hears about the first page of a slides list: its first item and the total, or that it is
     * empty, or that it failed to load. The type is the query's item type.
     */
    public interface SlidesViewAdapterListener<T> {

        void onFirstItemLoaded(T firstItem, String type, int totalCount);

        void onEmptyList(String type);

        void onLoadFailed(String type);
    }
}
