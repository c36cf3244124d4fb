/*
 * Fills the views of one list row (a ViewHolder) for each kind of description item, using one
 * visit overload per item type. Each overload writes text into the holder's views through small
 * null-checking helpers, then sets the thumbnail and the favorite and share visibility. The
 * helpers cross view names: the title goes into the getDuration() view, the size into the
 * getDate() view and the creation date into the getSize() view. compactMode is fixed at
 * construction from the large-screen check, and it changes how song and document rows spread their
 * text. Thumbnail loading, caching and share visibility come from CachableDescriptionVisitor.
 */
package com.bridato.syncdrive.android.ui.description.visitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.application.ThumbnailCacheManagerProvider;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.device.DeviceDetails;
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
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;
import com.bridato.syncdrive.android.ui.util.ThumbnailShadowsUtils;

import javax.inject.Inject;

public class DescriptionVisitorImpl extends CachableDescriptionVisitor {

	/**
	 * Set through setShowTrackNumber and read only by the song visit, where it prefixes the title
	 * with the track number.
	 */
	private boolean showTrackNumber;

	/**
	 * Localized format string that song group rows fill with their element count as its one
	 * argument.
	 */
	private final String itemCountFormat;

	/**
	 * Never null after construction; a null device name is stored as an empty string.
	 */
	private String deviceName;

	/**
	 * Static, so every construction overwrites it and all instances use the last value read from
	 * apiConfigManager. It is the requested width and height for album art loaded from a URL.
	 */
	private static int albumArtSize;

	/**
	 * Pixel size used for the extension icons and as the requested thumbnail size for movies and
	 * pictures.
	 */
	private final int listIconSize;

	private final Converter converter;

	/**
	 * True on large screens. The constructor sets it once and nothing changes it afterwards.
	 */
	private boolean compactMode = false;

	/**
	 * Builds its helpers through injection and reads the configuration and resources it needs
	 * once, so later visits do no setup.
	 */
	@Inject
	public DescriptionVisitorImpl(Context context, Log log, ApiConfigManager apiConfigManager,
			ThumbnailCacheManagerProvider thumbnailCacheManagerProvider, Converter converter,
			DeviceDetails deviceDetails, ResourcesHelper resourcesHelper, BaseActivityUtils baseActivityUtils,
			ThumbnailShadowsUtils thumbnailShadowsUtils) {
		super(context, log, apiConfigManager, thumbnailCacheManagerProvider, resourcesHelper, thumbnailShadowsUtils,
				baseActivityUtils);
		this.converter = converter;
		this.compactMode = baseActivityUtils.isLargeScreen();
		deviceName = deviceDetails.getDeviceName();
		if (deviceName == null) {
			deviceName = "";
		}

		this.itemCountFormat = getContext().getString(R.string.item_count_format);
		// Writes the shared static field, replacing the value that any earlier instance stored.
		DescriptionVisitorImpl.albumArtSize = this.apiConfigManager.getAlbumArtSize();
		Display defaultDisplay = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		defaultDisplay.getMetrics(displayMetrics);
		// The list icon dimension is already in pixels, so it is used as it is.
		this.listIconSize = (int) getContext().getResources().getDimension(R.dimen.list_icon_size);
	}

	public final void setShowTrackNumber(boolean showTrackNumber) {
		this.showTrackNumber = showTrackNumber;
	}

	/**
	 * Returns null when the holder has no icon view or the item is null. Otherwise it returns the
	 * icon for the item's extension, falling back to defaultIconId, at listIconSize by listIconSize. It does
	 * not attach the icon to the view; callers that need it shown pass it on as a thumbnail
	 * default.
	 */
	private BitmapDrawable loadIcon(ViewHolder holder, DescriptionItem descriptionItem, int defaultIconId) {
		BitmapDrawable icon = null;
		if (holder.getIcon() != null) {
			if (null != descriptionItem) {
				String extension = descriptionItem.getExtension();
				int resourceId = SyncDrive.getIconForExtension(extension, defaultIconId);
				icon = getResourceDrawable(resourceId, listIconSize, listIconSize);
			} 
		}
		return icon;
	}

	/**
	 * Clears the thumbnail, then sizes the icon view to the thumbnail-size dimension with a left
	 * margin. Song rows not from another tab and non-album song groups use this in place of an
	 * image.
	 */
	private void applyThumbnailLayout(ViewHolder holder) {
		setThumbnailDrawable(holder, (Drawable) null);
		ViewGroup.MarginLayoutParams layoutParam = (ViewGroup.MarginLayoutParams) BaseActivityUtils.createLayoutParams(holder.getIcon()
				.getLayoutParams(), 0, resourcesHelper.getDimensionPixelSize(R.dimen.main_list_item_thumbnail_size), 16);
		layoutParam.setMargins(resourcesHelper.getDimensionPixelSize(R.dimen.nothumbnail_margin_left), 0, 0, 0);
		holder.getIcon().setLayoutParams(layoutParam);
	}

	/**
	 * Writes the title into the view returned by getDuration(). In compact mode a typeface already
	 * there with style 1 (Typeface.BOLD) is kept and any other is reset to the default. Outside
	 * compact mode the typeface is always reset to the default.
	 */
	private void setTitle(ViewHolder holder, String title, boolean bold) {
		if (holder.getDuration() != null) {
			holder.getDuration().setText(title);
			if (compactMode) {
				if (null == holder.getDuration().getTypeface() || holder.getDuration().getTypeface().getStyle() != 1) {
					holder.getDuration().setTypeface(Typeface.DEFAULT);
				}
			} else {
				holder.getDuration().setTypeface(Typeface.DEFAULT);
			}
		}
	}

	/**
	 * -1 marks an unknown size and shows an empty string, and so does a null item. Nothing is
	 * written when the getDate() view is absent or GONE. For example, setSize(holder, 0L, null)
	 * clears the text.
	 */
	private void setSize(ViewHolder holder, long size, DescriptionItem item) {
		if (holder.getDate() != null && holder.getDate().getVisibility() != View.GONE) {
			if ((size != -1L) && item != null) {
				holder.getDate().setText(item.getFormattedSize(converter));
			} else {
				holder.getDate().setText("");
			}
		}
	}

	/**
	 * Unlike setSize, this writes even when the getDate() view is GONE.
	 */
	private static void setSizeText(ViewHolder holder, String text) {
		if (holder.getDate() != null) {
			holder.getDate().setText(text);
		}
	}

	/**
	 * Writes the item's formatted creation date into the getSize() view. The text is empty when
	 * the item or its date is null, and nothing is written when the view is absent or GONE.
	 */
	private void setDate(ViewHolder holder, DescriptionItem descriptionItem) {
		if (holder.getSize() != null && holder.getSize().getVisibility() != View.GONE) {
			if (descriptionItem != null) {
				String creationDate = descriptionItem.getFormattedCreationDate(converter);
				if (creationDate != null) {
					holder.getSize().setText(creationDate);
				} else {
					holder.getSize().setText("");
				}
			} else {
				holder.getSize().setText("");
			}
		}
	}

	private static void setAuthorText(ViewHolder holder, String authorText) {
		if (holder.getAuthor() != null) {
			holder.getAuthor().setText(authorText);
		}
	}

	private static void setExtraText(ViewHolder holder, String description) {
		if (holder.getDescription() != null) {
			holder.getDescription().setText(description);
		}
	}

	/**
	 * Selection mode has no effect on list rows.
	 */
	@Override
	public final void setSelectionMode(boolean selectionMode) {
	}

	/**
	 * Fallback for item types without their own overload. It shows the icon matched to the item's
	 * extension, or generic_streaming when none matches.
	 */
	@Override
	public final void visit(DescriptionItem descriptionItem, ViewHolder holder) {
		setTitle(holder, descriptionItem.getDisplayedTitle(), false);
		setDate(holder, descriptionItem);
		setSize(holder, descriptionItem.getSize(), descriptionItem);
		setAuthorText(holder, "");
		setExtraText(holder, "");
		setThumbnailDrawable(holder, loadIcon(holder, descriptionItem, R.drawable.generic_streaming));
		setFavoriteVisibility(holder, descriptionItem.isSelected());
		updateShareVisibility(descriptionItem, holder);
	}

	/**
	 * When the holder has a menu view, it is VISIBLE for a selected item and GONE otherwise.
	 */
	private void setFavoriteVisibility(ViewHolder holder, boolean isFavorite) {
		if (null != holder.getMenu()) {
			holder.getMenu().setVisibility(View.VISIBLE);
			if (isFavorite) {
				holder.getMenu().setVisibility(View.VISIBLE);
			} else {
				holder.getMenu().setVisibility(View.GONE);
			}
		} else if (holder.getMenu() != null) {
			if (compactMode) {
				holder.getMenu().setVisibility(View.INVISIBLE);
			} else {
				holder.getMenu().setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Song row. The getSize() view shows the artist, the getDate() view shows the size and/or
	 * duration, and the description view shows the duration.
	 */
	@Override
	public final void visit(SongDescriptionItem descriptionItem, ViewHolder holder, boolean isAudioFromOtherTabItem) {
		String title;
		String displayedTitle = descriptionItem.getDisplayedTitle();
		// For example, track "3" and title "Intro" give "3. Intro" when track numbers are on.
		if (showTrackNumber && descriptionItem.getTrack() != null) {
			title = descriptionItem.getTrack() + ". " + descriptionItem.getDisplayedTitle();
		} else {
			title = displayedTitle;
		}
		setTitle(holder, title, false);
		if (holder.getSize() != null) {
			if (descriptionItem.getAuthor() != null) {
				holder.getSize().setText(descriptionItem.getAuthor());
			} else {
				holder.getSize().setText("");
			}

		}

		// A known size is shown alone in compact mode or when there is no length. Otherwise it is
		// shown as "size, duration".
		if (descriptionItem.getSize() != -1L) {
			if (TextUtils.isEmpty(descriptionItem.getLenghtTime()) || compactMode) {
				setSizeText(holder, String.format(descriptionItem.getFormattedSize(converter)));
			} else {
				setSizeText(
						holder,
						String.format("%s, %s", descriptionItem.getFormattedSize(converter),
								converter.formatDuration(descriptionItem.getLenghtTime())));
			}
		} else {
			// With an unknown size, only the duration is written, and only outside compact mode.
			// Otherwise the getDate() view is cleared.
			if (!TextUtils.isEmpty(descriptionItem.getLenghtTime()) && !compactMode) {
				if (null != holder.getDate()) {
					holder.getDate().setText(converter.formatDuration(descriptionItem.getLenghtTime()));
				}
			} else {
				setSize(holder, 0L, null);
			}
		}

		String duration = converter.formatDuration(descriptionItem.getLenghtTime());
		// An empty or null duration becomes a single space, so the description view always gets
		// some text.
		if (null == duration || 0 == duration.length()) {
			duration = " ";
		}
		setExtraText(holder, duration);
		// In compact mode the author is already in the getSize() view, so the author view is
		// cleared. Otherwise it shows the author, or "collection - author" when a collection name
		// exists.
		if ((compactMode) && (null != holder.getSize())) {
			setAuthorText(holder, "");
		} else if (TextUtils.isEmpty(descriptionItem.getCollectionName())) {
			setAuthorText(holder, descriptionItem.getAuthor());
		} else {
			setAuthorText(holder, String.format("%s - %s", descriptionItem.getCollectionName(),
					descriptionItem.getAuthor()));
		}
		if (holder.getIcon() != null) {
			// Items from another tab get the triplay extension icon. All others get the image-less
			// thumbnail layout.
			if (isAudioFromOtherTabItem) {
				setThumbnailDrawable(holder, loadIcon(holder, descriptionItem, R.drawable.generic_streaming_triplay));
			} else {
				applyThumbnailLayout(holder);
			}
		}
		setFavoriteVisibility(holder, descriptionItem.isSelected());
		updateShareVisibility(descriptionItem, holder);
		updateFavoriteVisibility(descriptionItem, holder);
	}

	@Override
	public final void visit(MovieDescriptionItem movieItem, ViewHolder holder) {
		setTitle(holder, movieItem.getDisplayedTitle(), false);
		setDate(holder, movieItem);
		setSize(holder, movieItem.getSize(), movieItem);
		setAuthorText(holder, movieItem.getAuthor());
		setExtraText(holder, "");
		// The extension icon is passed as the default, which loadThumbnail can return while no
		// cached thumbnail is available.
		BitmapDrawable defaultDrawable = loadIcon(holder, movieItem, R.drawable.objecticon_video_blue);
		setThumbnailDrawable(holder, loadThumbnail(movieItem, holder, listIconSize, listIconSize, defaultDrawable));
		setFavoriteVisibility(holder, movieItem.isSelected());
		updateShareVisibility(movieItem, holder);

		updateFavoriteVisibility(movieItem, holder);
	}

	@Override
	public final void visit(VideoCollectionsDescriptionItem videoItem, ViewHolder holder) {
		setTitle(holder, videoItem.getDisplayedTitle(), false);
		setDate(holder, videoItem);
		setSize(holder, videoItem.getSize(), videoItem);
		setAuthorText(holder, "");
		setExtraText(holder, "");
		// Video collections always show the fixed album resource, whatever their content.
		setThumbnailResource(holder, R.drawable.album);
		setFavoriteVisibility(holder, videoItem.isSelected());
		updateShareVisibility(videoItem, holder);
	}

	@Override
	public final void visit(DocumentDescriptionItem documentItem, ViewHolder holder) {
		setTitle(holder, documentItem.getDisplayedTitle(), false);
		setAuthorText(holder, "");
		// In compact mode the size goes into the getSize() view, where other rows show the date,
		// and the date goes into the description view. The getDate() view is cleared. With an
		// unknown size, setDate(holder, null) clears the getSize() view.
		if (compactMode) {
			if (documentItem.getSize() != -1L) {
				if (null != holder.getSize()) {
					holder.getSize().setText(documentItem.getFormattedSize(converter));
				}
			} else {
				setDate(holder, null);
			}
			setSizeText(holder, "");
			setExtraText(holder, documentItem.getFormattedCreationDate(converter));
		} else {
			setDate(holder, documentItem);
			setSize(holder, documentItem.getSize(), documentItem);
			setExtraText(holder, "");
		}

		setThumbnailDrawable(holder, loadIcon(holder, documentItem, R.drawable.generic_streaming));
		setFavoriteVisibility(holder, documentItem.isSelected());
		updateShareVisibility(documentItem, holder);

		updateFavoriteVisibility(documentItem, holder);
	}

	/**
	 * Timeline items leave the row untouched.
	 */
	@Override
	public final void visit(TimeLineDescriptionItem timeLineDescriptionItem, ViewHolder holder) {
	}

	@Override
	public final void visit(PictureDescriptionItem pictureItem, ViewHolder holder) {
		setTitle(holder, pictureItem.getDisplayedTitle(), false);
		setDate(holder, pictureItem);
		// For example, width 640 and height 480 give "<size>, 640x480". With an unknown size the
		// text is just "640x480".
		if (pictureItem.getSize() != -1L) {
			setSizeText(holder,
					String.format("%s, %dx%d", pictureItem.getFormattedSize(converter),
							pictureItem.getWidth(), pictureItem.getHeight()));
		} else {
			setSizeText(holder, String.format("%dx%d", pictureItem.getWidth(), pictureItem.getHeight()));
		}
		setAuthorText(holder, "");
		setExtraText(holder, "");
		BitmapDrawable defaultDrawable = loadIcon(holder, pictureItem, R.drawable.objecticon_photo_blue);
		setThumbnailDrawable(holder, loadThumbnail(pictureItem, holder, listIconSize, listIconSize, defaultDrawable));
		setFavoriteVisibility(holder, pictureItem.isSelected());
		updateShareVisibility(pictureItem, holder);
		updateFavoriteVisibility(pictureItem, holder);
	}

	@Override
	public final void visit(SongGroupsDescriptionItem groupsDescriptionItem, ViewHolder holder, boolean isAlbum) {
		Bitmap thumb = null;
		boolean isThumbLoading = false;
		setTitle(holder, groupsDescriptionItem.getDisplayedTitle(), false);
		setDate(holder, null);
		setSize(holder, -1L, null);
		setAuthorText(holder, String.format(itemCountFormat, groupsDescriptionItem.getNumberOfElements()));
		setExtraText(holder, "");
		if (isAlbum) {
			if (holder.getIcon() != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				String iconUid = groupsDescriptionItem.getAlbumArtPath(apiConfigManager, false);
				if (!TextUtils.isEmpty(iconUid)) {
					// The check is a case-sensitive prefix test. Any other non-empty value is
					// treated as a local file path.
					boolean isUrl = iconUid.startsWith("http:") || iconUid.startsWith("https:");
					if (isUrl) {
						// The URL serves as both arguments so the thumbnail cache can load it like
						// any other item, at albumArtSize with no default drawable.
						DescriptionItem mediaItem = createDescriptionItem(iconUid, iconUid);
						BitmapDrawable defaultDrawable = null;
						Drawable drawable = loadThumbnail(mediaItem, holder, albumArtSize, albumArtSize,
								defaultDrawable);
						setThumbnailDrawable(holder, drawable);
						// A non-null drawable means loadThumbnail has supplied an image, so the
						// fallbacks below are skipped and do not overwrite it.
						isThumbLoading = drawable != null;
					} else {
						// BitmapFactory.decodeFile returns null when the file is missing or cannot
						// be decoded, which leads to the resource fallback.
						thumb = BitmapFactory.decodeFile(groupsDescriptionItem.getAlbumArtPath(apiConfigManager,
								false), options);
					}
				}

				if (!isThumbLoading) {
					if (thumb != null) {
						setThumbnailBitmap(holder, thumb);
					} else {
						// Items of type "ALBUMS" get miscsong_blue. Every other group type gets
						// music_blue.
						if ("ALBUMS".equals(groupsDescriptionItem.getTypeOfItem())) {
							setThumbnailResource(holder, R.drawable.miscsong_blue);
						} else {
							setThumbnailResource(holder, R.drawable.music_blue);
						}
					}
				}
			}
		} else {
			applyThumbnailLayout(holder);
		}
		setFavoriteVisibility(holder, groupsDescriptionItem.isSelected());
		updateShareVisibility(groupsDescriptionItem, holder);
	}

	@Override
	public final void visit(PictureAlbumsDescriptionItem picturesItem, ViewHolder holder) {
		setTitle(holder, picturesItem.getDisplayedTitle(), false);
		setDate(holder, picturesItem);
		setSize(holder, picturesItem.getSize(), picturesItem);
		setAuthorText(holder, "");
		setExtraText(holder, "");
		setThumbnailResource(holder, R.drawable.album);
		setFavoriteVisibility(holder, picturesItem.isSelected());
		updateShareVisibility(picturesItem, holder);
	}

	@Override
	public final void visit(FolderDescriptionItem folderItem, ViewHolder holder) {
		setDate(holder, folderItem);
		setSize(holder, folderItem.getSize(), folderItem);
		setAuthorText(holder, "");
		setExtraText(holder, "");

		if (folderItem.getMode() == 1) {
			setThumbnailResource(holder, R.drawable.album);
			String title = folderItem.getDisplayedTitle();
			if (null != holder.getDuration()) {
				holder.getDuration().setText(title);
				holder.getDuration().setTypeface(Typeface.DEFAULT);
			}
		} else {
			setThumbnailResource(holder, R.drawable.folder_closed);
			setTitle(holder, folderItem.getDisplayedTitle(), false);
		}
		setFavoriteVisibility(holder, folderItem.isSelected());
		updateShareVisibility(folderItem, holder);
	}

	@Override
	public final void visit(NotSupportedDescriptionItem itemNotSupported, ViewHolder holder) {
		setTitle(holder, itemNotSupported.getDisplayedTitle(), false);
		setDate(holder, itemNotSupported);
		setSize(holder, itemNotSupported.getSize(), itemNotSupported);
		setAuthorText(holder, "");
		setExtraText(holder, "");
		setThumbnailDrawable(holder, loadIcon(holder, itemNotSupported, R.drawable.generic_streaming));
		setFavoriteVisibility(holder, itemNotSupported.isSelected());
		updateShareVisibility(itemNotSupported, holder);
	}

	@Override
	public final void visit(RepositoryDescriptionItem repositoryItem, ViewHolder holder) {
		setDate(holder, null);
		setAuthorText(holder, "");
		setExtraText(holder, "");
		setSizeText(holder, "");
		setThumbnailResource(holder, R.drawable.album);
		String localizedRepoName = localize(repositoryItem.getRepoName());
		setTitle(holder, localizedRepoName, false);
		updateShareVisibility(repositoryItem, holder);
	}

	/**
	 * Holds no per-pass state, so there is nothing to clear.
	 */
	@Override
	public final void reset() {
	}

	@Override
	public final void finish() {
		// nothing to do for the list
	}
}
