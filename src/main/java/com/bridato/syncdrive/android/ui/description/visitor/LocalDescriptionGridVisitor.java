/*
 * Fills grid cells for local items: each visit method that has a body writes some mix of title
 * text, a thumbnail or type icon, a black background and a selection overlay into one ViewHolder,
 * using helpers inherited from CachableDescriptionVisitor. The constructor computes one square
 * edge length and scales the default, picture and movie placeholder drawables to it, so later
 * visits reuse them without resizing. setSelectionMode stores a flag that only the picture and
 * movie visits read, to choose between showing and hiding the overlay. Visits for video
 * collections, timeline, repository, picture albums and folder items have empty bodies and leave
 * the holder as it was.
 */
package com.bridato.syncdrive.android.ui.description.visitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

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
 * Grid-cell visitor that fills one ViewHolder per description item, with every thumbnail sized to
 * the same square edge squareThumbnailSize taken from the thumbnail caching config.
 */
public class LocalDescriptionGridVisitor extends CachableDescriptionVisitor {

	/**
	 * Set once from isLargeScreen. When true, song cells write a single space in place of a null
	 * title or author, and put the author in the label when the holder has no description view.
	 */
	private boolean compactLayout;
	private final Converter converter;
	private final int squareThumbnailSize;
	/**
	 * Starts false, so picture and movie cells hide their overlay until setSelectionMode(true) is
	 * called.
	 */
	private boolean showSelection = false;
	/**
	 * Format string read once here and filled with a song group's element count on every visit.
	 */
	private final String elementCountFormat;
	
	@Inject
	public LocalDescriptionGridVisitor(Context c, Log log,
			ApiConfigManager apiConfigManager, Converter converter,
			ThumbnailCacheManagerProvider thumbnailCacheManagerProvider,
			ThumbnailCachingConfig thumbnailCachingConfig,
			ResourcesHelper resourcesHelper,
			BaseActivityUtils activityUtils,
			ThumbnailShadowsUtils thumbnailShadowsUtils){
		super(c, log, apiConfigManager, thumbnailCacheManagerProvider, resourcesHelper, thumbnailShadowsUtils, activityUtils);
		this.converter = converter;
		this.compactLayout = activityUtils.isLargeScreen();
		// The caching config derives the edge from the context and a dimension resource. The same
		// value is used as both width and height for every thumbnail request and placeholder in
		// this class.
		this.squareThumbnailSize = thumbnailCachingConfig.getMinDimension(getContext(),
				R.dimen.dimen_0028);
		// Must run after squareThumbnailSize is assigned, because each placeholder is scaled to
		// that edge.
		defaultBitmapDrawable = getResourceDrawable(
				R.drawable.ic_00cd, squareThumbnailSize,
				squareThumbnailSize);
		pictureBitmapDrawable = getResourceDrawable(
				R.drawable.ic_01d8, squareThumbnailSize,
				squareThumbnailSize);
		movieBitmapDrawable = getResourceDrawable(
				R.drawable.ic_023f, squareThumbnailSize,
				squareThumbnailSize);
		elementCountFormat = getContext().getString(R.string.element_count_format);
	}

	@Override
	public final void reset() {
		// Only delegates to the parent; the method is final, so subclasses cannot add their own
		// reset steps.
		super.reset();
	}

	@Override
	public final void finish() {
		// nothing to do
	}

	@Override
	public final void setSelectionMode(boolean showSelection) {
		this.showSelection = showSelection;
	}

	@Override
	public final void visit(VideoCollectionsDescriptionItem videoCollectionsDescription, ViewHolder viewHolder) {
	}

	@Override
	public final void visit(TimeLineDescriptionItem timeLineDescription, ViewHolder viewHolder) {
	}

	@Override
	public final void visit(SongGroupsDescriptionItem songGroupsDescription, ViewHolder viewHolder, boolean showThumbnail) {
		setBlackBackground(viewHolder, Color.BLACK);
		if (viewHolder.getDuration() != null) {
			viewHolder.getDuration().setText(songGroupsDescription.getDisplayedTitle());
		}
		if (viewHolder.getDescription() != null) {
			// Integer.valueOf boxes the count for String.format; a group of 12 songs fills the
			// format with 12.
			viewHolder.getDescription().setText(String.format(elementCountFormat, Integer.valueOf(songGroupsDescription.getNumberOfElements())));
		}
		// Stays null unless the remote branch below returns a drawable. That null is what later
		// selects between a locally decoded bitmap and the song placeholder.
		Drawable bitmapDrawable = null;
		if (viewHolder.getIcon() != null) {
			Bitmap bitmap = null;
			// Default options, so a local file is decoded at full resolution without downsampling.
			BitmapFactory.Options op = new BitmapFactory.Options();
			String albumArtPath = songGroupsDescription.getAlbumArtPath(apiConfigManager,false);
			if (!TextUtils.isEmpty(albumArtPath)) {
					// remote album art goes through the thumbnail cache, local files are decoded directly
					boolean absolute = albumArtPath
							.startsWith("http:")
							|| albumArtPath
									.startsWith("https:");
					// A path starting with "http:" or "https:" goes through loadThumbnail, using
					// an item built with the path as both arguments. Any other non-empty path is
					// decoded from disk.
					if (absolute) {
						int w = squareThumbnailSize;
						int h = squareThumbnailSize;
						bitmapDrawable = loadThumbnail(createDescriptionItem(albumArtPath, albumArtPath),
								viewHolder, w, h, songBitmapDrawable);
						setThumbnailDrawable(viewHolder,bitmapDrawable);
					} else {
						bitmap = BitmapFactory.decodeFile(
								songGroupsDescription.getAlbumArtPath(apiConfigManager,false),
								op);
					}	
			}
			// Reached when no remote drawable was set. An empty art path, or a decodeFile call
			// that returned null, leaves bitmap null, so the song placeholder is shown.
			if (bitmapDrawable == null) {
				if (bitmap != null) {
					setThumbnailBitmap(viewHolder,bitmap);
				} else {
					setThumbnailDrawable(viewHolder,songBitmapDrawable);
				}
			}
		}
		// Unlike pictures and movies, song groups show the overlay from the item's selection state
		// whatever showSelection is.
		setOverlayVisible(viewHolder, songGroupsDescription.isSelected());
	}

	@Override
	public final void visit(SongDescriptionItem songDescription, ViewHolder viewHolder, boolean showThumbnail) {
		if (compactLayout) {
			String title = songDescription.getDisplayedTitle();
			if (viewHolder.getDuration() != null) {
				// A null title becomes a single space rather than null.
				viewHolder.getDuration().setText(title != null ? title : " ");
			}
			String author = songDescription.getAuthor();
			if (viewHolder.getDescription() != null) {
				viewHolder.getDescription().setText(author != null ? author : " ");
			} else if (viewHolder.getLabel() != null) {
				viewHolder.getLabel().setText(author != null ? author : " ");
			}
		} else {
			String title = songDescription.getDisplayedTitle();
			if (viewHolder.getDuration() != null) {
				viewHolder.getDuration().setText(title);
			}
			String author = songDescription.getAuthor();
			if (viewHolder.getLabel() != null) {
				viewHolder.getLabel().setText(author);
			}
		}
		// Songs always request a thumbnail at the square edge with the song placeholder as
		// fallback; the showThumbnail argument is not consulted.
		Drawable thumbnail = loadThumbnail(songDescription, viewHolder, squareThumbnailSize, squareThumbnailSize, songBitmapDrawable);
		setThumbnailDrawable(viewHolder,thumbnail);
		setOverlayVisible(viewHolder, songDescription.isSelected());
		// Among the visits here, only this song visit calls updateShareVisibility.
		updateShareVisibility(songDescription, viewHolder);
	}

	@Override
	public final void visit(RepositoryDescriptionItem repositoryDescription, ViewHolder viewHolder) {
	}

	@Override
	public final void visit(PictureDescriptionItem pictureDescription, ViewHolder viewHolder) {
		setBlackBackground(viewHolder, Color.BLACK);
		// The helper receives the holder's selected view and icon view, and falls back to the
		// pre-scaled picture placeholder.
		setThumbnailDrawable(viewHolder,getThumbnailBitmap(viewHolder.getSelected(),
				viewHolder.getIcon(), pictureDescription, squareThumbnailSize,
				pictureBitmapDrawable));
		// The overlay follows the item's selection only while selection mode is on; otherwise it
		// is hidden even for selected items.
		if (showSelection) {
			setOverlayVisible(viewHolder, pictureDescription.isSelected());
		} else {
			hideOverlay(viewHolder);
		}
	}

	@Override
	public final void visit(PictureAlbumsDescriptionItem pictureAlbumsDescription, ViewHolder viewHolder) {
	}

	@Override
	public final void visit(NotSupportedDescriptionItem notSupportedDescription, ViewHolder viewHolder) {
		if (viewHolder.getDuration() != null) {
			viewHolder.getDuration().setText(notSupportedDescription.getDisplayedTitle());
		}
		if (viewHolder.getDescription() != null) {
			viewHolder.getDescription().setText(" ");
		}
		// Icon chosen from the item's extension, with the generic icon passed as the default.
		setExtensionIcon(viewHolder,notSupportedDescription, R.drawable.ic_00cd);
		setViewVisibility(viewHolder, false);
	}

	@Override
	public final void visit(MovieDescriptionItem movieDescription, ViewHolder viewHolder) {
		setBlackBackground(viewHolder, Color.BLACK);
		setThumbnailDrawable(viewHolder,getThumbnailBitmap(viewHolder.getSelected(), viewHolder.getIcon(), movieDescription,
				squareThumbnailSize, movieBitmapDrawable));
		if (showSelection) {
			setOverlayVisible(viewHolder, movieDescription.isSelected());
		} else {
			hideOverlay(viewHolder);
		}
	}

	@Override
	public final void visit(FolderDescriptionItem folderDescription, ViewHolder viewHolder) {
	}

	@Override
	public final void visit(DocumentDescriptionItem documentDescription, ViewHolder viewHolder) {
		setBlackBackground(viewHolder, Color.BLACK);
		if (viewHolder.getDuration() != null) {
			viewHolder.getDuration().setText(documentDescription.getDisplayedTitle());
		}
		if (viewHolder.getDescription() != null) {
			// The detail line shows the creation date formatted by the injected Converter.
			viewHolder.getDescription().setText(documentDescription.getFormattedCreationDate(converter));
		}
		setExtensionIcon(viewHolder,documentDescription, R.drawable.ic_00cd);
		setOverlayVisible(viewHolder, documentDescription.isSelected());
		setViewVisibility(viewHolder, false);
	}

	@Override
	public final void visit(DescriptionItem descriptionItem, ViewHolder viewHolder) {
		setBlackBackground(viewHolder, Color.BLACK);
		// Fallback for the base item type: a black background and the default placeholder, with no
		// text or overlay changes.
		setThumbnailDrawable(viewHolder,defaultBitmapDrawable);
	}

}
