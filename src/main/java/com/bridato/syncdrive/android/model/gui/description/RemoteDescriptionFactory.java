/*
 * Turns remote file, playlist, summary and share data into the description items the GUI shows:
 * songs, pictures, movies, documents, folders, group collections and their detail views. Each
 * builder creates the item subtype, runs fillFileItem or fillPlaylistItem first, then the metadata
 * and title fallbacks, and then picks thumbnail, preview and transcoded links. isPreviewAllowed
 * splits every builder in two. When it is true, the item gets URL builder objects made from
 * identifiers. Otherwise it gets paths copied from the node's own link list, chosen by best fit to
 * the cached sizes. Those sizes are loaded in the constructor and reloaded from onConfigChanged
 * until both the native and the client config have arrived. Group items are written back to
 * groupItemManager only when their key is already present there.
 */
package com.bridato.syncdrive.android.model.gui.description;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager.ApiConfigManagerChangeListener;
import com.bridato.syncdrive.android.model.configuration.ConfigChangedType;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.ContentType;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Link;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.SummaryResult;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinition;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistElement;
import com.bridato.syncdrive.android.model.gui.description.dto.ContentPermission;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DownloadUrlBuilder;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.IdUrlBuilder;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.NotSupportedDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SharePlaylistDownloadUrlBuilder;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareThumbnailLinkBuilder;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ThumbnailLinkBuilder;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.UriBuilder;
import com.bridato.syncdrive.android.model.gui.description.dto.UriBuilder.UriType;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DocumentDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.FolderDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.MovieDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.NotSupportedDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.PictureDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.SongDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultCache;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.io.FilenameUtils;

/**
 * Singleton factory whose builders share the cached display sizes. It listens to ApiConfigManager
 * so that those sizes follow config updates.
 */
@Singleton
public class RemoteDescriptionFactory implements ApiConfigManagerChangeListener {
	private final GroupDescriptionItemManager groupItemManager;
	private final AuthenticationManager authenticationManager;
	private final VaultCache vaultCache;
	private final ApiConfigManager apiConfigManager;
	private final RemoteFileManager remoteFileManager;
	/**
	 * Decides the media kind in createFileItem. It also keeps only image links when album art
	 * candidates are collected.
	 */
	private final TypeRecognized typeRecognizer;
	private final Converter converter;
	private final Log log;
	private final LocalDescriptionHelper localDescriptionHelper;

    /**
     * Sizes cached from apiConfigManager by loadConfig. They are the targets for album art,
     * thumbnail and preview link fitting and for the thumbnail builders, and they change only
     * through loadConfig.
     */
    private int albumArtSize;
    private int thumbnailWidth;
    private int thumbnailHeight;
    private int previewWidth;
    private int previewHeight;
	/**
	 * Text form of the configured movie width. hasValidMovieLink compares it by string equality
	 * with a Link width, so a link with width "640" matches only when the configured width is 640.
	 */
	private String remoteMovieWidth = null;
	// bit 1: NATIVE config loaded, bit 2: CLIENT / CARRIER_AND_CLIENT config loaded
	private int configUpdatedType = 0;

	/**
	 * Injected with the "sync" RemoteFileManager. fillPlaylistItem uses it only to read the
	 * favorite flag.
	 */
	@Inject
	public RemoteDescriptionFactory(GroupDescriptionItemManager groupItemManager,
									ApiConfigManager apiConfigManager,
									Log log,
									Converter converter,
									LocalDescriptionHelper localDescriptionHelper,
									AuthenticationManager authenticationManager,
									TypeRecognized typeRecognizer,
									VaultCache vaultCache,
									@Named("sync") RemoteFileManager remoteFileManager) {
		this.groupItemManager = groupItemManager;
		this.apiConfigManager = apiConfigManager;
		// Registers for config change callbacks so that onConfigChanged can reload the cached
		// sizes when the server or client config arrives.
		this.apiConfigManager.addChangeListener(this);
		this.log = log;
		this.converter = converter;
		this.localDescriptionHelper = localDescriptionHelper;
		this.authenticationManager = authenticationManager;
		this.typeRecognizer = typeRecognizer;
		this.vaultCache = vaultCache;
		this.remoteFileManager = remoteFileManager;
		// The first load, so the sizes hold the manager's current values before any callback
		// arrives.
		loadConfig();
	}

	/**
	 * Copies the six size settings from apiConfigManager into the fields. It is called at
	 * construction and from onConfigChanged, and it reads the manager's values at that moment.
	 */
	private void loadConfig(){
		remoteMovieWidth = String.valueOf(apiConfigManager.getMovieWidth());
		albumArtSize = apiConfigManager.getAlbumArtSize();
		thumbnailWidth = apiConfigManager.getThumbnailWidth();
		thumbnailHeight = apiConfigManager.getThumbnailHeight();
		previewWidth = apiConfigManager.getPreviewWidth();
		previewHeight = apiConfigManager.getPreviewHeight();
	}

    /**
     * Fills the fields shared by every file-based item from a FileNode: identifiers, URI, content
     * type, name, size, checksum, dates, parent path and links. The isSyncFile flag controls only
     * one thing: when it is false and the item is a picture, the width and height of the "content"
     * link are applied to it.
     */
    private void fillFileItem(DescriptionItem descriptionItem, FileNode fileNode, boolean isSyncFile) {
        // A null item or node leaves everything untouched, so callers get back an item with only
        // the fields they set themselves.
        if(descriptionItem == null || fileNode == null)
            return;
        // When preview is allowed, the id is a builder made from config server paths, the user uid
        // and the node's repository, path and title. Otherwise the node revision string is stored
        // directly as the id path.
        if (isPreviewAllowed(fileNode.isDeleted())) {
			descriptionItem.setIdUrlBuilder(new IdUrlBuilder(apiConfigManager.getDvServerUrl(), apiConfigManager.getUserPath(), apiConfigManager.getRepositoryPath(), apiConfigManager.getFilePath(), authenticationManager.getUserUid(), fileNode.getRepository(), fileNode.getPath().getPath(), fileNode.getTitle()));
		} else {
			descriptionItem.setIdPathFile(fileNode.getRevision());
		}

        // Folder nodes get the FOLDER URI type and every other node gets FILE. The otherwise
        // branch stores the owner name as the URI.
        if (isPreviewAllowed(fileNode.isDeleted())) {
			descriptionItem.setUriBuilder(new UriBuilder(authenticationManager.getUserUid(), fileNode.getRepository(), fileNode.getPath().getPath(), fileNode.getTitle(), fileNode instanceof FolderNode ? UriType.FOLDER : UriType.FILE));
        } else {
        	descriptionItem.setUri(fileNode.getOwnerName());
        }
        // The content type starts with a null type and the node size. fillFileMetadata sets the
        // type later, which is why it must run after this method.
        descriptionItem.setContentType(new ContentType(null, fileNode.getSize()));
        descriptionItem.setExtension(fileNode.getExtension());
        descriptionItem.setContentToken(fileNode.getContentToken());
        descriptionItem.setFileName(fileNode.getTitle());
        descriptionItem.setSize(fileNode.getSize());
        descriptionItem.setChecksum(fileNode.getChecksum());
        descriptionItem.setContentAccessible(fileNode.isVisible());
        // The creation date prefers the modified date and falls back to the created date.
        // fillFileMetadata overwrites it with the created date when it runs afterwards.
        descriptionItem.setCreationDate(fileNode.getDateModified() == null ? fileNode.getDateCreated():fileNode.getDateModified());

        descriptionItem.setServer(fileNode.getFolderName());
        descriptionItem.setShareMediaServer(fileNode.getSharedLink());
        descriptionItem.setCaptureDate(fileNode.getDateModified() == null ? fileNode.getDateCreated():fileNode.getDateModified());
        descriptionItem.setUploadDate(fileNode.getDateCreated());
        // Guarded so that a node without a path keeps its parent folder path unset.
        if (fileNode.getPath() != null) {
            descriptionItem.setParentFolderPath(fileNode.getPath().getPath());
        }
        /** Links */
        if (!isPreviewAllowed(fileNode.isDeleted())) {
            // The repository name becomes the path of the first link, and only when at least one
            // link exists.
            if ((fileNode.getLinks() != null)&&(fileNode.getLinks().size() > 0)) {
				descriptionItem.setRepoName(fileNode.getLinks().get(0).getPath());
            }

            // For each link, a "content.alternate" link whose path contains "alternateUid" becomes
            // the transcoded path, and a "content" link becomes the download URL. If several links
            // match, the last one wins for each field.
            for (Link lnk : fileNode.getLinks()) {
                if (lnk.getRel().equalsIgnoreCase("content.alternate") && (lnk.getPath()!= null) && (lnk.getPath().contains(("alternateUid")))) {
					descriptionItem.setTranscodedPath(lnk.getPath());
                } else if (lnk.getRel().equalsIgnoreCase("content")) {
					descriptionItem.setDownloadUrl(lnk.getPath());
					// Picture dimensions come from the content link only when the caller did not
					// already apply them. A failed parse logs a warning and leaves the item as it
					// is.
					if(!isSyncFile && (descriptionItem instanceof PictureDescriptionItem)) {
                        if(!applyPictureDimensions((PictureDescriptionItem)descriptionItem, lnk.getWidth(), lnk.getHeight())) {
                            log.w("RemoteDescriptionFactory", "can't set pictureDescriptionItem dimension");
                        }
                    }
                }
            }
        } else {
			// In the builder branch, the repository name and a DownloadUrlBuilder come from the
			// node identifiers instead of from links.
			descriptionItem.setRepoName(fileNode.getRepository());
			descriptionItem.setDownloadUrlBuilder(new DownloadUrlBuilder(authenticationManager.getUserUid(),
							fileNode.getRepository(), fileNode.getPath().getPath(), fileNode.getTitle()));

		}
	}

	/**
	 * Fills the shared item fields from a PlaylistElement. The fields are mapped as the
	 * assignments below show, and each mapping must stay as it is because other code reads these
	 * item fields. The method ends with a favorite lookup, which needs one remoteFileManager call
	 * per element.
	 */
	private void fillPlaylistItem(final DescriptionItem descriptionItem, final PlaylistElement playlistElement, boolean isSyncFile) throws ModelException {
		// This check passes hasUrl() as the flag, so an element with a URL always takes the
		// direct-id branch. If the thumbnail is empty, the id is "uri=" followed by the version
		// id; for example, version "v7" gives "uri=v7".
		if (!isPreviewAllowed(playlistElement.hasUrl())) {
			String id = TextUtils.isEmpty(playlistElement.getThumbnail()) ? "uri=" + playlistElement.getVersionId() : playlistElement.getThumbnail();
			descriptionItem.setIdPathFile(id);
		} else {
			descriptionItem.setIdUrlBuilder(new IdUrlBuilder(apiConfigManager.getDvServerUrl(), apiConfigManager.getUserPath(), apiConfigManager.getRepositoryPath(), apiConfigManager.getFilePath(), authenticationManager.getUserUid(), playlistElement.getSummary(),playlistElement.getEtag(),playlistElement.getId()));
		}


		// The same condition as above chooses between a PLAYLIST_ITEM URI builder and the raw
		// version id as the URI.
		if (isPreviewAllowed(playlistElement.hasUrl())) {
			descriptionItem.setUriBuilder(new UriBuilder(playlistElement.getName(), playlistElement.getId(), UriBuilder.UriType.PLAYLIST_ITEM));
		} else {
			descriptionItem.setUri(playlistElement.getVersionId());
		}

		descriptionItem.setContentType(new ContentType(playlistElement.getLabel(), playlistElement.getSize()));
		descriptionItem.setExtension(playlistElement.getOwner());
        descriptionItem.setSize(playlistElement.getSize());
        descriptionItem.setContentToken(playlistElement.getCreatedDate());
        descriptionItem.setRepoName(playlistElement.getSummary());
        descriptionItem.setFileName(playlistElement.getId());
		descriptionItem.setCiComplete(playlistElement.getOwnerId());
		descriptionItem.setGroupUID(playlistElement.getName());
		descriptionItem.setParentFolderPath(playlistElement.getEtag());
		descriptionItem.setShareUid(playlistElement.getUid());
		descriptionItem.setShareMediaServer(playlistElement.getMediaType());
		descriptionItem.setServer(playlistElement.getMediaType());
		descriptionItem.setDvServer(playlistElement.getRevision());
		descriptionItem.setChecksum(playlistElement.getChecksum());


		// Unlike the id choice above, this test passes false. As a result, the link choice depends
		// only on the alternates-excluded config flag.
		if (!isPreviewAllowed(false)) {
			// For each link, a "content" link sets both the id path and the download URL. Any
			// other rel sets the transcoded path, so the last non-content link wins.
			for (Link link : playlistElement.getLinks()) {
				if (link.getRel().equalsIgnoreCase("content")) {
					descriptionItem.setIdPathFile(link.getPath()); // download url and idpathfile, same thing
					descriptionItem.setDownloadUrl(link.getPath());
					if (!isSyncFile && (descriptionItem instanceof PictureDescriptionItem)) {
                        if(!applyPictureDimensions((PictureDescriptionItem)descriptionItem, link.getWidth(), link.getHeight())) {
                            log.w("RemoteDescriptionFactory", "can't set pictureDescriptionItem dimension");
                        }
                    }
				} else {
					// This setter takes any non-content rel. It is not limited to
					// "content.alternate" as it is in fillFileItem.
					descriptionItem.setTranscodedPath(link.getPath());
				}
			}
		} else {
			// In the builder branch, an element with a URL downloads through the share playlist
			// builder, and any other element through the user repository builder.
			descriptionItem.setRepoName(playlistElement.getSummary());
				DownloadUrlBuilder builder;
				if (playlistElement.hasUrl()) {
					// After encoding the version id, each remaining "/" is replaced with "%2F", so
					// the id travels as a single path segment.
					builder = new SharePlaylistDownloadUrlBuilder(playlistElement.getMediaType(),
									converter.encode(playlistElement.getVersionId()).replaceAll("/", "%2F"));
				} else {
					builder = new DownloadUrlBuilder(authenticationManager.getUserUid(),
									playlistElement.getSummary(),
									playlistElement.getEtag(),
									playlistElement.getId());
				}
				descriptionItem.setDownloadUrlBuilder(builder);
		}

		/** get Favorite information */
		ItemRepositoryQuery query = new ItemRepositoryQuery();
		// The favorite lookup targets the repository held in the summary field and the file path
		// made from etag and id.
		query.setRepoName(playlistElement.getSummary());
		FileDetailQueryParameters parameters = new FileDetailQueryParameters();
        String title = null;
        // The separator is added only when the etag does not already end with "/". For example,
        // "/Music" and "a.mp3" give "/Music/a.mp3", and so do "/Music/" and "a.mp3".
        String parentTitle = playlistElement.getEtag();
        String elementTitle;
        // With a null etag, no lookup happens and the favorite flag stays as it was.
        if (playlistElement.getEtag() != null) {
            elementTitle = playlistElement.getId();
            if (!playlistElement.getEtag().endsWith("/")) {
                title = parentTitle + "/" + elementTitle;
            } else {
                title = parentTitle + elementTitle;
            }

            parameters.getListOfBranches().add(new Path(title));
            // A null result leaves the favorite flag unchanged instead of clearing it.
            FileNode fileNodeForFavorite = remoteFileManager.getFileNode(query, parameters);
            if (fileNodeForFavorite != null) {
				descriptionItem.setFavorite(fileNodeForFavorite.isFavorite());
            }
        }
	}

	/**
	 * Detail items wrap a separate plain DescriptionItem. The create*DetailItem methods later
	 * reach it through getItem() to set link and thumbnail state.
	 */
	private void fillDetailItem(final DetailDescriptionItem detailDescriptionItem, final FileNode fileNode, boolean isSyncFile) {
		final DescriptionItem descriptionItem = new DescriptionItem();
		// Passes true, so no dimensions are read from content links for the wrapped item.
		fillFileItem(descriptionItem, fileNode, true);
		detailDescriptionItem.setItem(descriptionItem);
	}

	/**
	 * Adds media metadata on top of fillFileItem: artist, media title, mime type, permission,
	 * created date and favorite. The title is overwritten even when the media title is null, which
	 * is why callers restore a title afterwards.
	 */
	private void fillFileMetadata(final DescriptionItem descriptionItem, final FileNode fileNode) {
		descriptionItem.setAuthor(fileNode.getArtist());
		descriptionItem.setTitle(fileNode.getMediaTitle());
        String mimeType = fileNode.getMimeType();
        // A missing mime type becomes the literal "Mime-Type". The content type was set by
        // fillFileItem, so that method must run first, or getContentType() here is null.
        mimeType = mimeType != null ? mimeType: "Mime-Type";
        descriptionItem.setContentPermission(buildContentPermission(fileNode));
		descriptionItem.getContentType().setType(mimeType);
        // Replaces the modified-or-created date set by fillFileItem with the plain created date.
        descriptionItem.setCreationDate(fileNode.getDateCreated());
        descriptionItem.setFavorite(fileNode.isFavorite());
	}

    /**
     * The playlist counterpart of fillFileMetadata. It replaces any content permission with one
     * built from the element's description and status.
     */
    private static void fillPlaylistMetadata(final DescriptionItem descriptionItem, final PlaylistElement playlistElement) {
		descriptionItem.setAuthor(playlistElement.getHash());
		descriptionItem.setTitle(playlistElement.getMimeType());
		ContentPermission contentPermission = new ContentPermission();
        contentPermission.setPermission(playlistElement.getDescription());
        contentPermission.setDetail(playlistElement.getStatus());
        descriptionItem.setContentPermission(contentPermission);
	}


    /**
     * A null node gives an empty ContentPermission instead of null, so callers can always set it
     * on an item.
     */
    private static ContentPermission buildContentPermission(FileNode fileNode) {
        ContentPermission contentPermission = new ContentPermission();
        if (fileNode != null) {
            contentPermission.setPermission(fileNode.getWebUrl());
            contentPermission.setDetail(fileNode.getParentUrl());
        }
        return contentPermission;
    }

    /**
     * Builds a permission from two plain strings, for summary results that carry them as separate
     * fields.
     */
    private static ContentPermission createContentPermission(String webUrl, String parentUrl) {
        ContentPermission contentPermission = new ContentPermission();
        contentPermission.setPermission(webUrl);
        contentPermission.setDetail( parentUrl);
        return contentPermission;
    }

	/**
	 * Passes true as isSyncFile, so the media title is kept instead of being replaced by the file
	 * title.
	 */
	public final SongDescriptionItem createSongItem(FileNode node) {
		return buildSongItem(node, true);
	}

    /**
     * Builds a timeline group entry from a summary. The summary value serves as both the
     * collection name and the date text to parse.
     */
    public final DescriptionItem createTimeLineItem(SummaryResult summaryResult, TimeLineDescriptionItem.TimelineType type) {
        TimeLineDescriptionItem timeLineDescriptionItem = new TimeLineDescriptionItem();
        timeLineDescriptionItem.setCollectionName(summaryResult.getValue());
        timeLineDescriptionItem.setNumberOfElements(summaryResult.getCount());
        timeLineDescriptionItem.setContentPermission(createContentPermission(summaryResult.getContentPermission(), summaryResult.getContentPermissionDetail()));
        if (type != null) {
            timeLineDescriptionItem.setType(type);
        }
		// A value that does not parse as a date leaves the creation date unset, and the item is
		// still returned.
		try {
			Date date = converter.parseDate(summaryResult.getValue());
			timeLineDescriptionItem.setCreationDate(date);
		} catch (ParseException e) {
			// ignore
		}
        // In builder mode, the content token gets a "T" prefix. For example, token "x9" is stored
        // as "Tx9".
        if (isPreviewAllowed(false)) {
			timeLineDescriptionItem.setLinkFound(true);
			timeLineDescriptionItem.setContentToken("T" + summaryResult.getContentToken());
			timeLineDescriptionItem.setThumbnailLinkBuilder(new ThumbnailLinkBuilder(summaryResult.getContentToken(),
							thumbnailWidth, thumbnailHeight, ThumbnailLinkBuilder.MediaType.PHOTO));
        } else {
            final Link contentAlternate = summaryResult.getContentAlternateLink();
            // Without a content.alternate link, the item returns early and is never passed to
            // saveGroupItem.
            if (contentAlternate == null) {
                return timeLineDescriptionItem;
            }

            // Takes everything after "alternateUid=". For example, ".../x?alternateUid=ab12" gives
            // "Tab12". If the marker is absent, no content token is set.
            final String alternatePath = contentAlternate.getPath();
            final int markerIndex = alternatePath.indexOf("alternateUid=");
            if (markerIndex >= 0) {
                timeLineDescriptionItem.setContentToken("T" + alternatePath.substring(markerIndex + "alternateUid=".length()));
            }
			// The thumbnail properties come from the alternate link itself, whether or not the uid
			// marker was found.
			timeLineDescriptionItem.setThumbnailProperties(contentAlternate);
        }

		// Refreshes the cached group entry if one already exists under this item's key.
		saveGroupItem(timeLineDescriptionItem);
        return timeLineDescriptionItem;
    }

	/**
	 * Builds a song item. If the media title is missing, the title becomes "-" and the author
	 * becomes the file name. When isSyncFile is false, the file name then replaces the title as
	 * well.
	 */
	private SongDescriptionItem buildSongItem(FileNode node, boolean isSyncFile) {
		final SongDescriptionItem songDescriptionItem = new SongDescriptionItem();
		// fillFileItem is passed true whatever isSyncFile is, so song items never take picture
		// dimensions.
		fillFileItem(songDescriptionItem, node, true);
		fillFileMetadata(songDescriptionItem, node);
		// This check runs after fillFileMetadata has copied the media title into the item.
		if ((songDescriptionItem.getTitle() == null)||(songDescriptionItem.getTitle().length()==0)) {
			songDescriptionItem.setTitle("-");
			songDescriptionItem.setAuthor(node.getTitle());
		}

        List<Link> listLinkContentAlternate;
		songDescriptionItem.setLenghtTime(node.getDuration());

		songDescriptionItem.setCollectionName(node.getLabel());
		songDescriptionItem.setTrack(node.getTrack());
		// Runs after the "-" fallback, so non-sync songs end with the file name as title and keep
		// the fallback author.
		if(!isSyncFile) {
			songDescriptionItem.setTitle(node.getTitle());
		}
		if (!isPreviewAllowed(false)) {
			// The first link with content type "audio/mpeg" becomes the transcoded path. Later
			// matches are ignored.
			for (Link l : node.getLinks()) {
				if((l.getContentType() != null) && l.getContentType().equalsIgnoreCase("audio/mpeg")) {
					songDescriptionItem.setTranscodedPath(l.getPath());
					break;
				}
			}
			// Album art candidates are the "content.alternate" links that have a path and an image
			// content type. They are then fitted to a square of albumArtSize.
			listLinkContentAlternate = new ArrayList<>();
			for (Link lnk : node.getLinks()) {
				if (lnk.getRel().equalsIgnoreCase("content.alternate") && (lnk.getPath()!= null) && this.typeRecognizer.isImage(lnk.getContentType())) {
					listLinkContentAlternate.add(lnk);
				}
			}
			songDescriptionItem.setAlbumArtPath(getAlbumArtPath(listLinkContentAlternate, albumArtSize, albumArtSize));
			// The link counts as found only if some "audio/mpeg" link has a non-empty path.
			songDescriptionItem.setLinkFound(hasValidSongLink(node.getLinks()));
			songDescriptionItem.setThumbnailProperties(getThumbnailLink(node.getLinks(), false));
			// For audio, the preview is the first mpeg link with a path. The -1 sizes are not used
			// on that path.
			songDescriptionItem.setPreviewProperties(getPreviewLink(node.getLinks(), "audio/mpeg", -1, -1));

            return songDescriptionItem;
		} else {
			songDescriptionItem.setLinkFound(true);
			// Here the node's deleted flag selects the share thumbnail builder, which is given the
			// node's shared link. Otherwise the plain builder is used.
			if (node.isDeleted()) {
				songDescriptionItem.setThumbnailLinkBuilder(new ShareThumbnailLinkBuilder(node.getSharedLink(), node.getContentToken(), thumbnailWidth, thumbnailHeight, ThumbnailLinkBuilder.MediaType.AUDIO));
			} else {
				songDescriptionItem.setThumbnailLinkBuilder(new ThumbnailLinkBuilder(node.getContentToken(), thumbnailWidth, thumbnailHeight, ThumbnailLinkBuilder.MediaType.AUDIO));
			}
			return songDescriptionItem;
		}
	}

	/**
	 * Returns the path of the best-fitting "image/jpeg" link, or null when no link qualifies.
	 */
	private String getAlbumArtPath(final List<Link> links, int minWidth, int minHeight) {
		final Link cover = getBestFittedLink(links, minWidth, minHeight, "image/jpeg");
		if (cover == null){
			return null;
		}
		return cover.getPath();
	}

    /**
     * Returns the link of the given content type whose dimensions best fit the required ones,
     * or the exact match if there is one.
     */
	private Link getBestFittedLink(final List<Link> links, final int requiredWidth, final int requiredHeight, final String contentType) {
		// Tracks the current pick and its width and height gaps. The flag named
		// findBiggerThanRequirementBefore records whether that pick was narrower than required.
		Link minLink = null;
		int minWidthDiff = Integer.MAX_VALUE;
		int minHeightDiff = Integer.MAX_VALUE;
		float minRatio = Float.MAX_VALUE;
        boolean findBiggerThanRequirementBefore = false;
        for (int i = 0; i < links.size(); i++) {
			final Link ln = links.get(i);
			final int iWidth = ln.getIntWidth();
			final int iHeight = ln.getIntHeight();
			// Links with no positive dimension, or with another content type (compared ignoring
			// case), are never candidates. An empty list returns null.
			if (iWidth > 0 || iHeight > 0) {
				if (contentType.equalsIgnoreCase(ln.getContentType())) {
					int w = iWidth;
                    int h = iHeight;
                    // A single known dimension is copied to the other. For example, width 0 and
                    // height 300 is treated as 300x300.
                    if (w<=0) { w = h;} else if (h<=0) { h = w; }
                    int diffWidth = requiredWidth > w ? requiredWidth - w : w - requiredWidth;
                    int diffHeight = requiredHeight > h ? requiredHeight - h : h - requiredHeight;
                    // An exact size match is taken at once and ends the search.
                    if (diffWidth == 0 && diffHeight == 0) {
						minWidthDiff = diffWidth;
						minHeightDiff = diffHeight;
						minLink = ln;
						break;
					}

                    // A link is looked at only if both gaps beat the current pick, or if the
                    // current pick is narrower than required. For example, with a 100x100 target,
                    // an 80x80 pick lets a later 120x120 be compared even though its gaps are
                    // equal.
                    if (((diffWidth < minWidthDiff && diffHeight < minHeightDiff)) || findBiggerThanRequirementBefore) {
                        // The width ratio to the target must lie between 0.15 and 3 for any pick
                        // after the first. For example, with a target of 100, a 320-wide link
                        // (ratio 3.2) is refused.
                        float ration = (float)w/requiredWidth;
                        float newMinRatio = Math.abs((float)(w-requiredWidth)/requiredWidth);
                        // Despite its name, this flag is true when the link is narrower than
                        // required.
                        boolean biggerThanRequirement = w < requiredWidth;
                        // The first candidate is taken unconditionally. Trace for a 100 target
                        // with 80, 120 and 200: 80 is picked (gap 0.2, narrow); 120 ties on gap
                        // 0.2 and replaces it through isBetterCandidate; 200 fails the gap test
                        // and the pick is no longer narrow, so 120 is returned.
                        if(minWidthDiff == Integer.MAX_VALUE || ((ration >= 0.15f) &&
                                (ration <= 3f) && isBetterCandidate(newMinRatio, minRatio, findBiggerThanRequirementBefore, biggerThanRequirement))) {
                            minLink = ln;
                            minWidthDiff = diffWidth;
                            minHeightDiff = diffHeight;
                            minRatio = newMinRatio;
                            findBiggerThanRequirementBefore = biggerThanRequirement;
                        }
					}
				}
			}
		}

		log.d("RemoteDescriptionFactory", "getBestFittedLink-->: e{w: %d, h: %d} minLink: %s", requiredWidth, requiredHeight, minLink);

	    return minLink;
	}


	/**
	 * Decides whether a candidate replaces the current pick, comparing relative gaps such as |w -
	 * target| / target. The flag arguments mean "narrower than the target", for the current pick
	 * and for the candidate.
	 */
	private static boolean isBetterCandidate(float candidateMinRatio, float minRatio, boolean findBiggerThanRequirementBefore, boolean biggerThanRequirement) {
        // When the current pick is narrower and its gap exceeds 0.25, a candidate at least as wide
        // wins if its gap is at most 2, that is, up to three times the target. For example, a pick
        // of 50 for 100 (gap 0.5) gives way to 250 (gap 1.5). A narrower candidate must have a
        // smaller gap.
        if (findBiggerThanRequirementBefore) {
            if (minRatio > 0.25) {
                if(!biggerThanRequirement) {
                    return (candidateMinRatio <= 2f);
                } else {
                    return candidateMinRatio < minRatio;
                }
            } else {
                // With a narrow pick within 0.25 of the target, an equal gap returns true, so a
                // wider candidate with the same distance replaces a narrower one.
                if(candidateMinRatio == minRatio) {
                    return findBiggerThanRequirementBefore;
                } else {
                    return candidateMinRatio < minRatio;
                }
            }
        } else {
            // Once the pick is at least as wide as the target, narrower candidates never win, and
            // a wider one must have a strictly smaller gap.
            if(!biggerThanRequirement)
                return candidateMinRatio < minRatio;
            else
                return false;
        }
    }

	/**
	 * Builds a song item from a playlist element. It fills the shared fields, metadata and title
	 * fallback, then chooses links or thumbnail builders like buildSongItem does, but keyed on the
	 * element's URL flag.
	 */
	public final SongDescriptionItem createPlaylistSongItem(PlaylistElement node) throws ModelException {
		final SongDescriptionItem songDescriptionItem = new SongDescriptionItem();

		fillPlaylistItem(songDescriptionItem, node, true);
		fillPlaylistMetadata(songDescriptionItem, node);
		fillTitleFromPlaylist(songDescriptionItem, node);
		// The duration is read from the "Duration" attribute and stays null when the attribute is
		// absent.
		String duration = node.getAttributes().get("Duration");
		songDescriptionItem.setLenghtTime(duration);
		// The album art search below runs after link validation. It uses the same square
		// albumArtSize fit as file songs.
		if (!isPreviewAllowed(false)) {
			for (Link l : node.getLinks()) {
				if((l.getContentType() != null) && l.getContentType().equalsIgnoreCase("audio/mpeg")) {
					songDescriptionItem.setTranscodedPath(l.getPath());
					break;
				}
			}
			songDescriptionItem.setLinkFound(hasValidSongLink(node.getLinks()));
			songDescriptionItem.setThumbnailProperties(getThumbnailLink(node.getLinks(), false));
			songDescriptionItem.setPreviewProperties(getPreviewLink(node.getLinks(), "audio/mpeg", -1, -1));
			List<Link> listLinkContentAlternate = new ArrayList<>();
			for (Link lnk : node.getLinks()) {
				if (lnk.getRel().equalsIgnoreCase("content.alternate") && (lnk.getPath()!= null) && this.typeRecognizer.isImage(lnk.getContentType())) {
					listLinkContentAlternate.add(lnk);
				}
			}
			songDescriptionItem.setAlbumArtPath(getAlbumArtPath(listLinkContentAlternate, albumArtSize, albumArtSize));

		} else {
			songDescriptionItem.setLinkFound(true);
			// Elements with a URL get the share thumbnail builder using the media type field, and
			// the others get the plain builder. Both are keyed by the created date field.
			if (node.hasUrl()) {
				songDescriptionItem.setThumbnailLinkBuilder(new ShareThumbnailLinkBuilder(node.getMediaType(), node.getCreatedDate(), thumbnailWidth, thumbnailHeight, ThumbnailLinkBuilder.MediaType.AUDIO));
			} else {
				songDescriptionItem.setThumbnailLinkBuilder(new ThumbnailLinkBuilder(node.getCreatedDate(), thumbnailWidth, thumbnailHeight, ThumbnailLinkBuilder.MediaType.AUDIO));
			}
		}
		return songDescriptionItem;
	}

    /**
     * Makes a minimal song item from a path alone, with an empty author and no links, size or
     * thumbnail. Callers must fill anything else they need.
     */
    public static DescriptionItem createSongItemFromPath(Path filePath, String displayName, String itemToken) {
        final SongDescriptionItem songDescriptionItem = new SongDescriptionItem();
        songDescriptionItem.setIdPathFile(filePath.getPath());
        songDescriptionItem.setAuthor("");
        songDescriptionItem.setRepoName(displayName);
        songDescriptionItem.setTitle(itemToken);
        return songDescriptionItem;
    }

    /**
     * Builds an audio group entry from a summary. The group kind comes from the query's item type.
     */
    public final DescriptionItem createSongGroupItem(final SummaryResult summaryResult, final QueryDto dto) {
        final SongGroupsDescriptionItem songGroupsDescriptionItem = new SongGroupsDescriptionItem(dto.getTypeOfItem());
        songGroupsDescriptionItem.setCollectionName(summaryResult.getValue());
        songGroupsDescriptionItem.setNumberOfElements(summaryResult.getCount());
        songGroupsDescriptionItem.setContentPermission(createContentPermission(summaryResult.getContentPermission(), summaryResult.getContentPermissionDetail()));
        // Album art is fitted from all summary links. Only "image/jpeg" links with a size can
        // match.
        if (!isPreviewAllowed(false)) {
			songGroupsDescriptionItem.setAlbumArtPath(getAlbumArtPath(summaryResult.getLinks(), albumArtSize, albumArtSize));
        } else {
			songGroupsDescriptionItem.setLinkFound(true);
			songGroupsDescriptionItem.setThumbnailLinkBuilder(new ThumbnailLinkBuilder(summaryResult.getContentToken(), thumbnailWidth, thumbnailHeight, ThumbnailLinkBuilder.MediaType.PHOTO));
        }

		// Updates an existing cached group only, and adds no new one.
		saveGroupItem(songGroupsDescriptionItem);
        return songGroupsDescriptionItem;
    }

	/**
	 * Builds a "PLAYLISTS" group from a playlist definition. The element count is the number of
	 * paths in the definition.
	 */
	public final DescriptionItem createPlaylistGroupItem(final PlaylistDefinition ftPlaylistDefinition) {
		final SongGroupsDescriptionItem groupsDescriptionItem = new SongGroupsDescriptionItem("PLAYLISTS");
		groupsDescriptionItem.setCollectionName(ftPlaylistDefinition.getName());
		groupsDescriptionItem.setNumberOfElements(ftPlaylistDefinition.getPaths().size());
		groupsDescriptionItem.setGroupUID(ftPlaylistDefinition.getUid());
		groupsDescriptionItem.setCreationDate(ftPlaylistDefinition.getDate());
		groupsDescriptionItem.setReposPath(ftPlaylistDefinition.getKeywords());
		// The permission is computed from the definition keywords only when the vault cache is
		// enabled. Otherwise it stays unset.
		if (apiConfigManager.isVaultCacheEnabled()) {
			groupsDescriptionItem.setContentPermission(vaultCache.computePermission(ftPlaylistDefinition.getKeywords()));
		}
        // The URI is a PLAYLIST URI keyed by the definition uid, which is also the group uid.
        groupsDescriptionItem.setUriBuilder(new UriBuilder(ftPlaylistDefinition.getUid(), UriType.PLAYLIST));
		saveGroupItem(groupsDescriptionItem);

		return groupsDescriptionItem;
	}

	/**
	 * Same steps as createPlaylistGroupItem, producing a video collection.
	 */
	public final DescriptionItem createVideoCollectionItem(final PlaylistDefinition ftPlaylistDefinition) {
		final VideoCollectionsDescriptionItem videoCollectionsDescriptionItem = new VideoCollectionsDescriptionItem();
		videoCollectionsDescriptionItem.setCollectionName(ftPlaylistDefinition.getName());
		videoCollectionsDescriptionItem.setNumberOfElements(ftPlaylistDefinition.getPaths().size());
		videoCollectionsDescriptionItem.setGroupUID(ftPlaylistDefinition.getUid());
		videoCollectionsDescriptionItem.setCreationDate(ftPlaylistDefinition.getDate());
		videoCollectionsDescriptionItem.setReposPath(ftPlaylistDefinition.getKeywords());
		if (apiConfigManager.isVaultCacheEnabled()) {
			videoCollectionsDescriptionItem.setContentPermission(vaultCache.computePermission(ftPlaylistDefinition.getKeywords()));
		}
        videoCollectionsDescriptionItem.setUriBuilder(new UriBuilder(ftPlaylistDefinition.getUid(), UriType.PLAYLIST));
		saveGroupItem(videoCollectionsDescriptionItem);

		return videoCollectionsDescriptionItem;
	}

	/**
	 * Same steps as createPlaylistGroupItem, producing a picture album.
	 */
	public final DescriptionItem createPictureAlbumItem(final PlaylistDefinition ftPlaylistDefinition) {
		final PictureAlbumsDescriptionItem pictureAlbumsDescriptionItem = new PictureAlbumsDescriptionItem();

		pictureAlbumsDescriptionItem.setCollectionName(ftPlaylistDefinition.getName());
		pictureAlbumsDescriptionItem.setNumberOfElements(ftPlaylistDefinition.getPaths().size());
		pictureAlbumsDescriptionItem.setGroupUID(ftPlaylistDefinition.getUid());
		pictureAlbumsDescriptionItem.setCreationDate(ftPlaylistDefinition.getDate());
		pictureAlbumsDescriptionItem.setReposPath(ftPlaylistDefinition.getKeywords());
		if (apiConfigManager.isVaultCacheEnabled()) {
			pictureAlbumsDescriptionItem.setContentPermission(vaultCache.computePermission(ftPlaylistDefinition.getKeywords()));
		}
        pictureAlbumsDescriptionItem.setUriBuilder(new UriBuilder(ftPlaylistDefinition.getUid(), UriType.PLAYLIST));
		saveGroupItem(pictureAlbumsDescriptionItem);
		return pictureAlbumsDescriptionItem;
	}

	/**
	 * Passes true as isSyncFile, so the title from metadata or the file-name fallback is kept.
	 */
	public final DescriptionItem createMovieItem(final FileNode node) {
		return buildMovieItem(node, true);
	}

	/**
	 * Builds a movie item. The title comes from metadata, falls back to the file name, and is
	 * forced to the file name when isSyncFile is false.
	 */
	private DescriptionItem buildMovieItem(FileNode node, boolean isSyncFile) {
		final MovieDescriptionItem movieDescriptionItem = new MovieDescriptionItem();
		fillFileItem(movieDescriptionItem, node, true);
		fillFileMetadata(movieDescriptionItem, node);
		fillTitleFromFile(movieDescriptionItem, node);
		if(!isSyncFile) {
			movieDescriptionItem.setTitle(node.getTitle());
		}


		// The thumbnail file name is the version tag with ".dat" added. For example, tag "r12"
		// gives "r12.dat".
		if (node.getVersionTag() != null) {
			movieDescriptionItem.setThumbNailFileName(node.getVersionTag() + ".dat");
		}
		if (!isPreviewAllowed(false)) {
			for (Link l : node.getLinks()) {
				// The first "video/3gpp" link becomes the transcoded path.
				if((l.getContentType() != null) && l.getContentType().equalsIgnoreCase("video/3gpp")) {
					movieDescriptionItem.setTranscodedPath(l.getPath());
					break;
				}
			}
			// Valid only if an mp4 link has a path and its width text equals the configured movie
			// width.
			movieDescriptionItem.setLinkFound(hasValidMovieLink(node.getLinks()));
			movieDescriptionItem.setThumbnailProperties(getThumbnailLink(node.getLinks(), true));
			movieDescriptionItem.setPreviewProperties(getPreviewLink(node.getLinks(), "video/mp4", -1, -1));
			return movieDescriptionItem;
		} else {
			// In builder mode, playback is offered only under the configured size limit in KB. For
			// example, 2,097,152 bytes gives 2048, which must be below the limit.
			movieDescriptionItem.setLinkFound(movieDescriptionItem.getSize()/1024 < apiConfigManager.getMaxTranscodeSizeKb());
			// As with songs, the deleted flag selects the share thumbnail builder.
			if (node.isDeleted()) {
				movieDescriptionItem.setThumbnailLinkBuilder(new ShareThumbnailLinkBuilder(node.getSharedLink(), node.getContentToken(), thumbnailWidth, thumbnailHeight, ThumbnailLinkBuilder.MediaType.VIDEO));
			} else {
				movieDescriptionItem.setThumbnailLinkBuilder(new ThumbnailLinkBuilder(node.getContentToken(), thumbnailWidth, thumbnailHeight, ThumbnailLinkBuilder.MediaType.VIDEO));
			}
			return movieDescriptionItem;
		}
	}

	/**
	 * Movie counterpart of createPlaylistSongItem. It uses the modified date for the thumbnail
	 * file name and the URL flag to choose the share thumbnail builder.
	 */
	public final DescriptionItem createPlaylistMovieItem(final PlaylistElement playlistMovieElement) throws ModelException {
		final MovieDescriptionItem movieDescriptionItem = new MovieDescriptionItem();
		fillPlaylistItem(movieDescriptionItem, playlistMovieElement, true);
		fillPlaylistMetadata(movieDescriptionItem, playlistMovieElement);
		fillTitleFromPlaylist(movieDescriptionItem, playlistMovieElement);
		if (playlistMovieElement.getModifiedDate() != null) {
			movieDescriptionItem.setThumbNailFileName(playlistMovieElement.getModifiedDate() + ".dat");
		}
		if (!isPreviewAllowed(false)) {
			for (Link l : playlistMovieElement.getLinks()) {
				if((l.getContentType() != null) && l.getContentType().equalsIgnoreCase("video/3gpp")) {
					movieDescriptionItem.setTranscodedPath(l.getPath());
					break;
				}
			}
			movieDescriptionItem.setLinkFound(hasValidMovieLink(playlistMovieElement.getLinks()));
			movieDescriptionItem.setThumbnailProperties(getThumbnailLink(playlistMovieElement.getLinks(), true));
			movieDescriptionItem.setPreviewProperties(getPreviewLink(playlistMovieElement.getLinks(), "video/mp4", -1, -1));
			return movieDescriptionItem;
		} else {
			// The size comes from the element's size, copied into the item by fillPlaylistItem.
			movieDescriptionItem.setLinkFound(movieDescriptionItem.getSize()/1024 < apiConfigManager.getMaxTranscodeSizeKb());
			if (playlistMovieElement.hasUrl()) {
				movieDescriptionItem.setThumbnailLinkBuilder(new ShareThumbnailLinkBuilder(playlistMovieElement.getMediaType(), playlistMovieElement.getCreatedDate(), thumbnailWidth, thumbnailHeight, ThumbnailLinkBuilder.MediaType.VIDEO));
			} else {
				movieDescriptionItem.setThumbnailLinkBuilder(new ThumbnailLinkBuilder(playlistMovieElement.getCreatedDate(), thumbnailWidth, thumbnailHeight, ThumbnailLinkBuilder.MediaType.VIDEO));
			}
			return movieDescriptionItem;
		}
	}

    /**
     * Minimal movie item from a path, with the same limited fields as createSongItemFromPath.
     */
    public static DescriptionItem createMovieItemFromPath(Path filePath, String displayName, String itemToken) {
        final MovieDescriptionItem movieDescriptionItem = new MovieDescriptionItem();
        movieDescriptionItem.setIdPathFile(filePath.getPath());
        movieDescriptionItem.setAuthor("");
        movieDescriptionItem.setRepoName(displayName);
        movieDescriptionItem.setTitle(itemToken);
        return movieDescriptionItem;
    }

    /**
     * Passes true as isSyncFile, so the metadata title survives.
     */
    public final DescriptionItem createPictureItem(final FileNode node) {
        return buildPictureItem(node, true);
    }

    /**
     * Builds a picture item. Its width and height come from the node first and from the content
     * link only when the node's values did not both parse.
     */
    private DescriptionItem buildPictureItem(FileNode node, boolean isSyncFile) {
        final PictureDescriptionItem pictureDescriptionItem = new PictureDescriptionItem();
		// applyPictureDimensionsFromNode runs first, as an argument. Its true result (both node
		// values parsed) is passed as isSyncFile, which makes fillFileItem skip the content-link
		// dimensions.
		fillFileItem(pictureDescriptionItem, node, applyPictureDimensionsFromNode(pictureDescriptionItem, node));
		fillFileMetadata(pictureDescriptionItem, node);
		fillTitleFromFile(pictureDescriptionItem, node);
		// For non-sync pictures, the file name replaces the metadata title.
		if(!isSyncFile) {
			pictureDescriptionItem.setTitle(node.getTitle());
		}

		if (node.getVersionTag() != null) {
			pictureDescriptionItem.setThumbNailFileName(node.getVersionTag() + ".dat");
		}
		// In link mode, the thumbnail is required. A missing one dumps the links to the error log.
		// The preview target is the picture's own size.
		if (!isPreviewAllowed(false)) {
			pictureDescriptionItem.setLinkFound(hasValidPictureLink(node.getLinks()));
			pictureDescriptionItem.setThumbnailProperties(getThumbnailLink(node.getLinks(), true));
			// Passing the picture's size allows getPreviewLink to return the original content link
			// when the picture is smaller than the preview size.
			pictureDescriptionItem.setPreviewProperties(getPreviewLink(node.getLinks(), "image/jpeg", pictureDescriptionItem.getWidth(), pictureDescriptionItem.getHeight()));
        } else {
            pictureDescriptionItem.setLinkFound(true);
            if (node.isDeleted()) {
				pictureDescriptionItem.setThumbnailLinkBuilder(new ShareThumbnailLinkBuilder(node.getSharedLink(),
								node.getContentToken(), thumbnailWidth, thumbnailHeight, ThumbnailLinkBuilder.MediaType.PHOTO));
            } else {
				pictureDescriptionItem.setThumbnailLinkBuilder(new ThumbnailLinkBuilder(node.getContentToken(),
								thumbnailWidth, thumbnailHeight, ThumbnailLinkBuilder.MediaType.PHOTO));
			}
		}
		return pictureDescriptionItem;
	}

    /**
     * Sets width and height from the "Width" and "Height" attributes. It returns true only when
     * both are present and parse as integers.
     */
    private boolean applyPictureDimensionsFromMap(final PictureDescriptionItem pictureDescriptionItem, final Map<String, String> elAttributes) {
        int w = -1;
        int h = -1;
        boolean res = false;
        boolean widthSet = false;

        // A present but unparsable width is logged and not set. A null value also throws in
        // parseInt and is treated the same way.
        if(elAttributes.containsKey("Width")) {
            try {
                w = Integer.parseInt(elAttributes.get("Width"));
                pictureDescriptionItem.setWidth(w);
                widthSet = true;
            } catch(Exception e) {
                widthSet = false;
                log.d("RemoteDescriptionFactory", "0, invalid width field, width: %s", elAttributes.get("Width"));
            }
        }

        // The height can still be set when the width failed, but the result is then false. Without
        // a "Height" key, the result stays false even with a valid width.
        if(elAttributes.containsKey("Height")) {
            try {
                h = Integer.parseInt(elAttributes.get("Height"));
                pictureDescriptionItem.setHeight(h);
                res = widthSet;
            } catch(Exception e) {
                res = false;
                log.d("RemoteDescriptionFactory", "0, invalid width field, height: %s", elAttributes.get("Height"));
            }
        }
        // For example, {"Width":"640","Height":"480"} sets 640x480 and returns true, while
        // {"Width":"x","Height":"480"} sets only the height and returns false.
        return res;
    }

    /**
     * Same rules as the map version, reading the node's width and height strings. A null string
     * skips that side.
     */
    private boolean applyPictureDimensionsFromNode(final PictureDescriptionItem pictureDescriptionItem, FileNode fileNode) {
        int w = -1;
        int h = -1;
        boolean res = false;
        boolean widthSet = false;


        if(fileNode.getWidth() != null) {
            try {
                w = Integer.parseInt(fileNode.getWidth());
                pictureDescriptionItem.setWidth(w);
                widthSet = true;
			} catch(Exception e) {
                widthSet = false;
                log.d("RemoteDescriptionFactory", "1, invalid width field, width: %s", fileNode.getWidth());
            }
        }

        if(fileNode.getHeight() != null) {
            try {
                h = Integer.parseInt(fileNode.getHeight());
                pictureDescriptionItem.setHeight(h);
                res = widthSet;
            } catch(Exception e) {
                res = false;
                log.d("RemoteDescriptionFactory", "1, invalid width field, height: %s", fileNode.getHeight());
            }
        }

        return res;
    }

    /**
     * Parses both strings independently, so each valid side is applied. It returns true only when
     * both parse; a null string fails as a parse error.
     */
    private boolean applyPictureDimensions(final PictureDescriptionItem pictureDescriptionItem, String width, String height) {
        int w = -1;
        int h = -1;
        boolean res = false;

        try {
            w = Integer.parseInt(width);
            pictureDescriptionItem.setWidth(w);
            res = true;
        } catch(Exception e) {
            res = false;
            log.d("RemoteDescriptionFactory", "invalid width field, width: %s", width);
        }

        try {
            h = Integer.parseInt(height);
            pictureDescriptionItem.setHeight(h);
            // The AND with true keeps the width result, so a failed width keeps the whole result
            // false.
            res &= true;
        } catch(Exception e) {
            res = false;
            log.d("RemoteDescriptionFactory", "invalid width field, height: %s", height);
        }
        return res;
    }

    /**
     * Builds a picture item from a playlist element, with dimensions from its attributes and,
     * failing that, from the content link.
     */
    public final DescriptionItem createPlaylistPictureItem(final PlaylistElement playlistPictureElement) throws ModelException {
		final PictureDescriptionItem pictureDescriptionItem = new PictureDescriptionItem();
        // The attribute parse runs first, and its result tells fillPlaylistItem whether to skip
        // the content-link dimensions.
        fillPlaylistItem(pictureDescriptionItem, playlistPictureElement, applyPictureDimensionsFromMap(pictureDescriptionItem, playlistPictureElement.getAttributes()));
		fillPlaylistMetadata(pictureDescriptionItem, playlistPictureElement);
		fillTitleFromPlaylist(pictureDescriptionItem, playlistPictureElement);
		if (playlistPictureElement.getModifiedDate() != null) {
			pictureDescriptionItem.setThumbNailFileName(playlistPictureElement.getModifiedDate() + ".dat");
		}
		if (!isPreviewAllowed(false)) {
			pictureDescriptionItem.setLinkFound(hasValidPictureLink(playlistPictureElement.getLinks()));
			pictureDescriptionItem.setThumbnailProperties(getThumbnailLink(playlistPictureElement.getLinks(), true));
			pictureDescriptionItem.setPreviewProperties(getPreviewLink(playlistPictureElement.getLinks(), "image/jpeg", pictureDescriptionItem.getWidth(), pictureDescriptionItem.getHeight()));
		} else {
			pictureDescriptionItem.setLinkFound(true);
			if (playlistPictureElement.hasUrl()) {
				pictureDescriptionItem.setThumbnailLinkBuilder(new ShareThumbnailLinkBuilder(playlistPictureElement.getMediaType(), playlistPictureElement.getCreatedDate(),
								thumbnailWidth, thumbnailHeight, ThumbnailLinkBuilder.MediaType.PHOTO));
			} else {
				pictureDescriptionItem.setThumbnailLinkBuilder(new ThumbnailLinkBuilder(playlistPictureElement.getCreatedDate(),
								thumbnailWidth, thumbnailHeight, ThumbnailLinkBuilder.MediaType.PHOTO));
			}
		}
		return pictureDescriptionItem;
	}

    /**
     * Minimal picture item from a path, without dimensions or links.
     */
    public static DescriptionItem createPictureItemFromPath(Path filePath, String displayName, String itemToken) {
        final PictureDescriptionItem pictureDescriptionItem = new PictureDescriptionItem();
        pictureDescriptionItem.setIdPathFile(filePath.getPath());
        pictureDescriptionItem.setAuthor("");
        pictureDescriptionItem.setRepoName(displayName);
        pictureDescriptionItem.setTitle(itemToken);
        return pictureDescriptionItem;
    }


    /**
     * Sets the file name as title only when the title is still null or empty, so a media title
     * from metadata is kept.
     */
    private static void fillTitleFromFile(DescriptionItem descriptionItem, FileNode fileNode) {
        // fill out the title if not done up to now
        if ((descriptionItem.getTitle() == null) || (descriptionItem.getTitle().length() == 0)) {
			descriptionItem.setTitle(fileNode.getTitle());
        }
    }

    /**
     * Playlist version, using the element id field as the fallback title.
     */
    private static void fillTitleFromPlaylist(DescriptionItem descriptionItem, PlaylistElement playlistElement) {
        // fill out the title if not done up to now
        if ((descriptionItem.getTitle() == null) || (descriptionItem.getTitle().length() == 0)) {
			descriptionItem.setTitle(playlistElement.getId());
        }
    }


	/**
	 * Builds a document item, or a not-supported item when the mime type is missing or
	 * "application/octet-stream".
	 */
	public final DescriptionItem createDescriptionItem(final FileNode fileNode) {
		// the file is document
		// The file is a generic file.
		DescriptionItem item;
		// getMimeType returns null for a null node. However, the title reads just below still
		// dereference the node.
		final String mimeType = getMimeType(fileNode);

        // A null mime type and the generic binary type are treated the same way.
        if(mimeType == null || mimeType.equals("application/octet-stream")) {
            log.d("NotSupportedDescriptionItem", fileNode.getTitle());
            item = new NotSupportedDescriptionItem();
			((NotSupportedDescriptionItem) item).setTitle(fileNode.getTitle());
			fillFileItem(item, fileNode, true);
			fillFileMetadata(item, fileNode);
            // fillFileMetadata replaced the early title with the media title. A null media title
            // is therefore restored to the file name, but an empty one is kept.
            if (((NotSupportedDescriptionItem) item).getTitle() == null) {
				((NotSupportedDescriptionItem) item).setTitle(fileNode.getTitle());
            }
        } else {
            item = new DocumentDescriptionItem();
			((DocumentDescriptionItem) item).setTitle(fileNode.getTitle());
			fillFileItem(item, fileNode, true);
			fillFileMetadata(item, fileNode);
            // Same restore step for documents.
            if (((DocumentDescriptionItem) item).getTitle() == null) {
				((DocumentDescriptionItem) item).setTitle(fileNode.getTitle());
            }
		}

		return item;
	}

	/**
	 * Builds a folder item. The parent path is an empty string when the node has none, and the
	 * sub-folder link is taken from the first "folder.list" link.
	 */
	public final DescriptionItem createFolderItem(final FolderNode fileNode) {
		final FolderDescriptionItem item = new FolderDescriptionItem(FolderDescriptionItem.MODE_FOLDER);
		fillFileItem(item, fileNode, true);
		fillFileMetadata(item, fileNode);
		fillTitleFromFile(item, fileNode);
		if (item.getTitle() == null) {
			item.setTitle(fileNode.getTitle());
		}

		// Leaves an empty parent path instead of null, so later path handling can concatenate it.
		if (fileNode.getPath() != null) {
			item.setParentPath(fileNode.getPath().getPath());
		} else {
			item.setParentPath("");
		}
		// SET sub folder link only if folder has children
		if ((fileNode.getLinks() != null)&&(fileNode.getLinks().size() > 0)) {
			// The first "folder.list" link wins, and a folder with no links keeps no sub-folder
			// link.
			for (int i = 0; i < fileNode.getLinks().size(); i++) {
				Link link = fileNode.getLinks().get(i);
				if ("folder.list".equals(link.getRel())) {
					item.setSubFolderLink(link.getPath());

					break;
				}
			}
		}

		return item;
	}

	/**
	 * Builds the picture detail view. Resolution is formatted only when both width and height
	 * strings are present.
	 */
	public final PictureDetailDescriptionItem createPictureDetailItem(final FileNode fileNode) {

		final PictureDetailDescriptionItem detailDescriptionItem = new PictureDetailDescriptionItem();
		// The wrapped item filled here is what getItem() returns in the link setup below.
		fillDetailItem(detailDescriptionItem, fileNode, true);
		detailDescriptionItem.setName(fileNode.getTitle());
		Date fileDescription = fileNode.getDateCreated();
		detailDescriptionItem.setDate(fileDescription);
		detailDescriptionItem.setModifiedDate(fileNode.getLastUpdated());
        String strWidth = fileNode.getWidth();
        String strHeigth = fileNode.getHeight();
        if (strWidth != null && strHeigth != null) {
			String cameraSettings = LocalDescriptionHelper.formatPair(strWidth, strHeigth);
			detailDescriptionItem.setResolution(cameraSettings);
        }

        // The thumbnail is looked up without the error dump, so a missing one is silent.
        if (!isPreviewAllowed(false)) {
			detailDescriptionItem.getItem().setLinkFound(hasValidPictureLink(fileNode.getLinks()));
			detailDescriptionItem.getItem().setThumbnailProperties(getThumbnailLink(fileNode.getLinks(), false));
		} else {
			detailDescriptionItem.getItem().setLinkFound(true);
			detailDescriptionItem.getItem().setThumbnailLinkBuilder(new ThumbnailLinkBuilder(fileNode.getContentToken(), thumbnailWidth, thumbnailHeight, ThumbnailLinkBuilder.MediaType.PHOTO));
		}
		return detailDescriptionItem;
	}

	/**
	 * Builds the movie detail view. The title setter receives the duration and the description
	 * receives the file name.
	 */
	public final MovieDetailDescriptionItem createMovieDetailItem(final FileNode fileNode) {

		final MovieDetailDescriptionItem detailDescriptionItem = new MovieDetailDescriptionItem();
		fillDetailItem(detailDescriptionItem, fileNode, true);
		detailDescriptionItem.setDescription(fileNode.getTitle());
		Date fileDescription = fileNode.getDateCreated();
		detailDescriptionItem.setDate(fileDescription);
		detailDescriptionItem.setTitle(fileNode.getDuration());
        // The expiry date is set from the last update only when the file name is null.
        if(detailDescriptionItem.getDescription() == null)
			detailDescriptionItem.setExpiryDate(fileNode.getLastUpdated());

        String strWidth = fileNode.getWidth();
        String strHeigth = fileNode.getHeight();
        if (strWidth != null && strHeigth != null) {
			String cameraSettings = LocalDescriptionHelper.formatPair(strWidth, strHeigth);
			detailDescriptionItem.setResolution(cameraSettings);
        }
		detailDescriptionItem.setPermission(buildContentPermission(fileNode));
		if (!isPreviewAllowed(false)) {
			detailDescriptionItem.getItem().setLinkFound(hasValidMovieLink(fileNode.getLinks()));
			detailDescriptionItem.getItem().setThumbnailProperties(getThumbnailLink(fileNode.getLinks(), false));
		} else {
			// The same KB size test as buildMovieItem, using the node size directly.
			detailDescriptionItem.getItem().setLinkFound(fileNode.getSize()/1024 < apiConfigManager.getMaxTranscodeSizeKb());
			detailDescriptionItem.getItem().setThumbnailLinkBuilder(new ThumbnailLinkBuilder(fileNode.getContentToken(), thumbnailWidth, thumbnailHeight, ThumbnailLinkBuilder.MediaType.VIDEO));
		}
		return detailDescriptionItem;
	}

	/**
	 * Builds the song detail view from the node's tag fields and content permission.
	 */
	public final SongDetailDescriptionItem createSongDetailItem(final FileNode fileNode) {
		final SongDetailDescriptionItem detailDescriptionItem = new SongDetailDescriptionItem();
		fillDetailItem(detailDescriptionItem, fileNode, true);
		detailDescriptionItem.setTitle(fileNode.getTitle());
		detailDescriptionItem.setViewUrl(fileNode.getGenre());
		detailDescriptionItem.setArtist(fileNode.getArtist());
		detailDescriptionItem.setAlbum(fileNode.getLabel());
		detailDescriptionItem.setSongTitle(fileNode.getMediaTitle());
		detailDescriptionItem.setTrack(fileNode.getTrack());
		detailDescriptionItem.setDuration(fileNode.getDuration());

		detailDescriptionItem.setPermission(buildContentPermission(fileNode));
		if (!isPreviewAllowed(false)) {
			detailDescriptionItem.getItem().setLinkFound(hasValidSongLink(fileNode.getLinks()));
			detailDescriptionItem.getItem().setThumbnailProperties(getThumbnailLink(fileNode.getLinks(), false));
		} else {
			detailDescriptionItem.getItem().setLinkFound(true);
			detailDescriptionItem.getItem().setThumbnailLinkBuilder(new ThumbnailLinkBuilder(fileNode.getContentToken(), thumbnailWidth, thumbnailHeight, ThumbnailLinkBuilder.MediaType.AUDIO));
		}
		return detailDescriptionItem;
	}

	/**
	 * The document detail view holds only the name and the created date, on top of the wrapped
	 * item.
	 */
	public final DocumentDetailDescriptionItem createDocumentDetailItem(final FileNode fileNode) {
		final DocumentDetailDescriptionItem detailDescriptionItem = new DocumentDetailDescriptionItem();
		fillDetailItem(detailDescriptionItem, fileNode, true);
		detailDescriptionItem.setName(fileNode.getTitle());
		Date fileDescription = fileNode.getDateCreated();
		detailDescriptionItem.setDate(fileDescription);

		return detailDescriptionItem;

	}

	/**
	 * The folder detail view adds the node's item count to the name and date.
	 */
	public final FolderDetailDescriptionItem createFolderDetailItem(final FolderNode fileNode) {
		final FolderDetailDescriptionItem detailDescriptionItem = new FolderDetailDescriptionItem();
		fillDetailItem(detailDescriptionItem, fileNode, true);
		detailDescriptionItem.setName(fileNode.getTitle());
		Date fileDescription = fileNode.getDateCreated();
		detailDescriptionItem.setDate(fileDescription);

		// The count is taken as given; this method does not recompute it.
		int elementsInFolder = fileNode.getItemCount();
		detailDescriptionItem.setCount(elementsInFolder);

		return detailDescriptionItem;

	}

	/**
	 * The not-supported detail view holds the name and created date only.
	 */
	public final NotSupportedDetailDescriptionItem createNotSupportedDetailItem(final FileNode fileNode) {
		final NotSupportedDetailDescriptionItem detailDescriptionItem = new NotSupportedDetailDescriptionItem();

		fillDetailItem(detailDescriptionItem, fileNode, true);
		detailDescriptionItem.setName(fileNode.getTitle());
		Date fileDescription = fileNode.getDateCreated();
		detailDescriptionItem.setDate(fileDescription);
		return detailDescriptionItem;
	}

	

   	/**
   	 * Returns the node's mime type, or null when the node or its mime type is null. It logs the
   	 * pair when found.
   	 */
   	public final String getMimeType(FileNode fileNode){
   		String mimeType = null;
        if (fileNode != null) {
            String mimeTypeTemp = fileNode.getMimeType();
            if (mimeTypeTemp != null) {
            	log.d("RemoteDescriptionFactory", "fillMimeType, file name = %s, mime-type = %s", fileNode.getTitle(), mimeTypeTemp);
            	mimeType = mimeTypeTemp;
            }
        }
        return mimeType;
   	}

	/**
	 * Chooses the item kind for a file node in a fixed order: audio by mime type or extension,
	 * then image, video, document, and otherwise not supported. Media builders get isSyncFile
	 * false, so the file name becomes their title.
	 */
	public final DescriptionItem createFileItem(final FileNode fileNode, boolean isSyncFile) {
		DescriptionItem item = null;
        final String mimeType = getMimeType(fileNode);

        // Only logs the unknown type here. The dispatch below decides the item kind.
        if(mimeType == null || mimeType.equals("application/octet-stream")) {
            log.d("RemoteDescriptionFactory", "0, fileNode.name: %s", fileNode.getTitle());
        }

        // The audio test comes first, so a song extension wins even when the mime type says image
        // or video.
        if (typeRecognizer.isAudio(mimeType) || (typeRecognizer.isSongExtension(fileNode.getExtension()))) {
            item = buildSongItem(fileNode, false);
        } else if (typeRecognizer.isImage(mimeType)) {
            item = buildPictureItem(fileNode, false);
        } else if (typeRecognizer.isVideo(mimeType)) {
            item = buildMovieItem(fileNode, false);
        } else if(typeRecognizer.isDocument(mimeType)) {
			// Documents pass through createDescriptionItem, which again turns null or octet-stream
			// types into not-supported items.
			item = createDescriptionItem(fileNode);
        } else {
            // The fallback item gets the shared fields, metadata and file-name title like the
            // other kinds.
            item = new NotSupportedDescriptionItem();
			fillFileItem(item, fileNode, true);
			fillFileMetadata(item, fileNode);
			fillTitleFromFile(item, fileNode);
			log.d("RemoteDescriptionFactory", "1, fileNode.name: %s", fileNode.getTitle());
		}

		return item;
	}

	/**
	 * Unpacks a share and one of its resources. It throws for null input, uses the share's content
	 * token as the share uid, and treats only visibility "public" as public.
	 */
	public final DescriptionItem createShareItem(ShareDescriptionItem shareDescriptionItem, ShareResourceDescriptionItem shareResourceDescriptionItem, CsDtoBuilder csDtoBuilder) throws ModelException {
		if (shareDescriptionItem == null ||shareResourceDescriptionItem ==null)
			throw new ModelException("err_illegalargument", "can't create descriptionItem, ShareDescriptionItem or ShareResourceDescriptionItem is null");
		// The visibility check is exact and case-sensitive.
		return createShareResourceItem(shareDescriptionItem.getContentToken(), "public".equals(shareDescriptionItem.getVisibility()), shareResourceDescriptionItem, csDtoBuilder);
	}

	/**
	 * Builds an item for one shared resource, choosing the subtype from the resource kind in the
	 * order below and filling share server, download URL, dates and type data. It throws
	 * ModelException when required fields are missing.
	 */
	public final DescriptionItem createShareResourceItem(String shareUid, boolean isPublic, ShareResourceDescriptionItem shareResource, CsDtoBuilder csDtoBuilder) throws ModelException {
		DescriptionItem item;
		// The kind checks are tried in order, and a resource that matches none becomes a plain
		// DescriptionItem. Album, video collection and playlist items also record the share
		// location and name.
		if (CsDtoBuilder.isPicture(shareResource)) {
			item = new PictureDescriptionItem();
			item.setShareMediaServer(getThumbnailHref(shareResource));
		} else if (CsDtoBuilder.isPictureAlbum(shareResource)) {
			item = new PictureAlbumsDescriptionItem();
			item.setShareMediaServer(getThumbnailHref(shareResource));
			((GroupDescriptionItem)item).setShareLocation(shareResource.getLocation());
			item.setCollectionName(shareResource.getName());
		} else if (CsDtoBuilder.isVideoCollection(shareResource)) {
			item = new VideoCollectionsDescriptionItem();
			item.setShareMediaServer(getThumbnailHref(shareResource));
			((GroupDescriptionItem)item).setShareLocation(shareResource.getLocation());
			item.setCollectionName(shareResource.getName());
		} else if (CsDtoBuilder.isPlaylist(shareResource)) {
			item = new SongGroupsDescriptionItem("PLAYLISTS");
			item.setShareMediaServer(getThumbnailHref(shareResource));
			((GroupDescriptionItem)item).setShareLocation(shareResource.getLocation());
			item.setCollectionName(shareResource.getName());
		} else if (CsDtoBuilder.isFolder(shareResource)) {
			item = new FolderDescriptionItem(FolderDescriptionItem.MODE_FOLDER);
		} else if (CsDtoBuilder.isDocument(shareResource)) {
			item = new DocumentDescriptionItem();
		} else if (CsDtoBuilder.isSong(shareResource)) {
			item = new SongDescriptionItem();
			item.setThumbnailLinkBuilder(createShareThumbnailBuilder(shareResource, true));
			((SongDescriptionItem)item).setShareMediaAddr(getThumbnailHref(shareResource));
		} else if (CsDtoBuilder.isMovie(shareResource)) {
			item = new MovieDescriptionItem();
			item.setThumbnailLinkBuilder(createShareThumbnailBuilder(shareResource, false));
			item.setShareMediaServer(getThumbnailHref(shareResource));
		} else {
			item = new DescriptionItem();
		}
		// Playlist resources take their server from the "dvext" link and all others from the "dv"
		// link. Without the link, the server is null and validation below fails.
		item.setServer(getShareResourceHref(shareResource, "playlist".equals(shareResource.getType())));
		item.setShareUid(shareUid);
		item.setResourceUid(shareResource.getUid());

		boolean shareAsPlaylist = "playlist".equals(shareResource.getType());
		String relContainer = shareAsPlaylist ? "playlist" : "file";
		// The download URL is the resource href, then "playlist" or "file", then "content?uri="
		// with the location. For example, href H and location L give "H/playlist/content?uri=L"
		// for a playlist.
		String downloadUrl = String.format("%s/%s/content?uri=%s", getShareResourceHref(shareResource, shareAsPlaylist), relContainer, shareResource.getLocation());
		log.d("RemoteDescriptionFactory", "getShareResourceDownloadUrl(%s, %b): %s", shareResource.getName(), shareAsPlaylist, downloadUrl);
		item.setDownloadUrl(downloadUrl);
		item.setIdPathFile(downloadUrl);

		item.setContentToken(shareResource.getContentToken());
		// A single date serves as creation, capture and upload date. It is the creation date, or
		// the last modified date when the creation date is null.
		Date commonDate = shareResource.getCreationDate() == null ? shareResource.getLastModifiedDate() : shareResource.getCreationDate();
		item.setCreationDate(commonDate);
		item.setCaptureDate(commonDate);
		item.setUploadDate(commonDate);
		item.setPublicShare(isPublic);

		String fileName = shareResource.getName();
		String extension = shareResource.getExtension();
		// With no extension given, it is taken from the name. For example, "a.JPG" gives "JPG",
		// which the next line lowercases to "jpg".
		if(TextUtils.isEmpty(extension) && !TextUtils.isEmpty(fileName)){
			extension = FilenameUtils.getExtension(fileName);
		}
		if(!TextUtils.isEmpty(extension))extension = extension.toLowerCase();
		item.setExtension(extension);
		item.setContentType(new ContentType(shareResource.getMimeType(), shareResource.getSize()));
		item.setSize(shareResource.getSize());
		item.setFileName(fileName);
		// An empty title falls back to the resource name.
		item.setTitle(TextUtils.isEmpty(shareResource.getTitle()) ? shareResource.getName() : shareResource.getTitle());
		item.setContentPermission(new ContentPermission());
		item.setLinkFound(true);

		// Group kinds need only a share uid, a download URL, a file name and a server. Other kinds
		// also need a content token (except folders), a non-empty mime type and a size of at least
		// 1.
		if (CsDtoBuilder.isPictureAlbum(shareResource) || CsDtoBuilder.isVideoCollection(shareResource) || CsDtoBuilder.isPlaylist(shareResource)) {
			if (TextUtils.isEmpty(item.getShareUid()) || TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(item.getFileName()) || TextUtils.isEmpty(item.getServer())) {
				throw new ModelException("err_illegalargument", "Could not create a consistent GroupDescriptionItem. May be due to an incomplete resource (ShareDescriptionItem).");
			}
		} else {
			if (TextUtils.isEmpty(item.getShareUid()) || TextUtils.isEmpty(downloadUrl) || (TextUtils.isEmpty(item.getContentToken()) && !CsDtoBuilder.isFolder(shareResource))
					|| TextUtils.isEmpty(item.getFileName()) || TextUtils.isEmpty(item.getContentType().getType()) || item.getContentType().getSize() < 1 || TextUtils.isEmpty(item.getServer())) {
				throw new ModelException("err_illegalargument", "Could not create a consistent DescriptionItem. May be due to an incomplete resource (ShareDescriptionItem).");
			}
		}

		return item;
	}

	/**
	 * True only when the config excludes alternates and the flag is false. Callers pass false, a
	 * deleted flag or a URL flag, so that flag alone can force the link-based branch.
	 */
	private boolean isPreviewAllowed(boolean deleted) {

		return (apiConfigManager.isAlternatesExcluded() && !deleted);
	}


	/**
	 * Builds a shared folder entry from the resource's "dv" link, location and thumbnail link,
	 * without the checks done in createShareResourceItem.
	 */
	public final FolderDescriptionItem createShareFolderItem(String shareUid, ShareResourceDescriptionItem shareResource) {
		final FolderDescriptionItem item = new FolderDescriptionItem(FolderDescriptionItem.MODE_FOLDER);
		item.setShareUid(shareUid);
		item.setServer(getShareResourceHref(shareResource, false));
		item.setShareLocation(shareResource.getLocation());
		item.setShareMediaServer(getThumbnailHref(shareResource));
		item.setLinkFound(true);
		return item;
	}

	/**
	 * Builds a group entry for a shared album, video collection or playlist. It returns null for
	 * any other resource kind.
	 */
	public final GroupDescriptionItem createShareGroupItem(String shareUid, ShareResourceDescriptionItem shareResource, CsDtoBuilder csDtoBuilder) {
		GroupDescriptionItem item = null;
		if (CsDtoBuilder.isPictureAlbum(shareResource)) {
			item = new PictureAlbumsDescriptionItem();
		} else if (CsDtoBuilder.isVideoCollection(shareResource)) {
			item = new VideoCollectionsDescriptionItem();
		} else if (CsDtoBuilder.isPlaylist(shareResource)) {
			item = new SongGroupsDescriptionItem("PLAYLISTS");
		} else {
			// item is still null here, so non-group resources return null.
			return item;
		}

		item.setShareUid(shareUid);
		item.setServer(getShareResourceHref(shareResource, true));
		item.setShareLocation(shareResource.getLocation());
		item.setShareMediaServer(getThumbnailHref(shareResource));
		item.setDvServer(getDvServerLinkHref(shareResource));
		item.setLinkFound(true);

		return item;
	}

	/**
	 * Returns the href of the first link with rel "dv", or null when the list is null, empty or
	 * has no such link.
	 */
	private String getDvServerLinkHref(ShareResourceDescriptionItem shareResource) {
		String href = null;
		List<com.bridato.syncdrive.android.model.cs.dto.Link> links = shareResource.getLinks();
		if ((links != null) && (links.size() > 0)) {
			for (com.bridato.syncdrive.android.model.cs.dto.Link link : links) {
				if ("dv".equals(link.getRel())) {
					href = link.getHref();
					break;
				}
			}
		}
		log.d("RemoteDescriptionFactory", "getDvServerLinkHref(%s): %s", shareResource.getName(), href);
		return href;
	}

	/**
	 * Same lookup for rel "thumbnail", without logging.
	 */
	private static String getThumbnailHref(ShareResourceDescriptionItem shareResource) {
		String href = null;
		List<com.bridato.syncdrive.android.model.cs.dto.Link> links = shareResource.getLinks();
		if ((links != null) && (links.size() > 0)) {
			for (com.bridato.syncdrive.android.model.cs.dto.Link link : links) {
				if ("thumbnail".equals(link.getRel())) {
					href = link.getHref();
					break;
				}
			}
		}
		return href;
	}

	/**
	 * Returns the href of the first "dvext" link when isDvext is true, or of the first "dv" link
	 * otherwise. A null or empty link list gives null.
	 */
	public final String getShareResourceHref(ShareResourceDescriptionItem shareResource, boolean isDvext) {
		String href = null;
		List<com.bridato.syncdrive.android.model.cs.dto.Link> links = shareResource.getLinks();
		if ((links != null) && (links.size() > 0)) {
			String relWanted = isDvext ? "dvext" : "dv";
			for (com.bridato.syncdrive.android.model.cs.dto.Link link : links) {
				if (relWanted.equals(link.getRel())) {
					href = link.getHref();
					break;
				}
			}
			// Logged only when links exist, so a resource without links returns null silently.
			log.d("RemoteDescriptionFactory", "getShareResourceLinkHref(%s, %b): %s", shareResource.getName(), isDvext, href);
		}
		return href;
	}

	/**
	 * Builds a share thumbnail builder from the first "thumbnail" href, which may be null. Movies
	 * pass false and therefore get the PHOTO type.
	 */
	private ThumbnailLinkBuilder createShareThumbnailBuilder(ShareResourceDescriptionItem shareResource, boolean isAudio) {
		String href = null;
		List<com.bridato.syncdrive.android.model.cs.dto.Link> links = shareResource.getLinks();
		if ((links != null) && (links.size() > 0)) {
			for (com.bridato.syncdrive.android.model.cs.dto.Link link : links) {
				if ("thumbnail".equals(link.getRel())) {
					href = link.getHref();
					break;
				}
			}
		}
		// Reads the album art size from apiConfigManager at call time instead of the cached field,
		// so it follows the config even after onConfigChanged stops reloading.
		return new ShareThumbnailLinkBuilder(href, shareResource.getContentToken(), apiConfigManager.getAlbumArtSize(), apiConfigManager.getAlbumArtSize(), isAudio ? ThumbnailLinkBuilder.MediaType.AUDIO : ThumbnailLinkBuilder.MediaType.PHOTO);
	}

	/**
	 * True if any link has content type "audio/mpeg" (ignoring case) and a non-empty path. An
	 * empty list gives false.
	 */
	private boolean hasValidSongLink(final List<Link> links) {
		log.d("RemoteDescriptionFactory", "findValidSongLink");
		for (Link l : links) {
			if ((l.getContentType() != null) && l.getContentType().equalsIgnoreCase("audio/mpeg")
					&& (!TextUtils.isEmpty(l.getPath()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same test for "image/jpeg" links.
	 */
	private boolean hasValidPictureLink(final List<Link> links) {
		log.d("RemoteDescriptionFactory", "findValidPictureLink");
		for (Link l : links) {
			if ((l.getContentType() != null) && l.getContentType().equalsIgnoreCase("image/jpeg")
					&& (!TextUtils.isEmpty(l.getPath()))) {
				return true;
			}

		}
		return false;
	}

    /**
     * Same test for "video/mp4", with the extra rule that the link width text equals
     * remoteMovieWidth.
     */
    private boolean hasValidMovieLink(final List<Link> links) {
        log.d("RemoteDescriptionFactory", "findValidMovieLink");
		for (Link l : links) {
			log.d("RemoteDescriptionFactory", "- %s", l);
			if ((l.getContentType() != null) && l.getContentType().equalsIgnoreCase("video/mp4")
					&& (remoteMovieWidth.equals(l.getWidth())) && (!TextUtils.isEmpty(l.getPath()))) {
				return true;
			}
		}
		return false;
    }

	/**
	 * Best fit of "image/jpeg" links to the cached thumbnail size. failIfNotFound only enables the
	 * error-log dump; null is returned either way.
	 */
	private Link getThumbnailLink(final List<Link> links, boolean failIfNotFound) {
		final Link minLink = getBestFittedLink(links, thumbnailWidth, thumbnailHeight,
						"image/jpeg");
		if (minLink==null) {
			if(failIfNotFound) {
				log.e("RemoteDescriptionFactory", "the provided links are not valid for thumbnails, dumping: ");
				for (Link link: links) {
					log.w("RemoteDescriptionFactory", "%s", link);
				}
				log.e("RemoteDescriptionFactory", "end of dumping");
			}
		}
		return minLink;
	}

	/**
	 * Picks the preview link for the given media type. The target is the configured preview size;
	 * the required sizes are used only to decide whether the original picture is small enough to
	 * serve as its own preview.
	 */
	private Link getPreviewLink(final List<Link> links, final String mediaFileMimeType, int requiredWidth, int requiredHeight) {
        // Local copies of the preview size fields, used by every comparison below.
        int previewWidth = this.previewWidth;
        int previewHeight = this.previewHeight;

        // For audio, the first "audio/mpeg" link with a path is the answer, and there is no
        // fallback fit. For "image/jpeg" with both required sizes strictly below the preview size,
        // the first "content" link is returned.
        if ("audio/mpeg".equals(mediaFileMimeType)) {
			for (Link ln : links) {
				if ((ln.getContentType() != null) && ln.getContentType().equalsIgnoreCase("audio/mpeg")
						&& (!TextUtils.isEmpty(ln.getPath()))) {
					return ln;
				}
			}
			return null;
        } else if (mediaFileMimeType.equalsIgnoreCase("image/jpeg") && (requiredWidth < previewWidth) && (requiredHeight < previewHeight)) {
			// when the required dimensions are smaller than the preview dimensions,
			// the content link (the original picture) is returned
			for (Link ln : links) {
				// If no "content" link exists, the search falls through to the size fitting below.
				if ("content".equalsIgnoreCase(ln.getRel())) {
					log.d("RemoteDescriptionFactory", "findPreviewLink, link: %s", ln);
					return ln;
				}
			}
		}

        // The fitting starts as if the previous pick were narrow. This lets the first candidate be
        // accepted by isBetterCandidate when its gap is at most 2 or it is narrower than the
        // target.
        boolean findBiggerThanRequirementBefore;
        Link minLink = null;
        float candidateMinRatio;
        float minRatio = Float.MAX_VALUE;
        findBiggerThanRequirementBefore = true;
        int index;
        // An empty list skips both passes and ends in the fallback, which returns null.
        if (links.size() > 0) {
            boolean diffDimensionFound = false;
            for (index = 0; index < links.size(); index++) {
                final Link mLink = links.get(index);
                final int iWidth = mLink.getIntWidth();
                final int iHeight = mLink.getIntHeight();

                // Looks for any matching link that is not a known square: one with a missing
                // dimension, or with width different from height.
                if (mediaFileMimeType.equalsIgnoreCase(mLink.getContentType()) &&
                        (iWidth <= 0 || iHeight <= 0 ||
                                (iHeight > 0 && iWidth > 0 && iWidth != iHeight))) {
                    diffDimensionFound = true;
                    break;
                }
            }

            // If every matching link is a square with both sizes known, plain best fit against the
            // preview size is used.
            if(!diffDimensionFound) {
                log.d("RemoteDescriptionFactory", "getBestPreviewLink--> same dimension");
                return getBestFittedLink(links, previewWidth, previewHeight, mediaFileMimeType);
            } else {
                log.d("RemoteDescriptionFactory", "getBestPreviewLink--> different dimension");
                // The second pass considers non-square links with at least one positive dimension.
                // The width gap is used when the width is known, and the height gap otherwise.
                for (index = 0; index < links.size(); index++) {
                    final Link mLink = links.get(index);
                    final int iWidth = mLink.getIntWidth();
                    final int iHeight = mLink.getIntHeight();
                    if ((iWidth > 0 || iHeight > 0) && iWidth != iHeight && mediaFileMimeType.equalsIgnoreCase(mLink.getContentType())) {
                        // For example, with preview width 800, links 1024x768, 640x480 and 900x600
                        // give gaps 0.28, 0.2 and 0.125. 1024 is taken first, 640 is refused for
                        // being narrower, and 900 replaces 1024 as closer.
                        if (iWidth > 0) {
                            candidateMinRatio = Math.abs((float) (iWidth - previewWidth) / previewWidth);
                            if(isBetterCandidate(candidateMinRatio, minRatio, findBiggerThanRequirementBefore, iWidth < previewWidth)) {
                                minLink = mLink;
                                minRatio = candidateMinRatio;
                                findBiggerThanRequirementBefore = (iWidth < previewWidth);
                            }
                        } else if (iHeight > 0) {
                            candidateMinRatio = Math.abs((float)(iHeight - previewHeight)/previewHeight);
                            if(isBetterCandidate(candidateMinRatio, minRatio, findBiggerThanRequirementBefore, iHeight < previewHeight)) {
                                minLink = mLink;
                                minRatio = candidateMinRatio;
                                findBiggerThanRequirementBefore = (iHeight < previewHeight);
                            }
                        }
                    }
                }
            }
        }
        // When the second pass finds nothing, for example because only sizeless links exist, the
        // method falls back to plain best fit.
        if(minLink == null) {
            log.w("RemoteDescriptionFactory", "getBestPreviewLink-->:, can't find minLink");
            minLink = getBestFittedLink(links, previewWidth, previewHeight, mediaFileMimeType);
        } else {
            log.d("RemoteDescriptionFactory", "getBestPreviewLink-->: {w, h} : {%d, %d}, mLink: %s", previewWidth, previewHeight, minLink);
        }
        return minLink;
	}

	/**
	 * Writes the group item back into groupItemManager under its built key. A null key, or a key
	 * not yet present, changes nothing.
	 */
	private void saveGroupItem(GroupDescriptionItem groupDescriptionItem) {
		String groupDescKey = GroupDescriptionItemManager.buildKey(groupDescriptionItem);
		if (groupDescKey != null) {
			// Only existing entries are replaced, so these builders refresh cached groups but
			// never add them.
			if (this.groupItemManager.containsKey(groupDescKey)) {
				this.groupItemManager.put(groupDescKey, groupDescriptionItem);
			}
		}
	}

	/**
	 * Reloads the cached sizes on NATIVE, CLIENT or CARRIER_AND_CLIENT changes and ignores other
	 * types. Synchronized so that flag updates from concurrent callbacks are not lost.
	 */
	@Override
	public synchronized void onConfigChanged(ConfigChangedType type) {
		log.d("RemoteDescriptionFactory", "onConfigChanged.called, %s" , type);

		// Once both bits are set, every later change is only logged. For example, NATIVE then
		// CLIENT makes the value 3, and later updates are ignored.
		if((configUpdatedType & 0x3) != 0x3) {
			// A repeated type of the same kind still reloads until the other kind has arrived. For
			// example, two NATIVE updates both reload while the value is still 1.
			boolean configOK = (type == ConfigChangedType.NATIVE) || (type == ConfigChangedType.CARRIER_AND_CLIENT) || (type == ConfigChangedType.CLIENT);
			if(configOK) {
				loadConfig();
				log.d("RemoteDescriptionFactory", "onConfigChanged, %s, configUpdatedType: %d, update params", type, configUpdatedType);
				// NATIVE sets bit value 1, and both client types share bit value 2.
				if(type == ConfigChangedType.NATIVE) {
					configUpdatedType |= 1;
				} else {
					configUpdatedType |= 2;
				}
			}
		} else {
			log.d("RemoteDescriptionFactory", "onConfigChanged, do nothing, configUpdatedType: %d", configUpdatedType);
		}
	}
}
