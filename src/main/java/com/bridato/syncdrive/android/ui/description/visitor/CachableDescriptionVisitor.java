/*
 * Base for visitors that bind description items to list rows, with thumbnail loading as their main
 * shared work. Thumbnails go through the provider's ThumbnailCacheManager: getThumbnailBitmap
 * builds local requests for pictures or local files, and loadThumbnail builds cloud requests. Both
 * pass the one response adapter created in the constructor, so loaded images get shadow decoration
 * and errors get logged. The paging activity must be set before loadThumbnail runs, since each
 * request's cacheable flag comes from it. reset stops loading, cancels pending requests and drops
 * the provider and paging references, after which no new load requests are built.
 */
package com.bridato.syncdrive.android.ui.description.visitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.application.ThumbnailCacheManagerProvider;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.RepositoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;
import com.bridato.syncdrive.android.ui.util.ThumbnailShadowsUtils;

import java.lang.ref.WeakReference;

public abstract class CachableDescriptionVisitor implements DescriptionVisitor {
    protected final ResourcesHelper resourcesHelper;
    /**
     * Default icons per content type, read by loadThumbnail when shadows are on; they are not
     * assigned in this class, so a null here means no default icon.
     */
    protected BitmapDrawable pictureBitmapDrawable;
    protected BitmapDrawable movieBitmapDrawable;
    protected BitmapDrawable songBitmapDrawable;
    protected BitmapDrawable defaultBitmapDrawable;
    protected final Context context;
    protected final Log log;
    protected final ApiConfigManager apiConfigManager;
    /**
     * Set to null by reset; the methods that build load requests check for null, but
     * getResourceDrawable does not, so it must not run after reset.
     */
    private ThumbnailCacheManagerProvider thumbnailCacheManagerProvider;
    /**
     * Side length passed as both thumbnail dimensions in createDescriptionItem; not assigned in
     * this class, so it stays 0 unless a subclass sets it.
     */
    protected int thumbnailSize;
    protected boolean selectionMode = false;
    protected boolean shadowsEnabled = false;
    protected final ThumbnailShadowsUtils thumbnailShadowsUtils;
    protected int defaultIconSize;
    private String contentType;
    /**
     * Shared by every load request this visitor issues; it reads this visitor's shadow settings
     * when decorating.
     */
    private final CachableDescriptionVisitor$CachableOnLoadResponseAdapter loadResponseAdapter;
    protected PagingAdapter<DescriptionItem> pagingAdapter;
    private PagingActivity pagingActivity;
    /**
     * Read once from a resource flag; updateShareVisibility can show the share view only when it
     * is true.
     */
    private boolean isTablet = false;
    protected boolean hideOwnerInfo = false;
    protected boolean hideFavoriteIcon = false;
    double scaleFactor;
    protected final BaseActivityUtils baseActivityUtils;
    protected boolean scaleToFit;

    public CachableDescriptionVisitor(Context context, Log log, ApiConfigManager apiConfigManager,
            ThumbnailCacheManagerProvider thumbnailCacheManagerProvider,
            ResourcesHelper resourcesHelper, ThumbnailShadowsUtils thumbnailShadowsUtils,
            BaseActivityUtils baseActivityUtils) {
        this.context = context;
        this.log = log;
        this.apiConfigManager = apiConfigManager;
        this.thumbnailCacheManagerProvider = thumbnailCacheManagerProvider;
        this.resourcesHelper = resourcesHelper;
        this.thumbnailShadowsUtils = thumbnailShadowsUtils;
        // Shadows are loaded once here, before the response adapter can be asked to create shadow
        // drawables.
        this.thumbnailShadowsUtils.loadShadows();
        this.scaleFactor = ApiConfigManager.getThumbnailWidthScale();
        this.isTablet = this.context.getResources().getBoolean(R.bool.is_tablet_grid);
        this.baseActivityUtils = baseActivityUtils;
        this.loadResponseAdapter = new CachableDescriptionVisitor$CachableOnLoadResponseAdapter(this, this.log);
    }

    @Override
    public void reset() {
        // The null check lets reset run more than once; later calls only clear the paging
        // references.
        if (this.thumbnailCacheManagerProvider != null) {
            this.thumbnailCacheManagerProvider.getThumbnailCacheManager().setLoadingEnabled(false);
            this.thumbnailCacheManagerProvider.getThumbnailCacheManager().cancelPendingRequests();
            this.thumbnailCacheManagerProvider = null;
        }
        this.pagingActivity = null;
        this.pagingAdapter = null;
    }

    public final void enableShadows(boolean enabled) {
        this.shadowsEnabled = true;
    }

    public final void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Does nothing once reset has dropped the provider.
     */
    public final void clearCachedBitmap(int resourceId) {
        if (this.thumbnailCacheManagerProvider != null) {
            this.thumbnailCacheManagerProvider.getThumbnailCacheManager().setCacheSize(resourceId);
        }
    }

    public final void setPagingActivity(PagingActivity pagingActivity) {
        this.pagingActivity = pagingActivity;
        // A null activity clears the field but leaves the response adapter's activity as it was.
        if (pagingActivity != null) {
            this.loadResponseAdapter.setActivity(pagingActivity.getActivity2());
        }
    }

    public final void setPagingAdapter(PagingAdapter<DescriptionItem> pagingAdapter) {
        this.pagingAdapter = pagingAdapter;
    }

    public final Context getContext() {
        return this.context;
    }

    /**
     * Looks up the cache by resource id alone, so the size only matters on a miss: after a first
     * call at 48 by 48, a later call for the same id at 96 by 96 returns the cached 48 by 48
     * bitmap.
     */
    public final BitmapDrawable getResourceDrawable(int resourceId, int width, int height) {
        Bitmap cachedBitmap = this.thumbnailCacheManagerProvider.getThumbnailCacheManager().getBitmap(resourceId);
        if (cachedBitmap == null) {
            try {
                cachedBitmap = BitmapFactory.decodeResource(this.context.getResources(), resourceId);
                cachedBitmap = Bitmap.createScaledBitmap(cachedBitmap, width, height, true);
                this.thumbnailCacheManagerProvider.getThumbnailCacheManager().putBitmap(resourceId, cachedBitmap);
            } catch (Exception e) {
                this.log.error("CachableDescriptionVisitor", "ERROR loading bitmap from resources: %d", Integer.valueOf(resourceId));
            }
        }
        return new BitmapDrawable(this.context.getResources(), cachedBitmap);
    }

    /**
     * This and each of the following static view helpers do nothing when the holder lacks the
     * target view.
     */
    public static void setBlackBackground(ViewHolder v, int position) {
        if (v.getBackgroundView() != null) {
            v.getBackgroundView().setBackgroundColor(Color.BLACK);
        }
    }

    public static void setThumbnailDrawable(ViewHolder v, Drawable image) {
        if (v.getThumbnailView() != null) {
            v.getThumbnailView().setImageDrawable(image);
        }
    }

    public static void setThumbnailBitmap(ViewHolder v, Bitmap image) {
        if (v.getThumbnailView() != null) {
            v.getThumbnailView().setImageBitmap(image);
        }
    }

    public static void setThumbnailResource(ViewHolder v, int image) {
        if (v.getThumbnailView() != null) {
            v.getThumbnailView().setImageResource(image);
        }
    }

    /**
     * Targets the same thumbnail view as setThumbnailDrawable.
     */
    public static void setIconDrawable(ViewHolder v, Drawable image) {
        if (v.getThumbnailView() != null) {
            v.getThumbnailView().setImageDrawable(image);
        }
    }

    public static void hideOverlay(ViewHolder v) {
        if (v.getOverlayView() != null) {
            v.getOverlayView().setVisibility(View.GONE);
        }
    }

    public static void setOverlayVisible(ViewHolder v, boolean visible) {
        if (v.getOverlayView() != null) {
            // 0 and 8 are View.VISIBLE and View.GONE.
            v.getOverlayView().setVisibility(visible ? 0 : 8);
        }
    }

    /**
     * Picture items and photo timeline items get a URI request keyed by their id path and id;
     * other items get a path request only when they have a local file path. Returns the loaded
     * drawable, or the placeholder when there is nothing to load or the load gives null.
     */
    protected final Drawable getThumbnailBitmap(boolean cancelIfPending, ImageView imageView,
            DescriptionItem descriptionItem, int maxSideSize, BitmapDrawable placeholderDrawable) {
        boolean tryLoadFromCache = false;
        Drawable image = placeholderDrawable;
        if (descriptionItem instanceof PictureDescriptionItem) {
            tryLoadFromCache = true;
        } else if (descriptionItem instanceof TimeLineDescriptionItem) {
            TimeLineDescriptionItem item = (TimeLineDescriptionItem) descriptionItem;
            if (item.getType() == TimeLineDescriptionItem.TimelineType.PHOTOS) {
                tryLoadFromCache = true;
            }
        }
        this.log.debug("CachableDescriptionVisitor", "getThumbnailBitmap, try to load in background, path: %s", descriptionItem.getIdPathFile());
        // An empty id path returns the placeholder before any request is built, even for items
        // that have a local file path.
        if (TextUtils.isEmpty(descriptionItem.getIdPathFile())) {
            return image;
        }
        String orientation = null;
        if (tryLoadFromCache) {
            // The cast requires photo timeline items to also be PictureDescriptionItem instances.
            orientation = ((PictureDescriptionItem) descriptionItem).getOrientation();
        }
        if (imageView != null) {
            imageView.setAdjustViewBounds(true);
        }
        Drawable drawable = null;
        if (this.thumbnailCacheManagerProvider != null) {
            // Both request branches call imageView directly, so imageView must be non-null
            // whenever a request is built, despite the check above.
            if (tryLoadFromCache) {
                ThumbnailCacheManagerImpl.LocalLoadRequest req = ThumbnailCacheManagerImpl.LocalLoadRequest.obtain();
                req.initForUri(descriptionItem.getIdPathFile(), descriptionItem.getId(), true, orientation, maxSideSize, maxSideSize, this.loadResponseAdapter);
                imageView.setTag(req.getKey());
                req.setCancelIfPending(cancelIfPending);
                req.enableCacheLookup(true);
                req.setSourceSize(maxSideSize, maxSideSize);
                imageView.setAdjustViewBounds(true);
                // The weak reference lets the view be garbage-collected while the request is
                // pending.
                req.setTag(new WeakReference(imageView));
                drawable = this.thumbnailCacheManagerProvider.getThumbnailCacheManager().loadImage(req);
            }else{
                if(descriptionItem.getLocalFilePath()!=null){
                	ThumbnailCacheManagerImpl.LocalLoadRequest req = ThumbnailCacheManagerImpl.LocalLoadRequest.obtain();
                	req.initForPath(descriptionItem.getLocalFilePath(), maxSideSize, maxSideSize, this.loadResponseAdapter);
                	imageView.setTag(req.getKey());
                    req.setCancelIfPending(cancelIfPending);
                    req.setSourceSize(maxSideSize, maxSideSize);
                    req.setTag(new WeakReference(imageView));
                    req.enableCacheLookup(true);
                    imageView.setAdjustViewBounds(true);
                    drawable = this.thumbnailCacheManagerProvider.getThumbnailCacheManager().loadImage(req);
                }
            }
        }
        if (drawable != null) {
            image = drawable;
        }
        return image;
    }

    protected final DescriptionItem createDescriptionItem(String contentToken, String thumbnailUrl) {
        DescriptionItem result = new DescriptionItem();
        result.setContentToken(contentToken);
        // Both dimensions come from thumbnailSize, so it must be set before this is called.
        result.setThumbnailUrl(thumbnailUrl, this.thumbnailSize, this.thumbnailSize);
        return result;
    }

    /**
     * Returns the placeholder when the item has no uid. Otherwise a cloud request is issued, and
     * the result is the loaded drawable if there is one. Failing that, it is the shadowed default
     * icon or null with shadows on, and the placeholder with shadows off.
     */
    public final Drawable loadThumbnail(DescriptionItem dItem, ViewHolder viewHolder,
            int drawableResourceId, int thumbPreferenceType, Drawable placeholderDrawable) {
        if (TextUtils.isEmpty(dItem.getItemUid())) {
            this.log.debug("CachableDescriptionVisitor", "contentToken is empty!");
        } else {
            Drawable thumbDrawable = placeholderDrawable;
            // Negated form: the item at the holder's position is removed from the paging adapter
            // only when it has neither a thumbnail URL nor a link builder, an adapter is set and
            // the position is not negative. The request below is still built, with an empty URL.
            if (!(dItem.isThumbnailUrlSet() || dItem.getThumbnailLinkBuilder() != null || this.pagingAdapter == null || viewHolder.getPosition() < 0)) {
                this.pagingAdapter.removeItem(viewHolder.getPosition());
            }
            Drawable drawable = null;
            if (this.thumbnailCacheManagerProvider != null) {
                ThumbnailCacheManagerImpl.CloudLoadRequest req = ThumbnailCacheManagerImpl.CloudLoadRequest.obtain();
                // Items without a thumbnail URL pass an empty string alongside their link builder,
                // which may be null.
                req.initialize(dItem.getItemUid(),  dItem.isThumbnailUrlSet() ? dItem.getThumbnailUrl(null) : "", dItem.getThumbnailLinkBuilder(), drawableResourceId, thumbPreferenceType, this.loadResponseAdapter, "media_downloader");
                req.setSourceSize(dItem.getThumbnailWidth(this.apiConfigManager), dItem.getThumbnailHeight(this.apiConfigManager));
                viewHolder.icon.setTag(req.getKey());
                req.setCancelIfPending(viewHolder.selected);
                req.setTag(new WeakReference(viewHolder.icon));
                // Share metadata is attached only for items with a share uid; whether the query is
                // share-by-me is read from the holder's tag.
                if (!TextUtils.isEmpty(dItem.getShareUid())) {
                    ThumbnailCacheManager.ShareCollectionItemRequestTag shareCollectionItem = new ThumbnailCacheManager.ShareCollectionItemRequestTag(dItem.getShareUid(), null, null, null, QueryDto.isShareByMeRelatedQuery(viewHolder.tag));
                    req.putExtra("share_collection_item_key", shareCollectionItem);
                }
                req.enableCacheLookup(true);
                // Requires setPagingActivity to have been called with a non-null activity, with no
                // reset since; the request is cacheable only while that activity reports loading.
                req.setCacheable(this.pagingActivity.isLoading());
                req.setSampleScale(viewHolder.progress);
                viewHolder.icon.setAdjustViewBounds(false);
                req.disableScaling(false);
                drawable = this.thumbnailCacheManagerProvider.getThumbnailCacheManager().loadImage(req);
            }
            // With shadows on, the placeholder is replaced by the shadowed default icon of the content type, if any.
            if (this.shadowsEnabled) {
                if (!this.shadowsEnabled) {
                    thumbDrawable = null;
                } else if ("SONG".equals(this.contentType)) {
                    thumbDrawable = null;
                    if (this.songBitmapDrawable != null) {
                        if (this.songBitmapDrawable.getBitmap() != null) {
                            thumbDrawable = this.thumbnailShadowsUtils.createShadowDrawable(this.songBitmapDrawable, false);
                        }
                    }
                } else if ("PICTURE".equals(this.contentType)) {
                    thumbDrawable = null;
                    if (this.pictureBitmapDrawable != null) {
                        if (this.pictureBitmapDrawable.getBitmap() != null) {
                            thumbDrawable = this.thumbnailShadowsUtils.createShadowDrawable(this.pictureBitmapDrawable, false);
                        }
                    }
                } else if ("MOVIE".equals(this.contentType)) {
                    thumbDrawable = null;
                    if (this.movieBitmapDrawable != null) {
                        if (this.movieBitmapDrawable.getBitmap() != null) {
                            thumbDrawable = this.thumbnailShadowsUtils.createShadowDrawable(this.movieBitmapDrawable, false);
                        }
                    }
                } else {
                    thumbDrawable = null;
                }
            }
            // A loaded drawable always takes precedence over the placeholder or the default icon.
            if (drawable != null) {
                thumbDrawable = drawable;
            }
            return thumbDrawable;
        }
        return placeholderDrawable;
    }

    @Override
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public final void setViewFlags(boolean hideOwner, boolean hideFavorite) {
        this.hideFavoriteIcon = hideFavorite;
        this.hideOwnerInfo = hideOwner;
    }

    /**
     * Shows or hides the holder's share view; 0 and 8 are View.VISIBLE and View.GONE.
     */
    protected static void setViewVisibility(ViewHolder v, boolean visible) {
        View layout = v.getShareView();
        if (layout != null) {
            layout.setVisibility(visible ? 0 : 8);
        }
    }

    /**
     * A null item yields hidden, since each clause checks it before use.
     */
    protected final void updateShareVisibility(DescriptionItem dItem, ViewHolder vh) {
        boolean visible;
        // Shown only on tablets, for non-repository items with a known, non-default permission whose sharing is forbidden.
        if (!this.hideOwnerInfo && this.isTablet
                && !(dItem != null && (dItem instanceof FolderDescriptionItem) && dItem.getContentPermission().isUnknown())
                && !(dItem != null && dItem.getContentPermission().isDefault())
                && dItem != null && !(dItem instanceof RepositoryDescriptionItem) && dItem.getShareForbidden()) {
            visible = true;
        } else {
            visible = false;
        }
        setViewVisibility(vh, visible);
    }

    private void setFavoriteVisibility(ViewHolder v, boolean visible) {
        // 4 and 8 are View.INVISIBLE and View.GONE: on large screens a hidden favorite icon keeps
        // its space, elsewhere it is removed from the layout.
        int largeScreenVisibility = 4;
        int visibility = 0;
        View iconView = v.getFavoriteView();
        if (iconView != null) {
            if (this.baseActivityUtils.isLargeScreen()) {
                if (visible) {
                    largeScreenVisibility = 0;
                }
                iconView.setVisibility(largeScreenVisibility);
            } else {
                if (!visible) {
                    visibility = 8;
                }
                iconView.setVisibility(visibility);
            }
        }
    }

    protected final void updateFavoriteVisibility(DescriptionItem dItem, ViewHolder vh) {
        // hideFavoriteIcon overrides the item's favorite state.
        if (this.hideFavoriteIcon) {
            setFavoriteVisibility(vh, false);
        } else {
            setFavoriteVisibility(vh, dItem.isFavorite());
        }
    }

    public final void setExtensionIcon(ViewHolder holder, DescriptionItem dItem, int bestFit) {
        if (holder.getThumbnailView() != null && dItem != null) {
            // bestFit is passed unchanged to SyncDrive.getIconForExtension.
            setThumbnailResource(holder, SyncDrive.getIconForExtension(dItem.getExtension(), bestFit));
        }
    }

    public final String localize(String key) {
        // Outside a SyncDrive context the key itself is returned, unlocalized.
        return this.context instanceof SyncDrive ? ((SyncDrive) this.context).getLocalizedString(key) : key;
    }
}
