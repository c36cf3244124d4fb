/*
 * Builds localized count captions for share screens from a ResourceGroup or a
 * ShareDescriptionItem, using the injected Context for string formatting and CsDtoBuilder to
 * classify the group.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;

import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.cs.dto.ResourceGroup;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.ui.R;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ShareStringsHelper {

	private Context context;
	private CsDtoBuilder csDtoBuilder;

	@Inject
    public ShareStringsHelper(Context context, CsDtoBuilder csDtoBuilder) {
	    this.context = context;
	    this.csDtoBuilder = csDtoBuilder;
    }

	/**
	 * Gives null rather than an empty string, whereas getGroupDescription gives "" for a null or
	 * unknown group.
	 */
	public static String getNoText() {
		return null;
	}

	/**
	 * Tests the group kinds in a fixed order, and the first match picks the format string. For
	 * example, a group that isImageFileGroup accepts, with a count of 3, is formatted through
	 * share_pictures_count_format with 3. A group that matches no test gives "".
	 */
	public final String getGroupDescription(ResourceGroup resourceGroup) {
		if (resourceGroup == null) {
			return "";
		}
		if (csDtoBuilder.isContactGroup(resourceGroup)) {
			return context.getString(R.string.share_contacts_count_format, resourceGroup.getCount());
		} else if (csDtoBuilder.isGroupsGroup(resourceGroup)) {
			return context.getString(R.string.share_groups_count_format, resourceGroup.getCount());
		} else if (csDtoBuilder.isImageFileGroup(resourceGroup)) {
			return context.getString(R.string.share_pictures_count_format, resourceGroup.getCount());
		} else if (csDtoBuilder.isVideoFileGroup(resourceGroup)) {
			return context.getString(R.string.share_videos_count_format, resourceGroup.getCount());
		} else if (csDtoBuilder.isAudioFileGroup(resourceGroup)) {
			return context.getString(R.string.share_songs_count_format, resourceGroup.getCount());
		} else if (csDtoBuilder.isDocumentFileGroup(resourceGroup)) {
			return context.getString(R.string.share_documents_count_format, resourceGroup.getCount());
		} else if (csDtoBuilder.isFolderGroup(resourceGroup)) {
			return context.getString(R.string.share_folders_count_format, resourceGroup.getCount());
		} else if (csDtoBuilder.isImagePlaylistGroup(resourceGroup)) {
			return context.getString(R.string.share_picture_albums_count_format, resourceGroup.getCount());
		} else if (csDtoBuilder.isVideoPlaylistGroup(resourceGroup)) {
			return context.getString(R.string.share_video_playlists_count_format, resourceGroup.getCount());
		} else if (csDtoBuilder.isAudioPlaylistGroup(resourceGroup)) {
			return context.getString(R.string.share_song_playlists_count_format, resourceGroup.getCount());
		} else {
			return "";
		}
	}

	/**
	 * The item must not be null, because it is dereferenced directly to get the total resource
	 * count.
	 */
	public final String getItemDescription(ShareDescriptionItem item) {
		return context.getString(R.string.share_items_count_format, item.getTotalResourceCount());
	}

	/**
	 * Like getNoText, this gives null and not "".
	 */
	public static String getNoDescription() {
		return null;
	}
}
