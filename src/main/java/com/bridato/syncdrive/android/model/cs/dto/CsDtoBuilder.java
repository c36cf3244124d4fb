/*
 * Converts content-service model objects (shares, resources, members, links, errors, users and
 * summary groups) into the app's own serializable DTOs, and classifies GUI items, resource groups
 * and share queries by type and subtype strings. buildShare and buildResource are the public entry
 * points. Each nested Vector goes through convertList, which passes every element to
 * convertObject; that method picks a builder by the element's runtime class. The static template
 * fields tell convertObject which DTO class a list expects, so elements that convert to another
 * class are dropped. The static predicates compare the "folder", "file", "playlist", "contact" and
 * "group" types and the "image", "video" and "audio" subtypes that these DTOs and queries carry.
 */
package com.bridato.syncdrive.android.model.cs.dto;

import com.bridato.lcc.cs.model.Member;
import com.bridato.lcc.cs.model.Resource;
import com.bridato.lcc.cs.model.Response;
import com.bridato.lcc.cs.model.Share;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem.GroupDescriptionItemType;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareMemberDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareResourcesQueryDto;
import com.bridato.syncdrive.android.model.share.ContactsDescriptionItem;
import com.bridato.syncdrive.android.model.share.GroupsDescriptionItem;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The only instance field is the injected log, which convertObject uses for unknown classes, so
 * one shared instance serves every caller without per-call state.
 */
@Singleton
public class CsDtoBuilder {
  /**
   * Subtype given for documents by getItemSubTypeName and getResourceSubTypeFromQuery, and
   * compared by isDocumentFileGroup; changing it changes all three together.
   */
  public static final String documentSubType = null;
  /**
   * These templates are passed to convertList only for their class. convertObject keeps a
   * converted element only when the template is an instance of the result's class, so a list built
   * with emptyLink keeps Link results and drops a converted Member.
   */
  private static final Link emptyLink = new Link();
  private static final String emptyString = new String();
  private static final ShareMemberDescriptionItem memberTemplate = new ShareMemberDescriptionItem();
  private static final ShareResourceDescriptionItem resourceTemplate =
      new ShareResourceDescriptionItem();
  private static final ResourceSummaryGroup resourceSummaryGroupTemplate =
      new ResourceSummaryGroup();
  private final Log log;

  @Inject
  public CsDtoBuilder(Log log) {
    this.log = log;
  }

  /**
   * Returns null when the source error or its code is missing, so no Error is built with a made-up
   * code. Otherwise the boxed code is unboxed into the int field.
   */
  private static Error buildError(com.bridato.lcc.cs.model.Error error) {
    return (error == null || error.getCode() == null) ?
        null :
        new Error(error.getCode().intValue(), error.getMessage(), error.getSource());
  }

  /**
   * Null input gives null. A non-null response must carry a status, because getStatus() is unboxed
   * straight into an int and a null would throw. The nested error goes through buildError and may
   * come back null.
   */
  private NotificationResponse buildNotificationResponse(Response response) {
    return (response == null) ?
        null :
        new NotificationResponse(response.getStatus().intValue(), buildError(response.getError()));
  }

  /**
   * Copies a resource field by field into a new description item, or returns null for null input;
   * its links go through convertList with the Link template. convertObject also calls it for each
   * Resource element and for each summary group's sample.
   */
  public final ShareResourceDescriptionItem buildResource(Resource resource) {
    ShareResourceDescriptionItem item = null;
    if (resource != null) {
      item = new ShareResourceDescriptionItem();
      item.setContentToken(resource.getContentToken());
      item.setLastModifiedDate(resource.getLastModifiedDate());
      item.setLinks(convertList(resource.getLinks(), emptyLink));
      item.setLocation(resource.getLocation());
      item.setMimeType(resource.getMimeType());
      item.setName(resource.getName());
      item.setResourceId(resource.getResourceId());
      // Size is copied only when present, so a missing size keeps the item's default instead of
      // unboxing null.
      if (resource.getSize() != null) {
        item.setSize(resource.getSize());
      }
      item.setSubType(resource.getSubType());
      item.setType(resource.getType());
      item.setUid(resource.getUid());
    }
    return item;
  }

  /**
   * Returns null for a null user. Each name, phone and email setter on the DTO clears its cached
   * display name.
   */
  private static User buildUser(com.bridato.lcc.cs.model.User user) {
    User user2 = null;
    if (user != null) {
      user2 = new User();
      user2.setEmail(user.getEmail());
      user2.setFirstName(user.getFirstName());
      user2.setLastName(user.getLastName());
      user2.setPhoneNumber(user.getPhoneNumber());
      user2.setUid(user.getUid());
    }
    return user2;
  }

  /**
   * Builds a share DTO, or returns null for null input. Each nested collection is null when its
   * source Vector is null; otherwise it holds only the elements that convertObject turns into the
   * template's class. Members, resources and summary groups go through convertObject's Member,
   * Resource and ResourceSummaryGroup branches.
   */
  public final ShareDescriptionItem buildShare(Share share) {
    ShareDescriptionItem item = null;
    if (share != null) {
      item = new ShareDescriptionItem();
      item.setContentToken(share.getContentToken());
      item.setCreationDate(share.getCreationDate());
      item.setExpirationDate(share.getExpirationDate());
      item.setExpiresIn(share.getExpiresIn());
      item.setInboundLastModifiedDate(share.getInboundLastModifiedDate());
      item.setLastModifiedDate(share.getLastModifiedDate());
      item.setLinks(convertList(share.getLinks(), emptyLink));
      item.setMember(convertList(share.getMembers(), memberTemplate));
      item.setNotificationMessage(share.getNotificationMessage());
      item.setOwner(buildUser(share.getOwner()));
      item.setPermissions(share.getPermissions());
      item.setPublicInviteKey(share.getPublicInviteKey());
      item.setResources(convertList(share.getResources(), resourceTemplate));
      item.setResourcesSummaryGroup(
          convertList(share.getResourceSummaryGroups(), resourceSummaryGroupTemplate));
      item.setSharer(buildUser(share.getSharer()));
      item.setTitle(share.getTitle());
      // Counts are copied only when present, which keeps the DTO defaults and avoids unboxing
      // null.
      if (share.getTotalMemberCount() != null) {
        item.setTotalMemberCount(share.getTotalMemberCount());
      }
      if (share.getTotalResourceCount() != null) {
        item.setTotalResourceCount(share.getTotalResourceCount());
      }
      item.setVisibility(share.getVisibility());
      // A missing viewed flag counts as false, because a null short-circuits the && before the
      // Boolean is unboxed.
      item.setViewedSinceShareLastModified(share.getViewedSinceShareLastModified() != null
          && share.getViewedSinceShareLastModified());
    }
    return item;
  }

  /**
   * Converts one element by its runtime class and returns the result only if dataLikeT is an
   * instance of the result's class. Any other outcome gives null, including a null element or an
   * unknown class. Example: a Member with memberTemplate gives a ShareMemberDescriptionItem, which
   * is kept; the same Member with emptyLink gives null. The casts to T are unchecked, so this
   * class check is what keeps each list to its promised type.
   */
  private <T> T convertObject(Object obj, T dataLikeT) {
    T data = null;
    if (obj instanceof com.bridato.lcc.cs.model.Link) {
      com.bridato.lcc.cs.model.Link link = (com.bridato.lcc.cs.model.Link) obj;
      if (link != null) {
        data = (T) new Link(link.getRel(), link.getHref());
      }
    } else if (obj instanceof com.bridato.lcc.cs.model.Error) {
      data = (T) buildError((com.bridato.lcc.cs.model.Error) obj);
    } else if (obj instanceof Response) {
      data = (T) buildNotificationResponse((Response) obj);
    } else if (obj instanceof Member) {
      Member member = (Member) obj;
      if (member != null) {
        ShareMemberDescriptionItem item = new ShareMemberDescriptionItem();
        item.setContactId(member.getContactId());
        item.setEmail(member.getEmail());
        item.setFirstName(member.getFirstName());
        item.setLastName(member.getLastName());
        item.setGroupId(member.getGroupGuid());
        item.setInviteKey(member.getInviteKey());
        item.setMembershipStatus(member.getMembershipStatus());
        item.setNotificationResponse(buildNotificationResponse(member.getNotificationResponse()));
        item.setPermissions(member.getPermissions());
        item.setPhoneNumber(member.getPhoneNumber());
        // Tags use the String template, so only String elements of the tag Vector survive, and the
        // String branch passes each one through unchanged.
        item.setTags(convertList(member.getTags(), emptyString));
        item.setUid(member.getUid());
        item.setUserUid(member.getUserUid());
        item.setViewedSinceShareLastModified(member.getViewedSinceShareLastModified());
        data = (T) item;
      }
    } else if (obj instanceof Resource) {
      data = (T) buildResource((Resource) obj);
    } else if (obj instanceof com.bridato.lcc.cs.model.ResourceSummaryGroup) {
      com.bridato.lcc.cs.model.ResourceSummaryGroup resourceSummaryGroup =
          (com.bridato.lcc.cs.model.ResourceSummaryGroup) obj;
      if (resourceSummaryGroup != null) {
        ResourceSummaryGroup summaryGroup = new ResourceSummaryGroup();
        summaryGroup.setSubType(resourceSummaryGroup.getSubType());
        // The count is copied only when present. The sample goes through buildResource, so a
        // missing sample stays null.
        if (resourceSummaryGroup.getCount() != null) {
          summaryGroup.setCount(resourceSummaryGroup.getCount());
        }
        summaryGroup.setSample(buildResource(resourceSummaryGroup.getSample()));
        summaryGroup.setType(resourceSummaryGroup.getType());
        data = (T) summaryGroup;
      }
    } else if (obj instanceof String) {
      data = (T) obj;
    } else {
      // Unknown element classes are logged at debug level and become null, which convertList
      // skips.
      log.debug("CsDtoBuilder", "not implemented: %s", obj);
    }
    // Only hand back results whose class matches the template's class
    if (data != null && dataLikeT != null && data.getClass().isInstance(dataLikeT)) {
      return data;
    }
    return null;
  }

  /**
   * Returns null for a null Vector but an empty list for an empty one. Elements that convert to
   * null are skipped, so the result can be shorter than the input. Example: a Vector holding two
   * links and a null, converted with emptyLink, gives a list of two Links.
   */
  private <V> List<V> convertList(Vector csList, V dataLikeT) {
    List<V> list = null;
    if (csList != null) {
      list = new ArrayList<V>();
      for (Object obj : csList) {
        Object data = convertObject(obj, dataLikeT);
        if (data != null) {
          list.add((V) data);
        }
      }
    }
    return list;
  }

  /**
   * Maps a GUI item to the type strings the group predicates compare. Checks run in order: folder,
   * group item as "playlist", contact, group. Anything else, including null, counts as "file".
   */
  public static String getItemTypeName(DescriptionItem item) {
    return (item instanceof FolderDescriptionItem) ?
        "folder" :
        (item instanceof GroupDescriptionItem) ?
            "playlist" :
            (item instanceof ContactsDescriptionItem) ?
                "contact" : (item instanceof GroupsDescriptionItem) ? "group" : "file";
  }

  /**
   * Gives the subtype for picture, movie, song and document items and for picture-album,
   * video-playlist and music-playlist groups. Any other item or group kind, and null, gives null.
   * Example: a group of type VIDEO_PLAYLIST gives "video", which together with getItemTypeName's
   * "playlist" is the pair isVideoPlaylistGroup accepts.
   */
  public static String getItemSubTypeName(DescriptionItem item) {
    if (item instanceof PictureDescriptionItem) {
      return "image";
    } else if (item instanceof MovieDescriptionItem) {
      return "video";
    } else if (item instanceof SongDescriptionItem) {
      return "audio";
    } else if (item instanceof DocumentDescriptionItem) {
      return documentSubType;
    } else if (item instanceof GroupDescriptionItem) {
      if (GroupDescriptionItemType.PICTURE_ALBUM == ((GroupDescriptionItem) item).getGroupDescriptionItemType()) {
        return "image";
      } else if (GroupDescriptionItemType.VIDEO_PLAYLIST == ((GroupDescriptionItem) item).getGroupDescriptionItemType()) {
        return "video";
      } else if (GroupDescriptionItemType.MUSIC_PLAYLIST == ((GroupDescriptionItem) item).getGroupDescriptionItemType()) {
        return "audio";
      }
    }
    return null;
  }

  /**
   * Each predicate compares the group's type, and where given its subtype, with fixed strings
   * while ignoring case, so type "FILE" with subtype "Image" passes isImageFileGroup. A null group
   * throws, because its getters are called directly.
   */
  public static boolean isFolderGroup(ResourceGroup group) {
    return "folder".equalsIgnoreCase(group.getType());
  }

  public static boolean isFileGroup(ResourceGroup group) {
    return "file".equalsIgnoreCase(group.getType());
  }

  public static boolean isContactGroup(ResourceGroup group) {
    return "contact".equalsIgnoreCase(group.getType());
  }

  public static boolean isGroupsGroup(ResourceGroup group) {
    return "group".equalsIgnoreCase(group.getType());
  }

  public static boolean isImageFileGroup(ResourceGroup group) {
    return "file".equalsIgnoreCase(group.getType()) &&
        "image".equalsIgnoreCase(group.getSubType());
  }

  public static boolean isVideoFileGroup(ResourceGroup group) {
    return "file".equalsIgnoreCase(group.getType()) &&
        "video".equalsIgnoreCase(group.getSubType());
  }

  public static boolean isAudioFileGroup(ResourceGroup group) {
    return "file".equalsIgnoreCase(group.getType()) &&
        "audio".equalsIgnoreCase(group.getSubType());
  }

  public static boolean isDocumentFileGroup(ResourceGroup group) {
    return "file".equalsIgnoreCase(group.getType()) && documentSubType == group.getSubType();
  }

  public static boolean isImagePlaylistGroup(ResourceGroup group) {
    return "playlist".equalsIgnoreCase(group.getType()) &&
        "image".equalsIgnoreCase(group.getSubType());
  }

  public static boolean isVideoPlaylistGroup(ResourceGroup group) {
    return "playlist".equalsIgnoreCase(group.getType()) &&
        "video".equalsIgnoreCase(group.getSubType());
  }

  public static boolean isAudioPlaylistGroup(ResourceGroup group) {
    return "playlist".equalsIgnoreCase(group.getType()) &&
        "audio".equalsIgnoreCase(group.getSubType());
  }

  /**
   * The names the share screens use for the predicates above, on a resource or a group.
   */
  public static boolean isFolder(ResourceGroup group) {
    return isFolderGroup(group);
  }

  public static boolean isFolderResource(ResourceGroup resource) {
    return isFolderGroup(resource);
  }

  public static boolean isContacts(ResourceGroup group) {
    return isContactGroup(group);
  }

  public static boolean isGroups(ResourceGroup group) {
    return isGroupsGroup(group);
  }

  public static boolean isPictures(ResourceGroup group) {
    return isImageFileGroup(group);
  }

  public static boolean isPicture(ResourceGroup resource) {
    return isImageFileGroup(resource);
  }

  public static boolean isVideos(ResourceGroup group) {
    return isVideoFileGroup(group);
  }

  public static boolean isMovie(ResourceGroup resource) {
    return isVideoFileGroup(resource);
  }

  public static boolean isSongs(ResourceGroup group) {
    return isAudioFileGroup(group);
  }

  public static boolean isSong(ResourceGroup resource) {
    return isAudioFileGroup(resource);
  }

  public static boolean isDocuments(ResourceGroup group) {
    return isDocumentFileGroup(group);
  }

  public static boolean isDocument(ResourceGroup resource) {
    return isDocumentFileGroup(resource);
  }

  public static boolean isPictureAlbums(ResourceGroup group) {
    return isImagePlaylistGroup(group);
  }

  public static boolean isPictureAlbum(ResourceGroup resource) {
    return isImagePlaylistGroup(resource);
  }

  public static boolean isVideoPlaylists(ResourceGroup group) {
    return isVideoPlaylistGroup(group);
  }

  public static boolean isVideoCollection(ResourceGroup resource) {
    return isVideoPlaylistGroup(resource);
  }

  public static boolean isSongPlaylists(ResourceGroup group) {
    return isAudioPlaylistGroup(group);
  }

  public static boolean isPlaylist(ResourceGroup resource) {
    return isAudioPlaylistGroup(resource);
  }

  /**
   * The summary-group names used by the share details screen. A files summary is any "file" group;
   * the screen has already taken the image, video and audio ones.
   */
  public static boolean isFoldersSummary(ResourceGroup group) {
    return isFolderGroup(group);
  }

  public static boolean isContactsSummary(ResourceGroup group) {
    return isContactGroup(group);
  }

  public static boolean isGroupsSummary(ResourceGroup group) {
    return isGroupsGroup(group);
  }

  public static boolean isPicturesSummary(ResourceGroup group) {
    return isImageFileGroup(group);
  }

  public static boolean isVideosSummary(ResourceGroup group) {
    return isVideoFileGroup(group);
  }

  public static boolean isSongsSummary(ResourceGroup group) {
    return isAudioFileGroup(group);
  }

  public static boolean isFilesSummary(ResourceGroup group) {
    return isFileGroup(group);
  }

  public static boolean isAlbumsSummary(ResourceGroup group) {
    return isImagePlaylistGroup(group);
  }

  public static boolean isVideoPlaylistsSummary(ResourceGroup group) {
    return isVideoPlaylistGroup(group);
  }

  public static boolean isSongPlaylistsSummary(ResourceGroup group) {
    return isAudioPlaylistGroup(group);
  }

  /**
   * True for a "file" or "playlist" type whose subtype is image, video or audio. The type and
   * "image" checks ignore case; "video" and "audio" must match exactly.
   */
  public static boolean isMediaGroup(ResourceGroup group) {
    return ("file".equalsIgnoreCase(group.getType()) ||
        "playlist".equalsIgnoreCase(group.getType())) &&
        ("image".equalsIgnoreCase(group.getSubType()) ||
            "video".equals(group.getSubType()) ||
            "audio".equals(group.getSubType()));
  }

  /**
   * Maps the query's typeOfItem to a resource type. The eight single-media kinds give "file", the
   * two folder kinds "folder", and the six album and playlist kinds "playlist"; the contacts and
   * groups kinds give "contact" and "group". Any other value, including null, gives null. Matching
   * is exact and case-sensitive, so each string must be spelled as listed, including the WITH_ME
   * forms.
   */
  public static String getResourceTypeFromQuery(ShareResourcesQueryDto query) {
    return "PICTURE_SHARE_BY_ME".equals(query.getTypeOfItem()) ||
        "VIDEO_SHARE_BY_ME".equals(query.getTypeOfItem()) ||
        "SONG_SHARE_BY_ME".equals(query.getTypeOfItem()) ||
        "DOCUMENT_SHARE_BY_ME".equals(query.getTypeOfItem()) ||
        "PICTURE_SHRE_WITH_ME".equals(query.getTypeOfItem()) ||
        "VIDEO_SHRE_WITH_ME".equals(query.getTypeOfItem()) ||
        "SONG_SHRE_WITH_ME".equals(query.getTypeOfItem()) ||
        "DOCUMENT_SHRE_WITH_ME".equals(query.getTypeOfItem()) ?
        "file" : "FOLDERS_SHARE_BY_ME".equals(query.getTypeOfItem()) ||
        "FOLDERS_SHRE_WITH_ME".equals(query.getTypeOfItem()) ?
        "folder" : "PICTURE_ALBUMS_SHARE_BY_ME".equals(query.getTypeOfItem()) ||
        "VIDEO_PLAYLIST_SHARE_BY_ME".equals(query.getTypeOfItem()) ||
        "SONG_PLAYLIST_SHARE_BY_ME".equals(query.getTypeOfItem()) ||
        "PICTURE_ALBUMS_SHRE_WITH_ME".equals(query.getTypeOfItem()) ||
        "VIDEO_PLAYLIST_SHRE_WITH_ME".equals(query.getTypeOfItem()) ||
        "SONG_PLAYLIST_SHRE_WITH_ME".equals(query.getTypeOfItem()) ?
        "playlist" : "CONTACTS_SHRE_WITH_ME".equals(query.getTypeOfItem()) ? "contact"
            : "GROUPS_SHRE_WITH_ME".equals(query.getTypeOfItem()) ? "group" : null;
  }

  /**
   * Counterpart to getResourceTypeFromQuery. Picture kinds give "image", video kinds "video" and
   * song kinds "audio"; document kinds give documentSubType and folder kinds their own fixed
   * value. Anything else gives null. Example: "VIDEO_PLAYLIST_SHRE_WITH_ME" gives "playlist" there
   * and "video" here, which is the pair isVideoPlaylistGroup accepts.
   */
  public static String getResourceSubTypeFromQuery(ShareResourcesQueryDto query) {
    return "PICTURE_SHARE_BY_ME".equals(query.getTypeOfItem()) ||
        "PICTURE_ALBUMS_SHARE_BY_ME".equals(query.getTypeOfItem()) ||
        "PICTURE_SHRE_WITH_ME".equals(query.getTypeOfItem()) ||
        "PICTURE_ALBUMS_SHRE_WITH_ME".equals(query.getTypeOfItem()) ?
        "image" : "VIDEO_SHARE_BY_ME".equals(query.getTypeOfItem()) ||
        "VIDEO_PLAYLIST_SHARE_BY_ME".equals(query.getTypeOfItem()) ||
        "VIDEO_SHRE_WITH_ME".equals(query.getTypeOfItem()) ||
        "VIDEO_PLAYLIST_SHRE_WITH_ME".equals(query.getTypeOfItem()) ?
        "video" : "SONG_SHARE_BY_ME".equals(query.getTypeOfItem()) ||
        "SONG_PLAYLIST_SHARE_BY_ME".equals(query.getTypeOfItem()) ||
        "SONG_SHRE_WITH_ME".equals(query.getTypeOfItem()) ||
        "SONG_PLAYLIST_SHRE_WITH_ME".equals(query.getTypeOfItem()) ?
        "audio" : "DOCUMENT_SHARE_BY_ME".equals(query.getTypeOfItem()) ||
        "DOCUMENT_SHRE_WITH_ME".equals(query.getTypeOfItem()) ?
        documentSubType : "FOLDERS_SHARE_BY_ME".equals(query.getTypeOfItem()) ||
        "FOLDERS_SHRE_WITH_ME".equals(query.getTypeOfItem()) ? "" : null;
  }
}
