/*
 * Turns item-type strings such as "PICTURE", "SONG_WITH_SPECIFIC_ALBUM" or the share types into
 * query DTOs for list screens, and answers yes/no questions about those strings. buildQuery picks
 * the DTO subclass from which search and share arguments are non-null. applySorting then sets the
 * type, a sort field and direction, and the mode on that DTO. The timeline and song-group builders
 * derive follow-up queries from the items the user selected. Most predicates are static string
 * tests; the instance methods differ in needing DateHelper for date field names and date ranges,
 * or OfflineModeManager. Type comparisons are written as "CONSTANT".equals(value), so a null type
 * matches nothing.
 */
package com.bridato.syncdrive.android.model.gui.fragments;

import android.content.Intent;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.RangeInfoDto;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem.TimelineType;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.PathListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SearchQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareResourcesQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SongGroupsQueryDto;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.timeline.DateHelper;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One injected instance serves all callers; its only fields are the three final collaborators set
 * in the constructor.
 */
@Singleton
public class QueryLogicHelper {

    /**
     * Receives every debug and warning line written here, each tagged "FragmentQueryLogicHelper".
     */
    private final Log log;

    /**
     * Supplies the picture and video date field names used as sort and summary fields, and builds
     * the date-range string for timeline queries.
     */
    private final DateHelper dateHelper;

    /**
     * Read only by isAllowedInOfflineMode, and through it by isMultiSelectType.
     */
    private final OfflineModeManager offlineModeManager;

    /**
     * Constructor.
     *
     * @param offlineModeManager      manager for offline behavior.
     * @param log                     logger instance.
     * @param dateHelper              helper for date related operations.
     */
    @Inject
    public QueryLogicHelper(OfflineModeManager offlineModeManager, Log log, DateHelper dateHelper) {
        this.offlineModeManager = offlineModeManager;
        this.log = log;
        this.dateHelper = dateHelper;
    }

    /**
     * Makes a new query that keeps the source's type, sorting, names, repo, mode, page size and
     * end item. A SearchQueryDto goes through its copy constructor. Any other subclass, such as
     * PathListQueryDto or ShareResourcesQueryDto, becomes a plain ListQueryDto, so the path or
     * share fields it held are not in the copy. The setters below do not copy the summary field,
     * range info or date range. A null argument fails at getTypeOfItem.
     */
    public static ListQueryDto copyQuery(ListQueryDto pQuery) {

        ListQueryDto newQuery = null;
        if (pQuery instanceof SearchQueryDto) {
            newQuery = new SearchQueryDto((SearchQueryDto) pQuery);
        } else {
            newQuery = new ListQueryDto();
        }
        newQuery.setTypeOfItem(pQuery.getTypeOfItem());
        newQuery.setSorting(pQuery.getSorting());
        newQuery.setCollectionName(pQuery.getCollectionName());
        newQuery.setAlbumName(pQuery.getAlbumName());
        newQuery.setArtistName(pQuery.getArtistName());
        // The start item is reset to 1 rather than copied, while the end item is kept. The copy
        // therefore asks for everything from the first item up to the original's end item.
        newQuery.setStartItem(1);
        newQuery.setEndItem(pQuery.getEndItem());
        newQuery.setGenreName(pQuery.getGenreName());
        newQuery.setRepoName(pQuery.getRepoName());
        newQuery.setMode(pQuery.getMode());
        newQuery.setPageSize(pQuery.getPageSize());

        return newQuery;
    }

    /**
     * The DTO subclass is chosen in this order. A non-null search term gives a SearchQueryDto
     * built on an empty QueryDto. Otherwise a non-null search path gives a PathListQueryDto.
     * Otherwise a specific-share type, the same four-way test as isSpecificShareQuery, gives a
     * ShareResourcesQueryDto filled from the share arguments. Anything else gives a plain
     * ListQueryDto. The result's type of item is not set here; applySorting is the method in this
     * class that sets it. pMode is read only as the sort-mode index for month timelines.
     */
    public final ListQueryDto buildQuery(final int pMode,
                                    String pTypeOfItem,
                                    final String pSummaryField,
                                    final String pSearchTerm,
                                    final String pSearchPath,
                                    final String pSearchRepo,
                                    final String pShareUid,
                                    final String pShareServer,
                                    final String pShareLocation,
                                    final String pSubFolderLink,
                                    final String pMediaServer,
                                    final String pDvServer) {
        ListQueryDto query;
        // A search term wins over a search path: when both are given, the path only goes into the
        // SearchQueryDto as its search path.
        if (pSearchTerm != null) {
            query = new SearchQueryDto(new QueryDto(), pSearchTerm, pSearchPath, pSearchRepo);
            if ("SONG_WITH_SPECIFIC_ALBUM".equals(pTypeOfItem)
                    || "ALBUM_WITH_SPECIFIC_ARTIST".equals(pTypeOfItem)
                    || "SONG_WITH_SPECIFIC_ARTIST".equals(pTypeOfItem)
                    || "SONG_WITH_SPECIFIC_GENRE".equals(pTypeOfItem) || "SONG_WITH_SPECIFIC_PLAYLIST"
                    .equals(pTypeOfItem)) {
                // This changes only the local pTypeOfItem, which is read afterwards only by the
                // timeline tests below; the query object is not touched.
                pTypeOfItem = "SONG";
            }
        } else if (pSearchPath != null) {
            query = new PathListQueryDto(pSearchPath);
        } else if (isSpecificShareByMeQuery(pTypeOfItem) || isSpecificShareWithMeQuery(pTypeOfItem)
                || "FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(pTypeOfItem) || "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(pTypeOfItem)) {
            query = new ShareResourcesQueryDto();
            ((ShareResourcesQueryDto) query).setShareUid(pShareUid);
            ((ShareResourcesQueryDto) query).setServer(pShareServer);
            ((ShareResourcesQueryDto) query).setShareLocation(pShareLocation);
            ((ShareResourcesQueryDto) query).setMediaServer(pMediaServer);
            ((ShareResourcesQueryDto) query).setSubFolderLink(pSubFolderLink);
            ((ShareResourcesQueryDto) query).setDvServer(pDvServer);
        } else {
            query = new ListQueryDto();
        }
        // Month timelines get range info built from the three fixed strings, plus a summary field
        // from setTimelineSummaryField. For example, pMode 1 with MONTH_TIMELINE_IMAGES gives the
        // picture date field, and pMode 0 gives "versionCreated".
        if ("MONTH_TIMELINE_IMAGES".equals(pTypeOfItem) || "MONTH_TIMELINE_VIDEOS".equals(pTypeOfItem)) {
            RangeInfoDto tRangeInfoDto = new RangeInfoDto("+1MONTH", "NOW/YEAR-2100YEARS",
                    "NOW/MONTH+3000YEARS");
            query.setRangeInfo(tRangeInfoDto);
            setTimelineSummaryField(pTypeOfItem, query, pMode);
        } else if (isTimelineQuery(pTypeOfItem)) {
            query.setSummaryField(pSummaryField);
        }

        return query;
    }

    /**
     * First tests whether the type belongs to a fixed set: picture, video, song, music-browse and
     * share types plus several named ones. When the manager reports offline mode as unavailable,
     * membership alone decides. When offline mode is available, a member type also needs the app
     * not to be in offline mode. For example, "DOCUMENT" gives false while the app is offline and
     * true otherwise. A type that none of these tests match is false in every state.
     */
    public final boolean isAllowedInOfflineMode(String pTypeOfItem) {
        boolean isAllowedInOfflineMode =
                isPictureQuery(pTypeOfItem) || isVideoQuery(pTypeOfItem) || isSongQuery(pTypeOfItem)
                        || isMusicBrowseQuery(pTypeOfItem) || QueryDto.isShareSelectedRelatedQuery(pTypeOfItem)
                        || isPictureOrVideoShareByMeQuery(pTypeOfItem) ||
                        isShareByMeQuery(pTypeOfItem)
                        || isShareWithMeQuery(pTypeOfItem) || isSpecificShareWithMeQuery(pTypeOfItem)
                        || isSpecificShareByMeQuery(pTypeOfItem)
                        || "PLAYLISTS".equals(pTypeOfItem) || "DOCUMENT".equals(pTypeOfItem) || "DOCUMENT_FAVORITES"
                        .equals(pTypeOfItem) || "ALL".equals(pTypeOfItem) || "SONG_WITH_SPECIFIC_PLAYLIST".equals(pTypeOfItem)
                        ||
                        "CONTACTS_SHRE_WITH_ME".equals(pTypeOfItem) || "GROUPS_SHRE_WITH_ME".equals(pTypeOfItem)
                        || "FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(pTypeOfItem) || "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(pTypeOfItem)
                        ||
                        "SONG_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(pTypeOfItem);

        if (!offlineModeManager.isOfflineModeAvailable()) {
            return isAllowedInOfflineMode;
        } else {
            return isAllowedInOfflineMode && !offlineModeManager.isAppInOfflineMode();
        }
    }

    /**
     * The same two types that make buildQuery attach range info and a timeline summary field.
     */
    public static boolean isMonthTimelineQuery(String pTypeOfItem) {
        return "MONTH_TIMELINE_IMAGES".equals(pTypeOfItem) || "MONTH_TIMELINE_VIDEOS".equals(pTypeOfItem);
    }

    /**
     * These are exactly the two types that buildTimelineQuery produces, so a query it returns
     * passes this test.
     */
    public static boolean isTimelineQuery(String pTypeOfItem) {
        return "PICTURES_WITH_SPECIFIC_TIMELINE".equals(pTypeOfItem) ||
                "MOVIES_WITH_SPECIFIC_TIMELINE".equals(pTypeOfItem);
    }

    /**
     * Both timeline forms count as video, so MONTH_TIMELINE_VIDEOS passes both this test and
     * isMonthTimelineQuery.
     */
    public static boolean isVideoQuery(String pTypeOfItem) {
        return "MONTH_TIMELINE_VIDEOS".equals(pTypeOfItem) || "MOVIES_WITH_SPECIFIC_TIMELINE".equals(pTypeOfItem) ||
                "MOVIE".equals(pTypeOfItem) ||
                "VIDEO_FAVORITES".equals(pTypeOfItem) || "COLLECTIONS".equals(pTypeOfItem) || "MOVIES_WITH_SPECIFIC_COLLECTION".equals(pTypeOfItem) ||
                "VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(pTypeOfItem);
    }

    /**
     * Covers the album list itself ("PICTURE_ALBUMS") as well as pictures inside one album,
     * timelines, favorites and the selected-album form.
     */
    public static boolean isPictureQuery(String pTypeOfItem) {
        return "MONTH_TIMELINE_IMAGES".equals(pTypeOfItem) || "PICTURES_WITH_SPECIFIC_TIMELINE".equals(pTypeOfItem) ||
                "PICTURE".equals(pTypeOfItem) ||
                "PICTURE_FAVORITES".equals(pTypeOfItem) || "PICTURES_WITH_SPECIFIC_ALBUM".equals(pTypeOfItem) || "PICTURE_ALBUMS".equals(pTypeOfItem) ||
                "PICTURE_WITH_SPECIFIC_ALBUM_SELECTED".equals(pTypeOfItem);
    }

    /**
     * Only the four per-media favorites types; the bare "FAVORITES" type is tested by
     * isFavoritesType instead.
     */
    public static boolean isFavoritesQuery(String pTypeOfItem) {
        return "PICTURE_FAVORITES".equals(pTypeOfItem) || "VIDEO_FAVORITES".equals(pTypeOfItem) || "DOCUMENT_FAVORITES".equals(pTypeOfItem) || "SONG_FAVORITES".equals(pTypeOfItem);
    }

    /**
     * Takes the whole query because one case needs a second field: "ALBUMS" counts only when an
     * artist name is set, so the full album list is false while the albums of one artist are true.
     * "ALL" also counts. A null query throws at getTypeOfItem.
     */
    public static boolean isSongListQuery(ListQueryDto pQuery) {
        String tTypeOfItem = pQuery.getTypeOfItem();
        return "SONG_WITH_SPECIFIC_ALBUM".equals(tTypeOfItem) || "SONG_WITH_SPECIFIC_ARTIST".equals(tTypeOfItem)
                || "SONG_WITH_SPECIFIC_GENRE".equals(tTypeOfItem) || "SONG_WITH_SPECIFIC_PLAYLIST".equals(tTypeOfItem)
                || "ALBUM_WITH_SPECIFIC_ARTIST".equals(tTypeOfItem) || "ALL".equals(tTypeOfItem) ||
                ("ALBUMS".equals(tTypeOfItem) && pQuery.getArtistName() != null);
    }

    public static boolean isDocumentQuery(String pTypeOfItem) {
        return "DOCUMENT".equals(pTypeOfItem);
    }

    /**
     * The boolean gates the type test: with false the result is false for every type.
     */
    public static boolean isPictureAlbumQuery(boolean pSupportedPlaylist, String pTypeOfItem) {
        return pSupportedPlaylist && "PICTURE_ALBUMS".equals(pTypeOfItem);
    }

    /**
     * Gated like isPictureAlbumQuery; the four plain media lists match only when the flag is true.
     */
    public static boolean isMediaItemQuery(boolean pSupportedPlaylist, String pTypeOfItem) {
        return pSupportedPlaylist && ("PICTURE".equals(pTypeOfItem) || "MOVIE".equals(pTypeOfItem) || "SONG".equals(
                pTypeOfItem) || "DOCUMENT".equals(pTypeOfItem));
    }

    /**
     * Gated like isPictureAlbumQuery, for the video collection list.
     */
    public static boolean isCollectionQuery(boolean pSupportedPlaylist, String pTypeOfItem) {
        return pSupportedPlaylist && "COLLECTIONS".equals(pTypeOfItem);
    }

    /**
     * A picker over albums, collections or playlists picks whole containers, so items cannot be
     * selected in it.
     */
    public static boolean isSelectionDisabled(boolean pPicker, String pTypeOfItem) {
        return isPictureAlbumQuery(pPicker, pTypeOfItem) || isCollectionQuery(pPicker, pTypeOfItem)
                || isPlaylistQuery(pPicker, pTypeOfItem);
    }

    /**
     * The user's own albums: picture albums, video collections and playlists.
     */
    public static boolean isAlbumsQuery(String pTypeOfItem) {
        // These are the same three types isContainerQuery checks, but this version takes the bare
        // string and needs no null guard.
        return "PICTURE_ALBUMS".equals(pTypeOfItem) || "COLLECTIONS".equals(pTypeOfItem)
                || "PLAYLISTS".equals(pTypeOfItem);
    }

    /**
     * Unlike isAnySongQuery, this leaves out SONG_WITH_SPECIFIC_PLAYLIST. isAllowedInOfflineMode
     * and resolveQueryType therefore name that type separately.
     */
    public static boolean isSongQuery(String pTypeOfItem) {
        return "SONG".equals(pTypeOfItem) || "SONG_FAVORITES".equals(pTypeOfItem) || "SONG_WITH_SPECIFIC_ALBUM".equals(pTypeOfItem) ||
                "SONG_WITH_SPECIFIC_ARTIST".equals(pTypeOfItem) || "SONG_WITH_SPECIFIC_GENRE".equals(pTypeOfItem);
    }

    /**
     * The three music browse lists; their entries are groups of songs rather than songs.
     */
    public static boolean isMusicBrowseQuery(String pTypeOfItem) {
        return "ALBUMS".equals(pTypeOfItem) || "ARTISTS".equals(pTypeOfItem) || "GENRES".equals(pTypeOfItem);
    }

    /**
     * Mixes the browse lists, all songs and one playlist's songs, but not songs of one album,
     * artist or genre.
     */
    public static boolean isMusicListQuery(String pTypeOfItem) {
        return "ARTISTS".equals(pTypeOfItem) || "ALBUMS".equals(pTypeOfItem) || "SONG".equals(pTypeOfItem) ||
                "GENRES".equals(pTypeOfItem) || "SONG_WITH_SPECIFIC_PLAYLIST".equals(pTypeOfItem);
    }

    /**
     * Passes the type straight to QueryDto's own test.
     */
    public static boolean isShareSelectedQuery(String pTypeOfItem) {
        return QueryDto.isShareSelectedRelatedQuery(pTypeOfItem);
    }

    /**
     * The types whose action mode selects several items and acts on the selection: DataViewFragment's name for the
     * check its twin CursorDataViewFragment makes at the same places as isAllowedInOfflineMode.
     */
    public final boolean isMultiSelectType(String pTypeOfItem) {
        // Because this defers to isAllowedInOfflineMode, its answer for the same type can change
        // when the app enters or leaves offline mode.
        return isAllowedInOfflineMode(pTypeOfItem);
    }

    /**
     * Only the plain picture and video forms of share-by-me; album, playlist and specific-item
     * shares are left out.
     */
    public static boolean isPictureOrVideoShareByMeQuery(String pTypeOfItem) {
        return "PICTURE_SHARE_BY_ME".equals(pTypeOfItem) || "VIDEO_SHARE_BY_ME".equals(pTypeOfItem);
    }

    /**
     * All six song-list types, including one playlist's songs and song favorites.
     */
    public static boolean isAnySongQuery(String pTypeOfItem) {
        return "SONG".equals(pTypeOfItem) || "SONG_WITH_SPECIFIC_ARTIST".equals(pTypeOfItem) ||
                "SONG_WITH_SPECIFIC_ALBUM".equals(pTypeOfItem) || "SONG_WITH_SPECIFIC_GENRE".equals(pTypeOfItem)
                || "SONG_WITH_SPECIFIC_PLAYLIST".equals(pTypeOfItem) || "SONG_FAVORITES".equals(pTypeOfItem);
    }

    public static boolean isSongPlaylistQuery(String pTypeOfItem) {
        return "SONG_WITH_SPECIFIC_PLAYLIST".equals(pTypeOfItem);
    }

    /**
     * Gated like isPictureAlbumQuery, for the playlist list.
     */
    public static boolean isPlaylistQuery(boolean pSupportedPlaylist, String pTypeOfItem) {
        return pSupportedPlaylist && "PLAYLISTS".equals(pTypeOfItem);
    }

    /**
     * A null query or a null type gives false rather than throwing. It is an instance method
     * although it reads no field.
     */
    public final boolean isContainerQuery(QueryDto pQuery) {
        return pQuery != null && pQuery.getTypeOfItem() != null && ("PLAYLISTS".equals(
                pQuery.getTypeOfItem()) || "PICTURE_ALBUMS".equals(pQuery.getTypeOfItem()) || "COLLECTIONS".equals(
                pQuery.getTypeOfItem()));
    }

    /**
     * Matches the contents of one album, collection or playlist, the counterparts of the
     * containers that isContainerQuery matches; a null query or type gives false.
     */
    public static boolean isSpecificAlbumOrPlaylistQuery(QueryDto pQuery) {
        return pQuery != null && pQuery.getTypeOfItem() != null && ("PICTURES_WITH_SPECIFIC_ALBUM".equals(
                pQuery.getTypeOfItem()) || "MOVIES_WITH_SPECIFIC_COLLECTION".equals(
                pQuery.getTypeOfItem()) || "SONG_WITH_SPECIFIC_PLAYLIST".equals(pQuery.getTypeOfItem()));
    }

    public static boolean isBuddiesQuery(String pTypeOfItem) {
        return "BUDDIES".equals(pTypeOfItem);
    }

    public static boolean isGroupsQuery(String pTypeOfItem) {
        return "GROUPS".equals(pTypeOfItem);
    }

    /**
     * The bare "FAVORITES" type, distinct from the per-media types in isFavoritesQuery.
     */
    public static boolean isFavoritesType(String itemType) {
        return "FAVORITES".equals(itemType);
    }

    public static boolean isContactsQuery(String pTypeOfItem) {
        return "CONTACTS".equals(pTypeOfItem);
    }

    /**
     * Sets the type, a new sort and the mode on pQuery, replacing any sort it had. A non-empty
     * pSortField always wins, with pSortType or "desc" when that is empty. Otherwise the first
     * type branch that matches supplies a default. Multi-field sorts pair fields with directions
     * by position in comma lists: SONG_WITH_SPECIFIC_ALBUM sorts by track, then title, then name,
     * each ascending.
     */
    public final void applySorting(ListQueryDto pQuery,
                              String pTypeOfItem,
                              String pSortField,
                              String pSortType,
                              final int pMode) {
        pQuery.setTypeOfItem(pTypeOfItem);
        SortInfoDto tSortingInfo = new SortInfoDto();
        // TextUtils.isEmpty treats null and "" alike. For example, ("size", null) gives size
        // descending, and ("", "asc") ignores the direction and falls to the type defaults.
        if (!TextUtils.isEmpty(pSortField)) {
            tSortingInfo.setField(pSortField);
            if (!TextUtils.isEmpty(pSortType)) {
                tSortingInfo.setSortType(pSortType);
            } else {
                tSortingInfo.setSortType("desc");
            }
        } else if ("RECENT".equals(pTypeOfItem)) {
            tSortingInfo.setField("versionCreated");
            tSortingInfo.setSortType("desc");
        } else if ("ALL".equals(pTypeOfItem) && !(pQuery instanceof SearchQueryDto)) {
            tSortingInfo.setField("versionCreated");
            tSortingInfo.setSortType("desc");
        } else if ("SONG".equals(pTypeOfItem) || "SONG_WITH_SPECIFIC_PLAYLIST".equals(pTypeOfItem)
                || "SONG_FAVORITES".equals(pTypeOfItem) || "SONG_WITH_SPECIFIC_GENRE".equals(pTypeOfItem)) {
            tSortingInfo.setField("title,name");
            tSortingInfo.setSortType("asc,asc");
        } else if ("SONG_WITH_SPECIFIC_ALBUM".equals(pTypeOfItem)) {
            tSortingInfo.setField("track,title,name");
            tSortingInfo.setSortType("asc,asc,asc");
        } else if ("PICTURE_ALBUMS".equals(pTypeOfItem) || "COLLECTIONS".equals(pTypeOfItem)) {
            tSortingInfo.setField("name");
            tSortingInfo.setSortType("asc");
        } else if ("PICTURE".equals(pTypeOfItem) || "PICTURE_FAVORITES".equals(pTypeOfItem)) {
            // The field name comes from DateHelper, so changing its picture date field changes
            // this sort and the timeline sorts alike.
            tSortingInfo.setField(dateHelper.getPictureDateField());
            tSortingInfo.setSortType("desc");
        } else if ("PICTURES_WITH_SPECIFIC_ALBUM".equals(pTypeOfItem) || "MOVIES_WITH_SPECIFIC_COLLECTION".equals(
                pTypeOfItem)) {
            tSortingInfo.setField("versionCreated");
            tSortingInfo.setSortType("desc");
        } else if ("PICTURES_WITH_SPECIFIC_TIMELINE".equals(pTypeOfItem)) {
            tSortingInfo.setField(dateHelper.getPictureDateField());
            tSortingInfo.setSortType("desc");
        } else if ("MOVIE".equals(pTypeOfItem) || "VIDEO_FAVORITES".equals(pTypeOfItem)) {
            tSortingInfo.setField(dateHelper.getVideoDateField());
            tSortingInfo.setSortType("desc");
        }
        else if ("MOVIES_WITH_SPECIFIC_TIMELINE".equals(pTypeOfItem)) {
            tSortingInfo.setField(dateHelper.getVideoDateField());
            tSortingInfo.setSortType("desc");
        } else if ("DOCUMENT".equals(pTypeOfItem) || "DOCUMENT_FAVORITES".equals(pTypeOfItem)) {
            tSortingInfo.setField("versionCreated");
            tSortingInfo.setSortType("desc");
        } else {
            tSortingInfo.setField("name");
            tSortingInfo.setSortType("asc");
        }
        pQuery.setSorting(tSortingInfo);
        pQuery.setMode(pMode);
    }

    /**
     * Adds getNumberOfElements over every item. For example, items holding 3 and 5 elements give
     * 8. An empty list gives 0, a null list throws, and an int sum past its maximum wraps without
     * notice.
     */
    public static int countElements(final List<DescriptionItem> pSelectedItems) {
        int elementsSum = 0;
        for (DescriptionItem tItem : pSelectedItems) {
            elementsSum += tItem.getNumberOfElements();
        }
        return elementsSum;
    }

    /**
     * Adds getNumberOfElements over every item in list order; 0 for an empty list, and a null list
     * throws.
     */
    public static int sumElementCounts(final List<DescriptionItem> pItems) {
        int sum = 0;
        for (DescriptionItem tItem : pItems) {
            sum += tItem.getNumberOfElements();
        }
        return sum;
    }

    /**
     * The first selected item decides photos versus videos and supplies the collection name. The
     * list must be non-empty and its first element a TimeLineDescriptionItem, or the get or the
     * cast throws. From pQuery only the summary field is read. It becomes both the new summary
     * field and the sort field, descending. If it is empty, applySorting falls back to
     * DateHelper's picture or video date field. The collection names of all selected items, in
     * list order, go to buildDateRange.
     */
    public final ListQueryDto buildTimelineQuery(final ListQueryDto pQuery, final int pMode,
            final List<DescriptionItem> pSelectedItems) {
        boolean isPhotos = TimelineType.PHOTOS == ((TimeLineDescriptionItem) pSelectedItems.get(0)).getType();
        TimeLineDescriptionItem tTimelineDescription = (TimeLineDescriptionItem) pSelectedItems.get(0);
        ListQueryDto rTimelineQueryDto = new ListQueryDto();
        String tTimelineType = isPhotos ? "PICTURES_WITH_SPECIFIC_TIMELINE" : "MOVIES_WITH_SPECIFIC_TIMELINE";
        String tTimelineOrderField = tTimelineDescription.getCollectionName();
        String tSummaryField = pQuery.getSummaryField();
        rTimelineQueryDto.setSummaryField(tSummaryField);
        applySorting(rTimelineQueryDto, tTimelineType, tSummaryField, "desc", pMode);
        rTimelineQueryDto.setCollectionName(tTimelineOrderField);
        // Later items are read only as DescriptionItem, so only the first one has to be a timeline
        // item.
        ArrayList<String> tGroups = new ArrayList<>();
        for (int i = 0; i < pSelectedItems.size(); i++) {
            tGroups.add(pSelectedItems.get(i).getCollectionName());
        }
        // The summary field read back here is the one copied at the top; applySorting sets type,
        // sort and mode but not the summary field.
        String dateRangeString = dateHelper.buildDateRange(tGroups, rTimelineQueryDto.getSummaryField(), isPhotos);
        log.debug("FragmentQueryLogicHelper", dateRangeString);
        rTimelineQueryDto.setDateRange(dateRangeString);
        return rTimelineQueryDto;
    }

    /**
     * Builds a fixed query: mode 1, name ascending, starting at item 1. Each
     * SongGroupsDescriptionItem adds its collection name, and items of other classes are skipped.
     */
    public static ListQueryDto buildSongGroupsQuery(final List<DescriptionItem> pSelectedItems) {
        ListQueryDto rSongGroupQueryDto;
        rSongGroupQueryDto = new SongGroupsQueryDto();
        SortInfoDto sortInfo = new SortInfoDto();
        sortInfo.setField("name");
        sortInfo.setSortType("asc");
        rSongGroupQueryDto.setMode(1);
        rSongGroupQueryDto.setSorting(sortInfo);
        rSongGroupQueryDto.setStartItem(1);
        for (DescriptionItem tItem : pSelectedItems) {
            if (tItem instanceof SongGroupsDescriptionItem) {
                SongGroupsDescriptionItem tSongGroupsItem = (SongGroupsDescriptionItem) tItem;
                ((SongGroupsQueryDto) rSongGroupQueryDto).addSongGroupName(tSongGroupsItem.getCollectionName());
                // Set once per matching item, so the last matching item's type wins. With no
                // matching item, the query has no names and its type is not set here.
                rSongGroupQueryDto.setTypeOfItem(tSongGroupsItem.getTypeOfItem());
            }
        }
        return rSongGroupQueryDto;
    }

    /**
     * Same fixed mode, sort and start as buildSongGroupsQuery. The names are added in array order,
     * and the type and artist name come from the active query. A null array or a null active query
     * throws.
     */
    public static ListQueryDto buildSongGroupsQueryFromNames(final String[] pSelectedItems,
            final QueryDto pActiveQueryDto) {
        ListQueryDto rSongGroupQueryDto;
        rSongGroupQueryDto = new SongGroupsQueryDto();
        SortInfoDto sortInfo = new SortInfoDto();
        sortInfo.setField("name");
        sortInfo.setSortType("asc");
        rSongGroupQueryDto.setMode(1);
        rSongGroupQueryDto.setSorting(sortInfo);
        rSongGroupQueryDto.setStartItem(1);
        for (String tItem : pSelectedItems) {
            ((SongGroupsQueryDto) rSongGroupQueryDto).addSongGroupName(tItem);
        }
        rSongGroupQueryDto.setTypeOfItem(pActiveQueryDto.getTypeOfItem());
        rSongGroupQueryDto.setArtistName(pActiveQueryDto.getArtistName());
        return rSongGroupQueryDto;
    }

    /**
     * The indices follow the inline labels 0 to 4. Any other index leaves the query's sorting
     * unchanged. Unlike applySorting, this sets neither type nor mode.
     */
    public final void applyDefaultSorting(final int sortingIndex, ListQueryDto query) {
        switch (sortingIndex) {
            case 0: /* recent */ {
                SortInfoDto sortInfo = new SortInfoDto();
                sortInfo.setField("versionCreated");
                sortInfo.setSortType("desc");
                query.setSorting(sortInfo);
                break;
            }
            case 1: /* capture date */ {
                SortInfoDto sortInfo = new SortInfoDto();
                String tTypeOfItem = query.getTypeOfItem();
                // For a type in neither list, only the direction is set, and the field keeps
                // whatever a new SortInfoDto holds.
                if ("PICTURE".equals(tTypeOfItem) || "PICTURES_WITH_SPECIFIC_ALBUM".equals(tTypeOfItem)
                        || "PICTURES_WITH_SPECIFIC_TIMELINE".equals(tTypeOfItem) || "PICTURE_FAVORITES".equals(
                        tTypeOfItem)) {
                    sortInfo.setField(dateHelper.getPictureDateField());
                } else if ("MOVIE".equals(tTypeOfItem) || "MOVIES_WITH_SPECIFIC_COLLECTION".equals(
                        tTypeOfItem) || "MOVIES_WITH_SPECIFIC_TIMELINE".equals(tTypeOfItem)) {
                    sortInfo.setField(dateHelper.getVideoDateField());
                }
                sortInfo.setSortType("desc");
                query.setSorting(sortInfo);
                break;
            }
            case 2: /* name */ {
                SortInfoDto sortInfo = new SortInfoDto();
                sortInfo.setField("name");
                sortInfo.setSortType("asc");
                query.setSorting(sortInfo);
                break;
            }
            case 3: /* type */ {
                SortInfoDto sortInfo = new SortInfoDto();
                sortInfo.setField("extension");
                sortInfo.setSortType("asc");
                query.setSorting(sortInfo);
                break;
            }
            case 4: /* size */ {
                SortInfoDto sortInfo = new SortInfoDto();
                sortInfo.setField("size");
                sortInfo.setSortType("desc");
                query.setSorting(sortInfo);
                break;
            }
        }
    }

    /**
     * Maps a field and direction back to an index of applyDefaultSorting, for indices 0 and 1
     * only. Both picture and video date fields map to 1. Any other pair gives -1, for example
     * ("name", "asc"), even though applyDefaultSorting(2) writes exactly that.
     */
    public final int getSortOrderIndex(String pSortField, String pSortType) {
        int rSortOrderIndex = -1;

        if ("versionCreated".equals(pSortField) && "desc".equals(pSortType)) { /* recent */
            rSortOrderIndex = 0;
        } else if ((dateHelper.getPictureDateField().equals(pSortField) || dateHelper.getVideoDateField().equals(pSortField))
                && "desc".equals(pSortType)) { /* capture date */
            rSortOrderIndex = 1;
        }

        return rSortOrderIndex;
    }

    /**
     * Maps the three container list types to the strings that createGroupFromIntent reads from the
     * "item_type" extra; any other type gives null.
     */
    public static String getIntentItemType(String pTypeOfItem) {
        if ("PICTURE_ALBUMS".equals(pTypeOfItem)) {
            return "image";
        } else if ("COLLECTIONS".equals(pTypeOfItem)) {
            return "video";
        } else if ("PLAYLISTS".equals(pTypeOfItem)) {
            return "music";
        } else {
            return null;
        }
    }

    /**
     * With a base type of "ALL", the container type comes from the classes of the selected items.
     * Any other base type maps its media family to "PICTURE_ALBUMS", "COLLECTIONS" or "PLAYLISTS".
     * Null means no single container type applies, and each null result except an empty or null
     * selection is logged.
     */
    public final String resolveQueryType(ListQueryDto pBaseQuery, List<DescriptionItem> pSelectedItems) {
        String rQueryType = null;
        if (pBaseQuery != null && "ALL".equals(pBaseQuery.getTypeOfItem())) {
            // An empty or null selection under "ALL" leaves the result null with no log line.
            if (pSelectedItems != null && pSelectedItems.size() > 0) {/* check if each item is of the same category */
                // Each class sets its own bit, and OR-ing keeps a record of every category seen.
                // Only a uniform selection equals a single constant. For example, song plus
                // picture gives 0x5 and so null, and any item of another class sets 0x8, which
                // also gives null.
                final int SONG = 0x1;
                final int MOVIE = 0x2;
                final int PICTURE = 0x4;
                final int OTHER = 0x8;
                int checkValue = 0;
                for (final DescriptionItem item : pSelectedItems) {
                    if (item instanceof SongDescriptionItem) {
                        checkValue |= SONG;
                    } else if (item instanceof MovieDescriptionItem) {
                        checkValue |= MOVIE;
                    } else if (item instanceof PictureDescriptionItem) {
                        checkValue |= PICTURE;
                    } else {
                        checkValue |= OTHER;
                    }
                }
                if (checkValue == SONG)
                    rQueryType = "PLAYLISTS";
                else if (checkValue == MOVIE)
                    rQueryType = "COLLECTIONS";
                else if (checkValue == PICTURE)
                    rQueryType = "PICTURE_ALBUMS";
                else
                    log.debug("FragmentQueryLogicHelper", "not a supported type or mixed selection, checkValue: %d", checkValue);
            }
        } else if (pBaseQuery != null) {
            rQueryType = pBaseQuery.getTypeOfItem();
            // Container types are returned unchanged, so calling this again on its result gives
            // the same type.
            if ("PICTURE_ALBUMS".equals(rQueryType) || "COLLECTIONS".equals(rQueryType)
                    || "PLAYLISTS".equals(rQueryType)) {
                // already a container type
            } else if ("PICTURE".equals(rQueryType) || "PICTURES_WITH_SPECIFIC_ALBUM".equals(rQueryType)
                    || "PICTURES_WITH_SPECIFIC_TIMELINE".equals(rQueryType) || "MONTH_TIMELINE_IMAGES".equals(
                    rQueryType)) {
                rQueryType = "PICTURE_ALBUMS";
            } else if ("MOVIE".equals(rQueryType) || "MOVIES_WITH_SPECIFIC_COLLECTION".equals(rQueryType) || "MOVIES_WITH_SPECIFIC_TIMELINE".equals(rQueryType)
                    || "MONTH_TIMELINE_VIDEOS".equals(rQueryType)) {
                rQueryType = "COLLECTIONS";
            } else if (isSongQuery(rQueryType) || isMusicBrowseQuery(rQueryType)
                    || "SONG_WITH_SPECIFIC_PLAYLIST".equals(rQueryType)) {
                rQueryType = "PLAYLISTS";
            } else {
                // Types outside every family, for example "DOCUMENT" or any share type, give null.
                log.warning("FragmentQueryLogicHelper", "unsupported queryType: %s", rQueryType);
                rQueryType = null;
            }
        } else {
            log.warning("FragmentQueryLogicHelper", "mQueryDto is null ");
        }

        return rQueryType;
    }

    /**
     * The summary field is always overwritten. Only sort mode 1 with a month timeline type picks a
     * date field from DateHelper; every other combination, for example mode 2, sets
     * "versionCreated".
     */
    public final void setTimelineSummaryField(final String timelineType, final ListQueryDto activeListQuery,
            final int sortModeIndex) {
        String sortField = "versionCreated";

        switch (sortModeIndex) {
            case 1:
                if ("MONTH_TIMELINE_IMAGES".equals(timelineType)) {
                    sortField = dateHelper.getPictureDateField();
                } else if ("MONTH_TIMELINE_VIDEOS".equals(timelineType)) {
                    sortField = dateHelper.getVideoDateField();
                }
                break;
        }
        activeListQuery.setSummaryField(sortField);
        log.debug("FragmentQueryLogicHelper", "Timeline summary field set to: %s", sortField);
    }

    /**
     * Because && binds tighter than ||, the PathListQueryDto requirement applies only to "ALL".
     * The three container types match for any query class, and a null query throws at
     * getTypeOfItem.
     */
    public static boolean isPlaylistLikeQuery(QueryDto query) {
        final String type = query.getTypeOfItem();
        return (query instanceof PathListQueryDto) && "ALL".equals(type)
                || "PLAYLISTS".equals(type) || "PICTURE_ALBUMS".equals(type)
                || "COLLECTIONS".equals(type);
    }

    /**
     * Rebuilds a group item from the strings that getIntentItemType produces: "image", "video" or
     * "music" select the album, collection or playlist item class.
     */
    public static GroupDescriptionItem createGroupFromIntent(final Intent intent) {
        GroupDescriptionItem groupItem = null;
        String mIntentItemType = intent.getStringExtra("item_type");
        if ("image".equals(mIntentItemType)) {
            groupItem = new PictureAlbumsDescriptionItem();
        } else if ("video".equals(mIntentItemType)) {
            groupItem = new VideoCollectionsDescriptionItem();
        } else if ("music".equals(mIntentItemType)) {
            groupItem = new SongGroupsDescriptionItem("PLAYLISTS");
        }
        // A missing or unknown "item_type" returns null without reading the other extras.
        if (groupItem != null) {
            if (intent.hasExtra("repos_path")) {
                groupItem.setReposPath(intent.getStringArrayListExtra("repos_path"));
            }
            // The collection name is always set, and Intent.getStringExtra gives null when the
            // extra is absent. The repos path and group number are set only when present.
            groupItem.setCollectionName(intent.getStringExtra("collection_name"));
            if (intent.hasExtra("group_number")) {
                groupItem.setGroupUID(intent.getStringExtra("group_number"));
            }
        }
        return groupItem;
    }

    /**
     * The nine share-by-me types, including the NOT_SUPPORTED form.
     */
    public static boolean isShareByMeQuery(String pTypeOfItem) {
        return "PICTURE_SHARE_BY_ME".equals(pTypeOfItem) || "VIDEO_SHARE_BY_ME".equals(pTypeOfItem)
                || "SONG_SHARE_BY_ME".equals(pTypeOfItem) || "DOCUMENT_SHARE_BY_ME".equals(pTypeOfItem)
                || "FOLDERS_SHARE_BY_ME".equals(pTypeOfItem) || "PICTURE_ALBUMS_SHARE_BY_ME".equals(pTypeOfItem) ||
                "VIDEO_PLAYLIST_SHARE_BY_ME".equals(pTypeOfItem) || "SONG_PLAYLIST_SHARE_BY_ME".equals(pTypeOfItem)
                || "NOT_SUPPORTED_SHARE_BY_ME".equals(pTypeOfItem);
    }

    /**
     * The with-me types are spelled "SHRE" throughout, and the exact strings must match. Contact
     * and group shares exist only on this side.
     */
    public static boolean isShareWithMeQuery(String pTypeOfItem) {
        return "PICTURE_SHRE_WITH_ME".equals(pTypeOfItem) || "VIDEO_SHRE_WITH_ME".equals(pTypeOfItem)
                || "SONG_SHRE_WITH_ME".equals(pTypeOfItem) || "DOCUMENT_SHRE_WITH_ME".equals(pTypeOfItem)
                || "FOLDERS_SHRE_WITH_ME".equals(pTypeOfItem) || "PICTURE_ALBUMS_SHRE_WITH_ME".equals(pTypeOfItem) ||
                "VIDEO_PLAYLIST_SHRE_WITH_ME".equals(pTypeOfItem) || "SONG_PLAYLIST_SHRE_WITH_ME".equals(pTypeOfItem)
                || "CONTACTS_SHRE_WITH_ME".equals(pTypeOfItem) || "GROUPS_SHRE_WITH_ME".equals(pTypeOfItem) || "NOT_SUPPORTED_SHRE_WITH_ME".equals(pTypeOfItem);
    }

    /**
     * Picture and video shares and their album or playlist forms, in both directions; the
     * specific-item forms are left out.
     */
    public static boolean isPictureOrVideoShareQuery(String pTypeOfItem) {
        return "PICTURE_SHARE_BY_ME".equals(pTypeOfItem) || "VIDEO_SHARE_BY_ME".equals(pTypeOfItem) ||
                "PICTURE_ALBUMS_SHARE_BY_ME".equals(pTypeOfItem) || "VIDEO_PLAYLIST_SHARE_BY_ME".equals(
                pTypeOfItem) || "PICTURE_SHRE_WITH_ME".equals(pTypeOfItem) || "VIDEO_SHRE_WITH_ME".equals(
                pTypeOfItem) ||
                "PICTURE_ALBUMS_SHRE_WITH_ME".equals(pTypeOfItem) || "VIDEO_PLAYLIST_SHRE_WITH_ME"
                .equals(pTypeOfItem);
    }

    /**
     * Song, document, folder, song-playlist and unsupported shares, plus contact and group shares
     * with me: the share types outside the picture and video family.
     */
    public static boolean isSongDocumentFolderShareQuery(String pTypeOfItem) {
        return "SONG_SHARE_BY_ME".equals(pTypeOfItem) || "DOCUMENT_SHARE_BY_ME".equals(pTypeOfItem) || "FOLDERS_SHARE_BY_ME".equals(pTypeOfItem)
                || "SONG_PLAYLIST_SHARE_BY_ME".equals(pTypeOfItem) || "NOT_SUPPORTED_SHARE_BY_ME".equals(pTypeOfItem) || "SONG_SHRE_WITH_ME".equals(pTypeOfItem)
                || "DOCUMENT_SHRE_WITH_ME".equals(pTypeOfItem) || "FOLDERS_SHRE_WITH_ME".equals(pTypeOfItem) || "NOT_SUPPORTED_SHRE_WITH_ME".equals(pTypeOfItem)
                || "SONG_PLAYLIST_SHRE_WITH_ME".equals(pTypeOfItem) || "CONTACTS_SHRE_WITH_ME".equals(pTypeOfItem) || "GROUPS_SHRE_WITH_ME".equals(pTypeOfItem)
                || "NOT_SUPPORTED_SHRE_WITH_ME".equals(pTypeOfItem);
    }

    /**
     * Album and video-playlist containers only, in both directions; song playlists are left out.
     */
    public static boolean isPlaylistAlbumShareQuery(String pTypeOfItem) {
        return "PICTURE_ALBUMS_SHARE_BY_ME".equals(pTypeOfItem) || "VIDEO_PLAYLIST_SHARE_BY_ME"
                .equals(pTypeOfItem) || "PICTURE_ALBUMS_SHRE_WITH_ME".equals(pTypeOfItem) ||
                "VIDEO_PLAYLIST_SHRE_WITH_ME".equals(pTypeOfItem);
    }

    /**
     * Besides album shares, this also matches plain picture shares and the specific-album forms,
     * in both directions.
     */
    public static boolean isPictureAlbumShareQuery(String pTypeOfItem) {
        return "PICTURE_ALBUMS_SHARE_BY_ME".equals(pTypeOfItem) || "PICTURE_ALBUMS_SHRE_WITH_ME"
                .equals(pTypeOfItem) || "PICTURE_SHARE_BY_ME".equals(pTypeOfItem) || "PICTURE_SHRE_WITH_ME"
                .equals(pTypeOfItem) ||
                "PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME".equals(pTypeOfItem)
                || "PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME".equals(pTypeOfItem);
    }

    /**
     * Besides video playlist shares, this also matches plain video shares and the
     * specific-playlist forms, in both directions.
     */
    public static boolean isVideoPlaylistShareQuery(String pTypeOfItem) {
        return "VIDEO_PLAYLIST_SHARE_BY_ME".equals(pTypeOfItem) || "VIDEO_PLAYLIST_SHRE_WITH_ME"
                .equals(pTypeOfItem) || "VIDEO_SHARE_BY_ME".equals(pTypeOfItem) || "VIDEO_SHRE_WITH_ME"
                .equals(pTypeOfItem) ||
                "VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(pTypeOfItem)
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(pTypeOfItem);
    }

    /** helper method to determine if the query type is relevant to shared links */
    public static boolean isShareStateQuery(String pTypeOfItem) {
        // The bare share-state types, with no media prefix.
        return "SHRE_WITH_ME".equals(pTypeOfItem) || "SHARE_BY_ME".equals(pTypeOfItem)
                || "SHARE_UNVIEWED".equals(pTypeOfItem);
    }

    /**
     * One album or playlist shared by the user, for each of the three media kinds.
     */
    public static boolean isSpecificShareByMeQuery(String queryType) {
        return "PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME".equals(queryType)
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(queryType)
                || "SONG_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(queryType);
    }

    /**
     * One album or playlist shared with the user, for each of the three media kinds.
     */
    public static boolean isSpecificShareWithMeQuery(String queryType) {
        return "PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME".equals(queryType)
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(queryType)
                || "SONG_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(queryType);
    }

    /**
     * The same test buildQuery uses to choose a ShareResourcesQueryDto.
     */
    public final boolean isSpecificShareQuery(final String queryType) {
        return isSpecificShareByMeQuery(queryType) || isSpecificShareWithMeQuery(queryType)
                || "FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(queryType)
                || "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(queryType);
    }

    public static boolean isAllQuery(String pTypeOfItem) {
        return "ALL".equals(pTypeOfItem);
    }

    /**
     * Every music type: browse lists, all songs, songs of one artist, album, genre or playlist,
     * the playlist list and song favorites.
     */
    public static boolean isMusicCategoryQuery(String pTypeOfItem) {
        return "SONG".equals(pTypeOfItem) || "ARTISTS".equals(pTypeOfItem) || "ALBUMS".equals(pTypeOfItem)
                || "SONG_WITH_SPECIFIC_ARTIST".equals(pTypeOfItem) || "SONG_WITH_SPECIFIC_ALBUM".equals(
                pTypeOfItem)
                || "GENRES".equals(pTypeOfItem) || "SONG_WITH_SPECIFIC_GENRE".equals(pTypeOfItem) ||
                "PLAYLISTS".equals(pTypeOfItem)
                || "SONG_WITH_SPECIFIC_PLAYLIST".equals(pTypeOfItem) || "SONG_FAVORITES".equals(pTypeOfItem);
    }

    /**
     * Passes the type straight to QueryDto's own test.
     */
    public static boolean isShareWithMeRelatedQuery(String pTypeOfItem) {
        return QueryDto.isShareWithMeRelatedQuery(pTypeOfItem);
    }
}
