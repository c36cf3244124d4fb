/*
 * Binds description items into grid cells as a visitor. Each visit overload fills whichever title,
 * subtitle and description views the holder has, then picks a thumbnail: a cached one from
 * loadThumbnail with a type-specific placeholder as fallback, a decoded local album-art file, or a
 * fixed drawable resource. It then applies the selection overlay and share state. The constructor
 * derives thumbnailSize, defaultIconSize and the placeholder drawables once from dimension
 * resources and the API scale factor, and every visit reads these shared sizes. Every visit shown
 * here ends with the favorite view hidden.
 */
package com.bridato.syncdrive.android.ui.description.visitor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.application.ThumbnailCacheManagerProvider;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.NotSupportedDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.RepositoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCachingConfig;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;
import com.bridato.syncdrive.android.ui.util.ThumbnailShadowsUtils;

import javax.inject.Inject;

/**
 * Grid variant of the cachable visitor; the sizes, placeholders and loadThumbnail it uses are
 * inherited fields and methods, and it fills them in from its own constructor.
 */
public class DescriptionGridVisitor extends CachableDescriptionVisitor {
    private final Converter converter;
    private final ThumbnailCachingConfig cachingConfig;
    /**
     * Read once from a string resource and reused for every song group cell, so formatting costs
     * no resource lookup per bind.
     */
    private final String itemCountFormat;
    private final Resources resources;
    /**
     * Only assigned in the constructor, so a visitor keeps the layout choice it was created with
     * for its whole life.
     */
    private boolean useAltLayout;

    @Inject
    public DescriptionGridVisitor(Context context, Log log, ApiConfigManager apiConfigManager,
            ThumbnailCacheManagerProvider thumbnailCacheManagerProvider, ThumbnailCachingConfig cachingConfig,
            ResourcesHelper baseResourcesHelper, BaseActivityUtils activityUtils, Converter converter,
            Resources resources, ThumbnailShadowsUtils thumbnailShadowsUtils) {
        super(
                context,
                log,
                apiConfigManager,
                thumbnailCacheManagerProvider,
                baseResourcesHelper,
                thumbnailShadowsUtils,
                activityUtils);

        this.cachingConfig = cachingConfig;
        this.converter = converter;
        this.resources = resources;
        // The large-screen check decides whether song, movie and picture cells write their extra
        // text lines with a single-space fallback for nulls.
        this.useAltLayout = activityUtils.isLargeScreen();
        // grid element size from a dimension resource
        this.thumbnailSize = this.cachingConfig.getMinDimension(this.getContext(), R.dimen.dimen_0028);
        // The product is truncated toward zero, e.g. a thumbnailSize of 100 with a scale factor of
        // 1.255 gives 125.5 and stores 125.
        this.defaultIconSize = (int) (this.thumbnailSize * this.apiConfigManager.getScaleFactor());
        // placeholder drawables shown while no thumbnail is available
        this.defaultBitmapDrawable = getResourceDrawable(R.drawable.ic_00cd, this.thumbnailSize, this.thumbnailSize);
        this.pictureBitmapDrawable = getResourceDrawable(R.drawable.ic_01d8, this.thumbnailSize, this.thumbnailSize);
        this.movieBitmapDrawable = getResourceDrawable(R.drawable.ic_023f, this.thumbnailSize, this.thumbnailSize);
        this.songBitmapDrawable = getResourceDrawable(R.drawable.ic_01b8, this.thumbnailSize, this.thumbnailSize);
        // The format string receives the song group element count in the song groups visit, so it must
        // hold exactly one placeholder that accepts an int.
        this.itemCountFormat = this.getContext().getString(R.string.element_count_format);
    }

    /**
     * The width argument is never read; sizes come from a different dimension resource than the
     * constructor's, and defaultIconSize is recomputed from it, but the placeholder drawables keep
     * the size they were built with in the constructor.
     */
    public final void updateElementSize(int pCurrentActivityWidthInDip) {
        this.thumbnailSize = this.cachingConfig.getMinDimension(this.context, R.dimen.dimen_003a);
        this.defaultIconSize = (int) (this.thumbnailSize * this.apiConfigManager.getScaleFactor());
        log.debug("DescriptionGridVisitor", "mElementSize: %d", this.thumbnailSize);
    }

    /**
     * Only stores the flag in the inherited field; this method triggers no redraw itself.
     */
    public final void setDisplayMode(boolean scaleToFit) {
        this.scaleToFit = scaleToFit;
    }

    /**
     * Selection still shows in the grid through the overlay that each visit sets from isSelected.
     */
    @Override
    public final void setSelectionMode(boolean selectable) {
        // nothing to do for the grid
    }

    /**
     * Delegates entirely to the base class; the grid keeps no extra state that would need
     * clearing.
     */
    @Override
    public final void reset() {
        super.reset();
    }

    /**
     * Fallback for items with no specific overload: it only paints the background and hides the
     * favorite marker, writing no text and no thumbnail.
     */
    @Override
    public final void visit(DescriptionItem dto, ViewHolder holder) {
        this.setBlackBackground(holder, Color.BLACK);
        this.setFavoriteVisibility(holder, false);
    }

    @Override
    public final void visit(SongDescriptionItem songDescriptionItem, ViewHolder holder, boolean collectionView) {
        // In the alt layout a null title or author becomes a single space, and the author goes to
        // the description view when the holder has one, otherwise to the subtitle view.
        if (this.useAltLayout) {
            String title = songDescriptionItem.getDisplayedTitle();
            if (holder.getTitleView() != null) {
                holder.getTitleView().setText(title == null ? " " : title);
            }
            String description = songDescriptionItem.getAuthor();
            if (holder.getDescriptionView() != null) {
                holder.getDescriptionView().setText(description == null ? " " : description);
            } else if (holder.getSubtitleView() != null) {
                holder.getSubtitleView().setText(description == null ? " " : description);
            }
        } else {
            // The standard layout passes title and author through unchanged, null included, and
            // uses only the subtitle view for the author.
            String title = songDescriptionItem.getDisplayedTitle();
            if (holder.getTitleView() != null) {
                holder.getTitleView().setText(title);
            }

            String description = songDescriptionItem.getAuthor();
            if (holder.getSubtitleView() != null) {
                holder.getSubtitleView().setText(description);
            }
        }
        // The song placeholder is handed to loadThumbnail as its fallback drawable, and whatever
        // drawable comes back is set on the cell.
        this.setThumbnailDrawable(holder,
                this.loadThumbnail(songDescriptionItem, holder, this.thumbnailSize, this.thumbnailSize,
                        this.songBitmapDrawable));
        this.setOverlayVisible(holder, songDescriptionItem.isSelected());
        this.updateShareVisibility(songDescriptionItem, holder);
        // updateFavoriteVisibility runs first and the static helper after it, so the favorite
        // marker always ends hidden for songs.
        this.updateFavoriteVisibility(songDescriptionItem, holder);
        this.setFavoriteVisibility(holder, false);
    }

    @Override
    public final void visit(MovieDescriptionItem movieDescriptionItem, ViewHolder holder) {
        this.setBlackBackground(holder, Color.BLACK);
        // Movies get text only in the alt layout; the standard layout leaves the title and
        // description views untouched.
        if (this.useAltLayout) {
            String title = movieDescriptionItem.getDisplayedTitle();
            if (holder.getTitleView() != null) {
                holder.getTitleView().setText(title == null ? " " : title);
            }
            if (holder.getDescriptionView() != null) {
                // The description line is the file size formatted by the converter.
                holder.getDescriptionView().setText(movieDescriptionItem.getFormattedSize(this.converter));
            }
        }
        this.setThumbnailDrawable(holder,
                this.loadThumbnail(movieDescriptionItem, holder, this.thumbnailSize, this.thumbnailSize,
                        this.movieBitmapDrawable));
        this.setOverlayVisible(holder, movieDescriptionItem.isSelected());
        this.updateShareVisibility(movieDescriptionItem, holder);
        this.updateFavoriteVisibility(movieDescriptionItem, holder);
        // Like the other items here, movies end with the favorite marker hidden,
        // overriding whatever updateFavoriteVisibility decided.
        this.setFavoriteVisibility(holder, false);
    }

    @Override
    public final void visit(DocumentDescriptionItem documentDescriptionItem, ViewHolder holder) {
        // Documents show their creation date instead of a size, and their icon comes from the file
        // extension with ic_00cd as the fallback resource.
        this.setBlackBackground(holder, Color.BLACK);
        if (holder.getTitleView() != null) {
            holder.getTitleView().setText(documentDescriptionItem.getDisplayedTitle());
        }

        if (holder.getDescriptionView() != null) {
            holder.getDescriptionView().setText(documentDescriptionItem.getFormattedCreationDate(this.converter));
        }

        this.setExtensionIcon(holder, documentDescriptionItem, R.drawable.ic_00cd);
        this.setOverlayVisible(holder, documentDescriptionItem.isSelected());
        this.setViewVisibility(holder, false);
        // Unlike the media items, documents get no share update.
        this.updateFavoriteVisibility(documentDescriptionItem, holder);
        this.setFavoriteVisibility(holder, false);
    }

    @Override
    public final void visit(PictureDescriptionItem pictureDescriptionItem, ViewHolder holder) {
        this.setBlackBackground(holder, Color.BLACK);
        if (this.useAltLayout) {
            String title = pictureDescriptionItem.getDisplayedTitle();
            if (holder.getTitleView() != null) {
                holder.getTitleView().setText(title == null ? " " : title);
            }

            if (holder.getDescriptionView() != null) {
                // Pictures show size and resolution together in the description line.
                holder.getDescriptionView().setText(
                        pictureDescriptionItem.getFormattedSizeAndResolution(this.converter));
            }
        }
        this.setThumbnailDrawable(holder, this.loadThumbnail(pictureDescriptionItem, holder, this.thumbnailSize, this.thumbnailSize,
                this.pictureBitmapDrawable));
        this.setOverlayVisible(holder, pictureDescriptionItem.isSelected());
        this.updateShareVisibility(pictureDescriptionItem, holder);
        this.updateFavoriteVisibility(pictureDescriptionItem, holder);
        this.setFavoriteVisibility(holder, false);
    }

    @Override
    public final void visit(SongGroupsDescriptionItem songGroupsDescriptionItem, ViewHolder holder, boolean collectionView) {
        this.setBlackBackground(holder, Color.BLACK);
        if (holder.getTitleView() != null) {
            holder.getTitleView().setText(songGroupsDescriptionItem.getDisplayedTitle());
        }

        if (holder.getDescriptionView() != null) {
            // String.format uses the default locale, so the count's digits follow the device
            // locale.
            holder.getDescriptionView().setText(
                    String.format(this.itemCountFormat, songGroupsDescriptionItem.getNumberOfElements()));
        }

        if (holder.getThumbnailView() != null) {
            Bitmap bitmap = null;
            // Despite its name, this ends true only when a remote thumbnail drawable has already
            // been set, which skips the fallback block below.
            boolean noThumbnail = false;

            final BitmapFactory.Options options = new BitmapFactory.Options();
            final String albumArtPath = songGroupsDescriptionItem.getAlbumArtPath(this.apiConfigManager, false);

            // A null or empty path skips both branches, leaving bitmap null so the song
            // placeholder is shown.
            if (!TextUtils.isEmpty(albumArtPath)) {
                // A path beginning with http: or https: takes the remote branch through the
                // thumbnail cache; any other path is treated as a local file.
                noThumbnail = albumArtPath.startsWith("http:") || albumArtPath.startsWith("https:");

                if (noThumbnail) {
                    final int iconSize = this.thumbnailSize;
                    final int layoutIconSize = this.thumbnailSize;

                    // A synthetic item built from the URL, used as both of its arguments, lets the
                    // remote art go through the same cached loader as regular items.
                    Drawable thumbnailDrawable = this.loadThumbnail(
                            this.createDescriptionItem(albumArtPath, albumArtPath), holder, layoutIconSize,
                            layoutIconSize, this.songBitmapDrawable);

                    this.setThumbnailDrawable(holder, thumbnailDrawable);

                    // When loadThumbnail returns null, the flag drops to false so the fallback
                    // block still sets the song placeholder.
                    if (thumbnailDrawable != null) {
                        noThumbnail = true;
                    } else {
                        noThumbnail = false;
                    }
                } else {
                    // decodeFile with default options decodes the image at full resolution and
                    // returns null when the file cannot be read, which leads to the placeholder
                    // below.
                    bitmap = BitmapFactory.decodeFile(songGroupsDescriptionItem.getAlbumArtPath(
                            this.apiConfigManager, false), options);
                    noThumbnail = false;
                }
            }

            if (!noThumbnail) {
                if (bitmap != null) {
                    this.setThumbnailBitmap(holder, bitmap);
                } else {
                    this.setThumbnailDrawable(holder, this.songBitmapDrawable);
                }
            }
        }
        this.setOverlayVisible(holder, songGroupsDescriptionItem.isSelected());
        this.setFavoriteVisibility(holder, false);
        // Song groups hide the favorite marker without consulting updateFavoriteVisibility first.
        this.updateShareVisibility(songGroupsDescriptionItem, holder);
    }

    @Override
    public final void visit(FolderDescriptionItem folderDescriptionItem, ViewHolder holder) {
        // Folders set no background; they get a single-space description and the fixed folder
        // resource as their thumbnail.
        if (holder.getTitleView() != null) {
            holder.getTitleView().setText(folderDescriptionItem.getDisplayedTitle());
        }

        if (holder.getDescriptionView() != null) {
            holder.getDescriptionView().setText(" ");
        }

        this.setThumbnailResource(holder, R.drawable.ic_00d1);
        this.setOverlayVisible(holder, folderDescriptionItem.isSelected());
        this.setFavoriteVisibility(holder, false);
        this.updateShareVisibility(folderDescriptionItem, holder);
    }

    @Override
    public final void visit(PictureAlbumsDescriptionItem pictureAlbumsDescriptionItem, ViewHolder holder) {
        this.setBlackBackground(holder, Color.BLACK);
        if (holder.getTitleView() != null) {
            holder.getTitleView().setText(pictureAlbumsDescriptionItem.getDisplayedTitle());
        }

        if (holder.getDescriptionView() != null) {
            holder.getDescriptionView().setText(String.valueOf(pictureAlbumsDescriptionItem.getNumberOfElements()));
        }

        // Only albums with elements look up a thumbnail; an empty album goes straight to the
        // picture placeholder.
        if (pictureAlbumsDescriptionItem.getNumberOfElements() > 0) {
            // The filter id is the hash of the repository path, or 0 when the path is null, so
            // albums with the same group UID in different repositories get distinct URIs.
            int filterId = pictureAlbumsDescriptionItem.getReposPath() == null ? 0 : pictureAlbumsDescriptionItem
                    .getReposPath().hashCode();
            final String path = this.createUriString("playlist://picture/", pictureAlbumsDescriptionItem.getGroupUID(),
                    filterId);

            final int iconSize = this.thumbnailSize;
            final int layoutIconSize = this.thumbnailSize;

            // The playlist URI serves as both fields of a synthetic item, so the cache keys the
            // album cover by that URI.
            Drawable thumbnailDrawable = this.loadThumbnail(this.createDescriptionItem(path, path), holder,
                    layoutIconSize, layoutIconSize, this.pictureBitmapDrawable);
            this.setThumbnailDrawable(holder, thumbnailDrawable);
        } else {
            this.setThumbnailDrawable(holder, this.pictureBitmapDrawable);
        }
        this.setOverlayVisible(holder, pictureAlbumsDescriptionItem.isSelected());
        this.setFavoriteVisibility(holder, false);
        this.updateShareVisibility(pictureAlbumsDescriptionItem, holder);
    }

    @Override
    public final void visit(VideoCollectionsDescriptionItem videoCollectionsDescriptionItem, ViewHolder holder) {
        this.setBlackBackground(holder, Color.BLACK);
        if (holder.getTitleView() != null) {
            holder.getTitleView().setText(videoCollectionsDescriptionItem.getDisplayedTitle());
        }

        if (holder.getDescriptionView() != null) {
            holder.getDescriptionView().setText(String.valueOf(videoCollectionsDescriptionItem.getNumberOfElements()));
        }

        // This mirrors the picture albums visit but uses the video scheme and the movie placeholder.
        if (videoCollectionsDescriptionItem.getNumberOfElements() > 0) {
            int filterId = videoCollectionsDescriptionItem.getReposPath() == null ? 0 : videoCollectionsDescriptionItem
                    .getReposPath().hashCode();
            final String path = this.createUriString("playlist://video/", videoCollectionsDescriptionItem.getGroupUID(),
                    filterId);

            final int iconSize = this.thumbnailSize;
            final int layoutIconSize = this.thumbnailSize;

            Drawable thumbnailDrawable = this.loadThumbnail(this.createDescriptionItem(path, path), holder,
                    layoutIconSize, layoutIconSize, this.movieBitmapDrawable);
            this.setThumbnailDrawable(holder, thumbnailDrawable);
        } else {
            // An empty collection shows the movie placeholder without a cache lookup.
            this.setThumbnailDrawable(holder, this.movieBitmapDrawable);
        }
        this.setOverlayVisible(holder, videoCollectionsDescriptionItem.isSelected());
        this.setFavoriteVisibility(holder, false);
        this.updateShareVisibility(videoCollectionsDescriptionItem, holder);
    }

    private String createUriString(String path, String groupUID, int filterId) {
        String uriString = String.format("%s%d/%s", path, filterId, groupUID);

        log.debug("DescriptionGridVisitor", "createUriString returning: %s", uriString);

        return uriString;
    }

    /**
     * The grid holds nothing that needs releasing after a pass, so finishing does nothing.
     */
    @Override
    public final void finish() {
    }

    @Override
    public final void visit(TimeLineDescriptionItem timeLineDescriptionItem, ViewHolder holder) {
        this.setBlackBackground(holder, Color.BLACK);
        if (holder.getTitleView() != null) {
            // The title is a collection name that the item formats itself from the converter, API
            // config and resources.
            holder.getTitleView().setText(
                    timeLineDescriptionItem.getFormattedCollectionName(log, converter, apiConfigManager, resources));
        }

        if (holder.getDescriptionView() != null) {
            holder.getDescriptionView().setText(String.valueOf(timeLineDescriptionItem.getNumberOfElements()));
        }

        // Only the placeholder differs by timeline type: PHOTOS uses the picture placeholder and
        // every other type uses the movie placeholder.
        this.setThumbnailDrawable(
                holder,
                (timeLineDescriptionItem.getType() == TimeLineDescriptionItem.TimelineType.PHOTOS) ? this
                        .loadThumbnail(timeLineDescriptionItem, holder, this.thumbnailSize, this.thumbnailSize,
                                this.pictureBitmapDrawable) : this.loadThumbnail(timeLineDescriptionItem, holder,
                        this.thumbnailSize, this.thumbnailSize, this.movieBitmapDrawable));
        this.setOverlayVisible(holder, timeLineDescriptionItem.isSelected());
        this.setFavoriteVisibility(holder, false);
        this.setFavoriteVisibility(holder, false);
        this.updateShareVisibility(timeLineDescriptionItem, holder);
    }

    @Override
    public final void visit(NotSupportedDescriptionItem notSupportedDescriptionItem, ViewHolder holder) {
        if (holder.getTitleView() != null) {
            holder.getTitleView().setText(notSupportedDescriptionItem.getDisplayedTitle());
        }

        if (holder.getDescriptionView() != null) {
            holder.getDescriptionView().setText(" ");
        }

        this.setExtensionIcon(holder, notSupportedDescriptionItem, R.drawable.ic_00cd);
        this.setViewVisibility(holder, false);
        this.updateFavoriteVisibility(notSupportedDescriptionItem, holder);
        this.setFavoriteVisibility(holder, false);
    }

    @Override
    public final void visit(RepositoryDescriptionItem repositoryDescriptionItem, ViewHolder holder) {
        if (holder.getTitleView() != null) {
            // The repository name goes through localize before display, and the thumbnail is the
            // same folder resource used for folders.
            holder.getTitleView().setText(this.localize(repositoryDescriptionItem.getRepoName()));
        }

        if (holder.getDescriptionView() != null) {
            holder.getDescriptionView().setText(" ");
        }

        this.setThumbnailResource(holder, R.drawable.ic_00d1);
        this.setViewVisibility(holder, false);
        this.updateFavoriteVisibility(repositoryDescriptionItem, holder);
        this.setFavoriteVisibility(holder, false);
    }

    /**
     * Shared by every visit; it skips holders whose layout lacks a favorite view, and GONE
     * releases the view's layout space instead of leaving a blank gap.
     */
    private static void setFavoriteVisibility(ViewHolder viewHolder, boolean visible) {
        if (viewHolder.getFavoriteView() != null) {
            viewHolder.getFavoriteView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
