/*
 * Fills list rows for local items: most visit methods write a title, subtitle, detail text, an
 * optional date and size, and an icon or thumbnail into a ViewHolder, and several also set the
 * menu view's visibility. The small static setters each check their view for null and skip it, so
 * one visitor can serve layouts that include only some of the views. The two count format strings
 * are read once in the constructor, and reset, finish and setSelectionMode do nothing, so no state
 * changes between passes. Images come from a bitmap the item already carries, album art decoded
 * from disk, or an icon picked by file extension.
 */
package com.bridato.syncdrive.android.ui.description.visitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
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
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;

import javax.inject.Inject;

public class LocalDescriptionVisitorImpl implements DescriptionVisitor {
	private Context context;
	private BaseActivityUtils activityUtils;
	private ApiConfigManager configManager;
	private ResourcesHelper resourcesHelper;
	private Log log;
	/**
	 * Used for song groups whose type is anything other than "ARTISTS", and filled with the
	 * group's element count.
	 */
	private String albumsCountFormat;
	/**
	 * Used only for song groups of type "ARTISTS".
	 */
	private String artistsCountFormat;
	private Converter converter;

	@Inject
	public LocalDescriptionVisitorImpl(Context context, Log log, ApiConfigManager configManager,
			Converter converter, ResourcesHelper resourcesHelper, BaseActivityUtils activityUtils) {
		this.context = context;
		this.log = log;
		this.configManager = configManager;
		this.converter = converter;
		this.resourcesHelper = resourcesHelper;
		this.activityUtils = activityUtils;
		this.albumsCountFormat = context.getString(R.string.item_count_format);
		this.artistsCountFormat = context.getString(R.string.album_count_format);
	}

	@Override
	public final void reset() {
		// nothing to do
	}

	@Override
	public final void finish() {
		// nothing to do
	}

	@Override
	public final void setSelectionMode(boolean showSelection) {
		// do nothing
	}

	private static void setBitmap(ViewHolder viewHolder, Bitmap bitmap) {
		if (viewHolder.getIcon() != null) {
			viewHolder.getIcon().setImageBitmap(bitmap);
		}
	}

	private static void setIconResource(ViewHolder viewHolder, int drawableId) {
		if (viewHolder.getIcon() != null) {
			viewHolder.getIcon().setImageResource(drawableId);
		}
	}

	/**
	 * Used when thumbnails are turned off. It clears the current image and rebuilds the icon's
	 * layout params from its existing ones, using 0, a dimension resource and vertical centring.
	 */
	private void resetIconLayout(ViewHolder viewHolder) {
		if (viewHolder.getIcon() == null) {
			return;
		}
		viewHolder.getIcon().setImageDrawable(null);
		// The cast assumes the icon's layout params come back as margin params and the icon view
		// is present. A null icon returns early above.
		ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) BaseActivityUtils
				.createLayoutParams(
						viewHolder.getIcon().getLayoutParams(),
						0,
						resourcesHelper
								.getDimensionPixelSize(R.dimen.dimen_0027),
						Gravity.CENTER_VERTICAL);
		// setMargins takes left, top, right, bottom, so only a left margin from a dimension
		// resource is kept and the others are zeroed.
		marginLayoutParams.setMargins(
				resourcesHelper
						.getDimensionPixelSize(R.dimen.dimen_0025),
				0, 0, 0);
		viewHolder.getIcon().setLayoutParams(marginLayoutParams);
	}

	/**
	 * Does nothing when the holder has no icon or the item is null. Otherwise the item's extension
	 * and the default drawable are passed to SyncDrive.getIconForExtension.
	 */
	private void setIconFromExtension(ViewHolder viewHolder,
			DescriptionItem descriptionItem, int defaultDrawable) {
		if (viewHolder.getIcon() != null && descriptionItem != null) {
			setIconResource(viewHolder, SyncDrive.getIconForExtension(descriptionItem.getExtension(),
					defaultDrawable));
		}
	}

	private static void setTitle(ViewHolder viewHolder, String title) {
		if (viewHolder.getDuration() != null) {
			viewHolder.getDuration().setText(title);
		}
	}

	/**
	 * Writes into the holder's date view. A length of -1 clears the text; any other value,
	 * including 0, shows formattedSize.
	 */
	private static void setSizeText(ViewHolder viewHolder, long length, String formattedSize) {
		if (viewHolder.getDate() != null) {
			if (length != -1) {
				viewHolder.getDate().setText(formattedSize);
			} else {
				viewHolder.getDate().setText("");
			}
		}
	}

	/**
	 * Writes into the holder's size view, turning a null string into an empty one.
	 */
	private static void setDate(ViewHolder viewHolder, String date) {
		if (viewHolder.getSize() != null) {
			if (date != null) {
				viewHolder.getSize().setText(date);
			} else {
				viewHolder.getSize().setText("");
			}
		}
	}

	private static void setSubtitle(ViewHolder viewHolder, String author) {
		if (viewHolder.getAuthor() != null) {
			viewHolder.getAuthor().setText(author);
		}
	}

	private static void setDetail(ViewHolder viewHolder, String description) {
		if (viewHolder.getDescription() != null) {
			viewHolder.getDescription().setText(description);
		}
	}

	/**
	 * With a menu view present, the menu ends up VISIBLE for checked items and GONE for unchecked
	 * ones.
	 */
	private void setCheckVisibility(ViewHolder viewHolder, boolean checked) {
		if (viewHolder.getMenu() != null) {
			viewHolder.getMenu().setVisibility(View.VISIBLE);
			if (checked) {
				viewHolder.getMenu().setVisibility(View.VISIBLE);
			} else {
				viewHolder.getMenu().setVisibility(View.GONE);
			}
		} else if (viewHolder.getMenu() != null) {
			if (activityUtils.isLargeScreen()) {
				viewHolder.getMenu().setVisibility(View.INVISIBLE);
			} else {
				viewHolder.getMenu().setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void visit(VideoCollectionsDescriptionItem videoCollectionsDescription,
			ViewHolder viewHolder) {
		// Only the title is shown; subtitle and detail are cleared so a reused row carries no old
		// text.
		setTitle(viewHolder, videoCollectionsDescription.getDisplayedTitle());
		setSubtitle(viewHolder, "");
		setDetail(viewHolder, "");
		setIconResource(viewHolder, R.drawable.ic_00d1);
	}


	@Override
	public final void visit(TimeLineDescriptionItem timeLineDescription,
			ViewHolder viewHolder) {
	}

	@Override
	public final void visit(SongGroupsDescriptionItem item,
			ViewHolder viewHolder, boolean showThumbnail) {
		setTitle(viewHolder, item.getDisplayedTitle());
		// An "ARTISTS" group with 5 elements gets artistsCountFormat filled with 5; every other
		// type uses albumsCountFormat.
		if (item.getTypeOfItem().equals("ARTISTS")) {
			setSubtitle(
					viewHolder,
					String.format(artistsCountFormat,
							item.getNumberOfElements()));
		} else {
			setSubtitle(
					viewHolder,
					String.format(albumsCountFormat,
							item.getNumberOfElements()));
		}
		setDetail(viewHolder, "");
		if (showThumbnail) {
			if (viewHolder.getIcon() != null) {
				Bitmap bitmap = null;
				if (!TextUtils.isEmpty(item.getAlbumArtPath(configManager,false))) {
					try {
						bitmap = BitmapFactory.decodeFile(
								item.getAlbumArtPath(configManager,false),
								new BitmapFactory.Options());
					} catch (OutOfMemoryError oom) {
						log.debug(
								"LocalDescriptionVisitorImpl",
								"Error out of memory when loading image: %s",
								item.getAlbumArtPath(configManager,false));
					} catch (Exception ex) {
						log.debug("LocalDescriptionVisitorImpl",
								"Error loading image: %s,",
								item.getAlbumArtPath(configManager,false));
					}
				}
				if (bitmap != null) {
					setBitmap(viewHolder, bitmap);
				} else {
					// Placeholder depends on the group type: "ALBUMS" gets one icon, every other
					// type another.
					if ("ALBUMS".equals(item
							.getTypeOfItem())) {
						setIconResource(viewHolder,
								R.drawable.ic_0153);
					} else {
						setIconResource(viewHolder,
								R.drawable.ic_0159);
					}

				}
			}
		} else {
			// Without thumbnails the icon is emptied and its layout reset instead of being filled.
			resetIconLayout(viewHolder);
		}
		setCheckVisibility(viewHolder, item.isSelected());
	}

	@Override
	public final void visit(SongDescriptionItem item,
			ViewHolder viewHolder, boolean showThumbnail) {
		setTitle(viewHolder, item.getDisplayedTitle());
		setDetail(viewHolder, "");
		// On large screens the author goes into the size view via setDate. The formatted duration
		// goes into the date view via setSizeText, and passing 0 as the length always shows it.
		if (activityUtils.isLargeScreen()) {
			setSubtitle(viewHolder, "");
			setDate(viewHolder, item.getAuthor());
			setSizeText(viewHolder, 0, converter
					.formatDuration(item.getLenghtTime()));
		} else {
			setSubtitle(viewHolder, item.getAuthor());
		}
		if (viewHolder.getIcon() != null) {
			// With thumbnails on, the icon comes from the file extension; no album art is decoded
			// for single songs.
			if (showThumbnail) {
				setIconFromExtension(viewHolder,item,
						R.drawable.ic_00e4);
			} else {
				resetIconLayout(viewHolder);
			}
		}
		setCheckVisibility(viewHolder, item.isSelected());
	}

	@Override
	public final void visit(RepositoryDescriptionItem repositoryDescription,
			ViewHolder viewHolder) {
	}

	@Override
	public final void visit(PictureDescriptionItem item,
			ViewHolder viewHolder) {
		// Zero when the item has no content type; the detail text is then cleared below.
		long sizeBytes = item.getContentType() != null ? item.getContentType().getSize() : 0L;
		setTitle(viewHolder, item.getDisplayedTitle());
		setSubtitle(viewHolder, "");
		if (item.getContentType() != null) {
			// Integer division truncates: 500 gives "500 B", 1500 gives "1 kB", and 2,500,000
			// gives 2441 then 2, shown as "2 MB".
			if (sizeBytes < 1024) {
				setDetail(viewHolder,
						(item.getContentType().getSize()) + " B");
			} else if (sizeBytes < 1048576) {
				setDetail(viewHolder, item.getContentType().getSize()
						/ 1024 + " kB");
			} else {
				setDetail(viewHolder, (item.getContentType().getSize()
						/ 1024 / 1024)
						+ " MB");
			}
		} else {
			setDetail(viewHolder, "");
		}
		// A bitmap already held by the item takes priority over the extension-based icon.
		Bitmap bitmap = item.getThumbNailBitmap();
		if (bitmap != null) {
			setBitmap(viewHolder, bitmap);
		} else {
			setIconFromExtension(viewHolder,item,
					R.drawable.ic_01d9);
		}
	}

	@Override
	public final void visit(PictureAlbumsDescriptionItem pictureAlbumsDescription,
			ViewHolder viewHolder) {
		setTitle(viewHolder, pictureAlbumsDescription.getDisplayedTitle());
		setSubtitle(viewHolder, "");
		setDetail(viewHolder, "");
		setIconResource(viewHolder, R.drawable.ic_00d1);
	}

	@Override
	public final void visit(NotSupportedDescriptionItem notSupportedDescription,
			ViewHolder viewHolder) {
		setTitle(viewHolder, notSupportedDescription.getDisplayedTitle());
		setSubtitle(viewHolder, "");
		// -1 marks an unknown size, so the detail line is cleared instead of showing a formatted
		// value.
		if (notSupportedDescription.getSize() != -1) {
			setDetail(viewHolder, notSupportedDescription.getFormattedSize(converter));
		} else {
			setDetail(viewHolder, "");
		}

		setIconResource(viewHolder, R.drawable.ic_00cd);
	}

	@Override
	public final void visit(MovieDescriptionItem item, ViewHolder viewHolder) {
		setTitle(viewHolder, item.getDisplayedTitle());
		setSubtitle(viewHolder, item.getAuthor());
		setDetail(viewHolder, "");
		Bitmap bitmap = item.getThumbNailBitmap();
		if (bitmap != null) {
			setBitmap(viewHolder, bitmap);
		} else {
			setIconFromExtension(viewHolder,item,
					R.drawable.ic_0241);
		}
	}

	@Override
	public final void visit(FolderDescriptionItem folderDescription,
			ViewHolder viewHolder) {
		setTitle(viewHolder, folderDescription.getDisplayedTitle());
		setSubtitle(viewHolder, context.getString(R.string.folder_subtitle));
		// This call has no null check, unlike the setters, so it needs a description view in the
		// folder layout.
		viewHolder.getDescription().setVisibility(View.INVISIBLE);
		int type = folderDescription.getMode();
		// Mode 1 uses the same icon as collections and picture albums; every other mode uses a
		// folder icon.
		if (type == 1) {
			setIconResource(viewHolder,R.drawable.ic_00d1);
		} else {
			setIconResource(viewHolder,R.drawable.ic_0239);
		}
	}

	@Override
	public final void visit(DocumentDescriptionItem documentDescription,
			ViewHolder viewHolder) {
		setTitle(viewHolder, documentDescription.getDisplayedTitle());
		setSubtitle(viewHolder, "");
		// The creation date goes into the size view and the formatted size into the date view,
		// following the setters' mapping.
		setDate(viewHolder,
				documentDescription.getFormattedCreationDate(converter));
		setSizeText(viewHolder, documentDescription.getSize(),
					documentDescription.getFormattedSize(converter));
		setDetail(viewHolder, "");
		setIconFromExtension(viewHolder,documentDescription,
				R.drawable.ic_00cd);
		// Documents also update the menu visibility from their selection state.
		setCheckVisibility(viewHolder, documentDescription.isSelected());
	}

	@Override
	public final void visit(DescriptionItem descriptionItem,
			ViewHolder viewHolder) {
		setTitle(viewHolder, descriptionItem.getDisplayedTitle());
		setSubtitle(viewHolder, "");
		setDetail(viewHolder, "");
		setIconFromExtension(viewHolder,descriptionItem,
				R.drawable.ic_00cd);
		setDate(viewHolder,
				descriptionItem.getFormattedCreationDate(converter));
		setSizeText(viewHolder, descriptionItem.getSize(),
				descriptionItem.getFormattedSize(converter));
		setCheckVisibility(viewHolder, descriptionItem.isSelected());
	}
}
