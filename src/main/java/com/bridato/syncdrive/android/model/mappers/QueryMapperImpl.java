/*
 * Translates the GUI's list and item query DTOs into the parameter objects the data layer sends.
 * These are search parameters, file detail, folder detail with a search clause, playlist
 * definitions and plain folder pages. Each public method reads one DTO and resolves its page size
 * from PageCountHelper; where paging applies, ceilDivide turns the start item into a page number.
 * Search clauses are built as strings in a Lucene-style syntax, with quotes and brackets already
 * percent-encoded (%22, %5B, %5D), and user text goes through Converter escaping and encoding. The
 * mapper keeps no state between calls; each call builds a fresh parameter object from locals.
 */
package com.bridato.syncdrive.android.model.mappers;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.SearchQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.query.SearchQueryItem;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.PathListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SearchQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareResourcesQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SongGroupsQueryDto;
import com.bridato.syncdrive.android.model.timeline.DateHelper;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Injected as one shared instance that holds only the five injected collaborators, all final.
 */
@Singleton
public class QueryMapperImpl implements QueryMapper {
    /**
     * Log tag for the debug traces of the folder-detail search clause and the search-string
     * builder.
     */
    private static final String TAG = "QueryMapper";

    /**
     * Supplies the page size for each request: it is sent as the count and is also the divisor for
     * the start page.
     */
    private final PageCountHelper pageCountHelper;
    /**
     * Supplies the AND/OR operator strings and the name and title field names that
     * buildSearchString and the folder-detail merge splice into queries.
     */
    private final ApiConfigManager apiConfigManager;
    /**
     * Escapes and percent-encodes user text, paths and date filters before they enter a query.
     */
    private final Converter converter;
    /**
     * Gives the default capture-date and version-date field names when a timeline query has no
     * summary field.
     */
    private final DateHelper dateHelper;

    private final Log log;

    @Inject
    public QueryMapperImpl(ApiConfigManager apiConfigManager, Log log, Converter converter, PageCountHelper pageCountHelper, DateHelper dateHelper) {
        this.apiConfigManager = apiConfigManager;
        this.log = log;
        this.converter = converter;
        this.pageCountHelper = pageCountHelper;
        this.dateHelper = dateHelper;
    }

    /**
     * Creates & populates a SearchQueryParameters object from input query data
     */
    @Override
    public final SearchQueryParameters toSearchQueryParameters(ListQueryDto query) {
        // The page size is resolved first because both the count and the start page depend on it;
        // ceilDivide divides by it, so a count of zero would throw ArithmeticException.
        int count = pageCountHelper.resolvePageCount(query);
        String contentType = "";
        String field;
        SearchQueryParameters searchQueryParameter = new SearchQueryParameters();
        // Turns the item offset into a page number rounded up. For example, start item 45 with
        // count 20 gives 2 + 1 = 3, start item 40 gives 2, and start item 0 gives 0.
        int startPage = ceilDivide(query.getStartItem(), count);
        // A non-null artist name narrows the content-type clause; a null name means no artist
        // filter, only the content type.
        if (query.getArtistName() != null) {
            String searchArtistNameQuery = query.getArtistName().trim();

            // The name is trimmed first, so a blank or whitespace-only name takes the else branch
            // and matches items with no artist value (the negated open range [* TO *]). Any other
            // name becomes an exact quoted phrase, encoded but not passed through
            // escapeSearchText.
            if (!TextUtils.isEmpty(searchArtistNameQuery)) {
                String filter = "(artist:%22" + converter.encode(searchArtistNameQuery) + "%22 AND " +
                        contentTypeForItem(query.getTypeOfItem()) + ")";
                searchQueryParameter.setQuery(filter);
            } else {
                String filter = "(-artist:%5B* TO *%5D AND " +
                        contentTypeForItem(query.getTypeOfItem()) + ")";
                searchQueryParameter.setQuery(filter);
            }

        } else {
            // contentTypeForItem returns null for types other than the two timeline and three
            // music-group types, so the query is then null.
            contentType = contentTypeForItem(query.getTypeOfItem());
            searchQueryParameter.setQuery(contentType);
        }
        // The same type string picks the field the server groups or summarises by; see
        // resolveFieldName.
        field = resolveFieldName(query.getTypeOfItem(), query.getSummaryField());
        searchQueryParameter.setField(field);
        // Range, sort, count and start page are copied onto the request without further checks.
        searchQueryParameter.setRange(query.getRangeInfo());
        searchQueryParameter.setSort(query.getSorting());
        searchQueryParameter.setCount(count);
        searchQueryParameter.setStart(startPage);
        return searchQueryParameter;
    }

    private static String contentTypeForItem(String typeOfItem) {
        String ret = null;

        if ("MONTH_TIMELINE_IMAGES".equals(typeOfItem)) {
            ret = "contentType:image/*";
        } else if ("MONTH_TIMELINE_VIDEOS".equals(typeOfItem)) {
            ret = "contentType:video/*";
        } else if ("ALBUMS".equals(typeOfItem) ||
                "ARTISTS".equals(typeOfItem) ||
                "GENRES".equals(typeOfItem)) {
            ret = "contentType:audio/*";
        }
        return ret;
    }

    /**
     * Chooses the field name for grouping or summary queries. The three music groupings use their
     * own tag field, and PLAYLISTS, COLLECTIONS and PICTURE_ALBUMS use the media kind. The two
     * timeline types use summaryField when it is non-empty, otherwise the DateHelper capture-date
     * field for images or the version-date field for videos. Any other type returns the empty
     * string. The result is the search field in toSearchQueryParameters and the playlist type in
     * toPlaylistDefinitionParameters.
     */
    private String resolveFieldName(String typeOfItem, String summaryField) {
        String field = "";
        if ("ALBUMS".equals(typeOfItem)) {
            field = "album";
        } else if ("ARTISTS".equals(typeOfItem)) {
            field = "artist";
        } else if ("GENRES".equals(typeOfItem)) {
            field = "genre";
        } else if ("PLAYLISTS".equals(typeOfItem)) {
            field = "music";
        } else if ("COLLECTIONS".equals(typeOfItem)) {
            field = "video";
        } else if ("PICTURE_ALBUMS".equals(typeOfItem)) {
            field = "image";
        } else if ("MONTH_TIMELINE_IMAGES".equals(typeOfItem)) {
            field = summaryField;
            if (TextUtils.isEmpty(field)) {
                field = dateHelper.getCaptureDateField();
            }
        } else if ("MONTH_TIMELINE_VIDEOS".equals(typeOfItem)) {
            field = summaryField;
            if (TextUtils.isEmpty(field)) {
                field = dateHelper.getVersionDateField();
            }
        }
        return field;
    }

    /**
     * Integer division rounded up for a non-negative k: an exact multiple returns the plain
     * quotient, anything else one more. Example: k 21 and pageSize 10 give 21 % 10 = 1, so 2 + 1 =
     * 3; k 20 gives 2. A pageSize of zero throws ArithmeticException from the remainder.
     */
    private static int ceilDivide(int k, int pageSize) {
        if (k % pageSize == 0) {
            return k / pageSize;
        } else {
            return k / pageSize + 1;
        }
    }

    /**
     * Creates & populates a FileDetailQueryParameters object from input ItemQueryDto
     */
    @Override
    public final FileDetailQueryParameters toFileDetailQueryParameters(
            ItemQueryDto fileDetailQuery) {
        // Builds a detail request for a single file from its share id, server and share-by-me
        // flag, plus a one-element branch list holding the file's path.
        FileDetailQueryParameters queryParameter = new FileDetailQueryParameters();
        List<Path> branches = new ArrayList<Path>();

        queryParameter.setShareUid(fileDetailQuery.getShareUid());
        queryParameter.setServer(fileDetailQuery.getServer());
        queryParameter.setPlaylistItemShareByMe(fileDetailQuery.isPlaylistItemShareByMe());

        // getPath() must return a non-null holder. Its file path goes into the branch without
        // converter.encode, unlike the path branches built by the folder methods.
        String parentPath = fileDetailQuery.getPath().getFilePath();
        Path branch = new Path(parentPath);
        branches.add(branch);
        queryParameter.setListOfBranches(branches);
        return queryParameter;
    }

    /**
     * Creates & populates a FolderDetailQueryParameters object, including its search query, from input ListQueryDto
     */
    @Override
    public final FolderDetailQueryParameters toFolderDetailQueryParameters(
            ListQueryDto fileDetailQuery) {
        // The page size comes first, since both the count set on the request and the start-page
        // calculation below use it.
        int count = pageCountHelper.resolvePageCount(fileDetailQuery);
        FolderDetailQueryParameters queryParameter = new FolderDetailQueryParameters();
        queryParameter.setRepoName(fileDetailQuery.getRepoName());
        queryParameter.setTypeOfItem(fileDetailQuery.getTypeOfItem());

        int startPage = ceilDivide(fileDetailQuery.getStartItem(), count);
        SearchQueryItem searchQueryItem = null;
        log.debug(TAG, "[toSearchQuery()] typeOfItem=%s", fileDetailQuery.getTypeOfItem());
        // Escaped once here and reused in two ways: as the start of the timeline date ranges, and,
        // wrapped again in converter.encode, as the album or artist value in the song clauses.
        String collectionName = converter.escapeSearchText(fileDetailQuery.getCollectionName(), true);
        // Each list type maps to one search clause. Any type not matched here leaves
        // searchQueryItem null, and the request carries no search query.
        if ("DOCUMENT".equals(fileDetailQuery.getTypeOfItem())) {
            // The document lists search plain files, with favorite:true added for the favorites
            // variant.
            searchQueryItem = new SearchQueryItem("file:true");
        } else if ("DOCUMENT_FAVORITES".equals(fileDetailQuery.getTypeOfItem())) {
            searchQueryItem = new SearchQueryItem("file:true AND favorite:true");
        } else if ("ALL".equals(fileDetailQuery.getTypeOfItem())
                || "FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(fileDetailQuery.getTypeOfItem())
                || "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(fileDetailQuery.getTypeOfItem())
                || "FILE_WITH_SPECIFIC_FOLDER_SELECTED".equals(fileDetailQuery.getTypeOfItem())) {
            // These folder and selection types search plain files like ALL; the folder or share
            // they are limited to comes from the branch or share fields set after the type chain.
            searchQueryItem = new SearchQueryItem("file:true");
        } else if ("RECENT".equals(fileDetailQuery.getTypeOfItem())) {
            searchQueryItem = new SearchQueryItem("file:true");
        } else if ("MOVIE".equals(fileDetailQuery.getTypeOfItem())) {
            // Movie and picture lists, including their favorites and the month timelines, filter
            // only by content type, with favorite:true appended for the favorite lists.
            searchQueryItem = new SearchQueryItem("contentType:video/*");
        } else if ("VIDEO_FAVORITES".equals(fileDetailQuery.getTypeOfItem())) {
            searchQueryItem = new SearchQueryItem("contentType:video/* AND favorite:true");
        } else if ("PICTURE".equals(fileDetailQuery.getTypeOfItem())) {
            searchQueryItem = new SearchQueryItem("contentType:image/*");
        } else if ("PICTURE_FAVORITES".equals(fileDetailQuery.getTypeOfItem())) {
            searchQueryItem = new SearchQueryItem("contentType:image/* AND favorite:true");
        } else if ("PICTURE_ITEM".equals(fileDetailQuery.getTypeOfItem())) {
            searchQueryItem = new SearchQueryItem("contentType:image/*");
        } else if ("MONTH_TIMELINE_IMAGES".equals(fileDetailQuery.getTypeOfItem())) {
            searchQueryItem = new SearchQueryItem("contentType:image/*");
        } else if ("MONTH_TIMELINE_VIDEOS".equals(fileDetailQuery.getTypeOfItem())) {
            searchQueryItem = new SearchQueryItem("contentType:video/*");
        } else if ("PICTURES_WITH_SPECIFIC_TIMELINE".equals(fileDetailQuery.getTypeOfItem())) {
            String filters = fileDetailQuery.getDateRange();
            if (TextUtils.isEmpty(filters)) {
                StringBuilder filtersBuilder = new StringBuilder();
                filtersBuilder.append("contentType:image/*")
                        .append(" AND ");
                String summaryField = fileDetailQuery.getSummaryField();
                if (TextUtils.isEmpty(summaryField)) {
                    summaryField = dateHelper.getCaptureDateField();
                }
                filtersBuilder.append(summaryField).append(":[").append(collectionName)
                        .append(" TO ").append(collectionName).append("+").append("1MONTH]");
                filters = converter.encodeFilter(filtersBuilder
                        .toString());
            }
            searchQueryItem = new SearchQueryItem(filters);
        } else if ("MOVIES_WITH_SPECIFIC_TIMELINE".equals(fileDetailQuery.getTypeOfItem())) {
            // Same as the picture timeline but for video content, with the summary field
            // defaulting to the version-date field.
            String filters = fileDetailQuery.getDateRange();
            if (TextUtils.isEmpty(filters)) {
                StringBuilder filtersBuilder = new StringBuilder();
                filtersBuilder.append("contentType:video/*")
                        .append(" AND ");
                String summaryField = fileDetailQuery.getSummaryField();
                if (TextUtils.isEmpty(summaryField)) {
                    summaryField = dateHelper.getVersionDateField();
                }
                filtersBuilder.append(summaryField).append(":[").append(collectionName)
                        .append(" TO ").append(collectionName).append("+").append("1MONTH]");
                filters = converter.encodeFilter(filtersBuilder
                        .toString());
            }
            searchQueryItem = new SearchQueryItem(filters);
        } else if ("SONG".equals(fileDetailQuery.getTypeOfItem())) {
            // A null artist means all audio, an empty artist means songs with no artist value, and
            // anything else is an exact quoted artist. The name is not trimmed here, so a
            // whitespace-only name becomes a quoted phrase, unlike in toSearchQueryParameters.
            if (fileDetailQuery.getArtistName() == null) {
                searchQueryItem = new SearchQueryItem("contentType:audio/*");
            } else if (TextUtils.isEmpty(fileDetailQuery.getArtistName())) {
                searchQueryItem = new SearchQueryItem("(-artist:%5B* TO *%5D AND "
                        + "contentType:audio/*" + ")");
            } else {
                searchQueryItem = new SearchQueryItem("(artist:%22" + converter.encode(fileDetailQuery.getArtistName())
                        + "%22" + " AND " + "contentType:audio/*" + ")");
            }
        } else if ("SONG_FAVORITES".equals(fileDetailQuery.getTypeOfItem())) {
            searchQueryItem = new SearchQueryItem("contentType:audio/* AND favorite:true");
        } else if ("SONG_WITH_SPECIFIC_ALBUM".equals(fileDetailQuery.getTypeOfItem())) {
            // The order of the DTO checks decides the clause. A SongGroupsQueryDto builds an OR
            // list from its group names, and a SearchQueryDto gets only the audio clause because
            // its search text is prefixed further down. Any other DTO filters on the album and,
            // when an artist name is given, on the artist too.
            if (fileDetailQuery instanceof SongGroupsQueryDto) {
                String query = buildSongGroupsClause(fileDetailQuery, "album");
                searchQueryItem = new SearchQueryItem(query);
            } else if (fileDetailQuery instanceof SearchQueryDto) {
                searchQueryItem = new SearchQueryItem(
                        "(" + "contentType:audio/*" + ")");
            } else {
                // With a null artist only the album counts, and an empty collection name selects
                // songs with no album value.
                if (fileDetailQuery.getArtistName() == null) {
                    if (TextUtils.isEmpty(collectionName)) {
                        searchQueryItem = new SearchQueryItem("(-album:%5B* TO *%5D" + " AND "
                                + "contentType:audio/*" + ")");
                    } else {
                        searchQueryItem = new SearchQueryItem("(album:%22"
                                + converter.encode(collectionName) + "%22" + " AND "
                                + "contentType:audio/*" + ")");
                    }
                } else {
                    // A non-null artist gives four album/artist combinations, where each empty
                    // value requires that field to be missing. Example: a present album name and
                    // an empty artist name give the album phrase AND -artist:%5B* TO *%5D AND the
                    // audio type.
                    if (TextUtils.isEmpty(collectionName) && TextUtils
                            .isEmpty(fileDetailQuery.getArtistName())) {
                        searchQueryItem = new SearchQueryItem(
                                "(-album:%5B* TO *%5D AND -artist:%5B* TO *%5D"
                                        + " AND " + "contentType:audio/*"
                                        + ")");
                    } else if (TextUtils.isEmpty(collectionName) && !TextUtils
                            .isEmpty(fileDetailQuery.getArtistName())) {
                        searchQueryItem = new SearchQueryItem(
                                "(-album:%5B* TO *%5D AND artist:%22" + converter.encode(fileDetailQuery.getArtistName())
                                        + "%22" + " AND " + "contentType:audio/*"
                                        + ")");
                    } else if (TextUtils.isEmpty(fileDetailQuery.getArtistName()) && !TextUtils
                            .isEmpty(collectionName)) {
                        searchQueryItem = new SearchQueryItem(
                                "(album:%22" + converter.encode(collectionName) + "%22" + " AND -artist:%5B* TO *%5D"
                                        + " AND " + "contentType:audio/*"
                                        + ")");
                    } else {
                        searchQueryItem = new SearchQueryItem(
                                "(album:%22" + converter.encode(collectionName) + "%22" + " AND artist:%22" + converter.encode(fileDetailQuery.getArtistName())
                                        + "%22" + " AND " + "contentType:audio/*"
                                        + ")");
                    }
                }
            }
        } else if ("ALBUMS".equals(fileDetailQuery.getTypeOfItem())) {
            // The three grouping lists share buildSongGroupsClause and differ only in the field
            // name; an album clause may also carry the artist filter.
            String query = buildSongGroupsClause(fileDetailQuery, "album");
            searchQueryItem = new SearchQueryItem(query);
        } else if ("ARTISTS".equals(fileDetailQuery.getTypeOfItem())) {
            String query = buildSongGroupsClause(fileDetailQuery, "artist");
            searchQueryItem = new SearchQueryItem(query);
        } else if ("GENRES".equals(fileDetailQuery.getTypeOfItem())) {
            String query = buildSongGroupsClause(fileDetailQuery, "genre");
            searchQueryItem = new SearchQueryItem(query);
        } else if ("SONG_WITH_SPECIFIC_GENRE".equals(fileDetailQuery.getTypeOfItem())) {
            // Same DTO order as the album case, but the fallback filters on the genre name, and an
            // empty name selects songs that have no genre.
            if (fileDetailQuery instanceof SongGroupsQueryDto) {
                String query = buildSongGroupsClause(fileDetailQuery, "genre");
                searchQueryItem = new SearchQueryItem(query);
            } else if (fileDetailQuery instanceof SearchQueryDto) {
                searchQueryItem = new SearchQueryItem(
                        "(" + "contentType:audio/*" + ")");
            } else if (TextUtils.isEmpty(fileDetailQuery.getGenreName())) {
                searchQueryItem = new SearchQueryItem("(-genre:%5B* TO *%5D AND "
                        + "contentType:audio/*" + ")");
            } else {
                searchQueryItem = new SearchQueryItem("(genre:%22" + converter.encode(fileDetailQuery.getGenreName())
                        + "%22" + " AND " + "contentType:audio/*" + ")");
            }
        } else if ("SONG_WITH_SPECIFIC_ARTIST".equals(fileDetailQuery.getTypeOfItem())) {
            // A missing collection name falls back to the artist name. That fallback is used
            // without escapeSearchText, whereas collectionName was escaped above. If both are
            // empty, songs with no artist are selected.
            if (fileDetailQuery instanceof SongGroupsQueryDto) {
                String query = buildSongGroupsClause(fileDetailQuery, "artist");
                searchQueryItem = new SearchQueryItem(query);
            } else {
                if (TextUtils.isEmpty(collectionName)) {
                    collectionName = fileDetailQuery.getArtistName();
                }
                if (TextUtils.isEmpty(collectionName)) {
                    searchQueryItem = new SearchQueryItem("(-artist:%5B* TO *%5D AND "
                            + "contentType:audio/*" + ")");
                } else {
                    searchQueryItem = new SearchQueryItem(
                            "(artist:%22" + converter.encode(collectionName) + "%22" + " AND "
                                    + "contentType:audio/*" + ")");
                }
            }
        }
        // Stays null for any type the chain above does not match.
        queryParameter.setSearchQuery(searchQueryItem);
        log.debug(TAG, "[searchQuery] %s", queryParameter.getSearchQuery());
        queryParameter.setSort(fileDetailQuery.getSorting());
        // The DTO type decides the location. A PathListQueryDto gives a single encoded path
        // branch, a ShareResourcesQueryDto gives the share id, location, servers and subfolder
        // links, and any other DTO sets neither.
        if (fileDetailQuery instanceof PathListQueryDto) {
            PathListQueryDto pathFileDetailQuery = (PathListQueryDto) fileDetailQuery;
            List<Path> branches = new ArrayList<Path>();
            Path branch = new Path(converter.encode(pathFileDetailQuery.getPath()));
            branches.add(branch);
            queryParameter.setListOfBranches(branches);
        } else if (fileDetailQuery instanceof ShareResourcesQueryDto) {
            ShareResourcesQueryDto shareResourcesQueryDto =
                    (ShareResourcesQueryDto) fileDetailQuery;
            queryParameter.setShareUid(shareResourcesQueryDto.getShareUid());
            queryParameter.setShareLocation(shareResourcesQueryDto.getShareLocation());
            queryParameter.setServer(shareResourcesQueryDto.getServer());
            queryParameter.setSubFolderLinks(shareResourcesQueryDto.getSubFolderLink());
            queryParameter.setMediaServer(shareResourcesQueryDto.getMediaServer());
        }

        // The page is the ceilDivide result computed before the type chain.
        queryParameter.setCount(count);
        queryParameter.setPage(startPage);

        // For a search with a query name, the user search string goes in front of the type clause,
        // joined by the configured AND operator, giving <search string><AND><type clause>. This
        // reads the clause set above, so the type must be one the chain handles; with a null
        // search query, getQuery would throw.
        if (fileDetailQuery instanceof SearchQueryDto && ((SearchQueryDto) fileDetailQuery).getQueryName() != null) {

            StringBuilder searchQueryString = new StringBuilder(buildSearchString((SearchQueryDto) fileDetailQuery))
                    .append(apiConfigManager.getAndOperator()).append(queryParameter.getSearchQuery().getQuery());
            queryParameter.getSearchQuery().setQuery(searchQueryString.toString());
        }

        // Logged again so the trace shows the clause after any search-string merge.
        log.debug(TAG, "[searchQuery] %s", queryParameter.getSearchQuery());

        return queryParameter;
    }

    private String buildSongGroupsClause(ListQueryDto query, String field) {
        StringBuilder sb = new StringBuilder();
        if (query instanceof SongGroupsQueryDto) {
            ArrayList<String> songGroups = ((SongGroupsQueryDto) query).getSongGroupNames();
            for (int i = 0; i < songGroups.size(); i++) {
                String songGroup = songGroups.get(i);
                if (TextUtils.isEmpty(songGroup)) {
                    sb.append("(");
                    sb.append("-").append(field).append(":%5B* TO *%5D AND ");
                    sb.append("contentType:audio/*");
                    sb.append(")");
                } else {
                    sb.append("(");
                    sb.append(field).append(":%22");
                    sb.append(converter.encode(converter.escapeSearchText(songGroup, true)));
                    sb.append("%22 AND ");
                    sb.append("contentType:audio/*");
                    sb.append(")");
                }
                // The separator goes between clauses only, never after the last one.
                if (i != songGroups.size() - 1) {
                    sb.append(" OR ");
                }
            }
        }
        if ("album".equals(field) && !TextUtils.isEmpty(query.getArtistName())) {
            sb.append(" AND artist:%22").append(converter.encode(query.getArtistName())).append("%22");
        }
        return sb.toString();
    }

    /**
     * Turns the user's query name into a field search for the list type. The name is trimmed,
     * stripped of trailing asterisks, escaped and encoded. Album and genre lists return early with
     * a prefix match OR an exact phrase on that field. Every other type picks a field list that
     * the loop below joins with the OR operator, wrapped in parentheses when there is more than
     * one field. getTypeOfItem() must not be null, since equals is called on it.
     */
    private String buildSearchString(SearchQueryDto query) {
        log.debug(TAG, "[buildSearchStringFromFields] %s", query.getQueryName());
        StringBuilder sb = new StringBuilder();
        String[] searchType = null;
        StringBuilder trimmedName = new StringBuilder(query.getQueryName().trim());
        // Trailing wildcards typed by the user are dropped; one is appended below
        while (trimmedName.length() > 0 && trimmedName.charAt(trimmedName.length() - 1) == '*') {
            trimmedName.deleteCharAt(trimmedName.length() - 1);
        }
        String searchName = converter.encode(converter.escapeSearchText(trimmedName.toString(), true));

        // Song lists search the name field twice and then the title; the loop writes the first
        // name field as a prefix match and the second as an exact phrase.
        if (query.getTypeOfItem().equals("SONG")
                || query.getTypeOfItem().equals("SONG_WITH_SPECIFIC_ARTIST")
                || query.getTypeOfItem().equals("SONG_WITH_SPECIFIC_PLAYLIST")) {
            searchType = new String[]{apiConfigManager.getNameParam(),
                    apiConfigManager.getNameParam(), apiConfigManager.getTitleParam()};
        } else if (query.getTypeOfItem().equals("SONG_WITH_SPECIFIC_ALBUM")) {
            String orOperator = apiConfigManager.getOrOperator();
            return "(album:" + searchName + "*" + orOperator + "album:%22" + searchName + "%22)";
        } else if (query.getTypeOfItem().equals("SONG_WITH_SPECIFIC_GENRE")) {
            String orOperator = apiConfigManager.getOrOperator();
            return "(genre:" + searchName + "*" + orOperator + "genre:%22" + searchName + "%22)";
        } else if (query.getTypeOfItem().equals("PICTURE")
                || query.getTypeOfItem().equals("PICTURE_FAVORITES")
                || query.getTypeOfItem().equals("PICTURES_WITH_SPECIFIC_ALBUM")
                || query.getTypeOfItem().equals("MOVIE")
                || query.getTypeOfItem().equals("VIDEO_FAVORITES")
                || query.getTypeOfItem().equals("MOVIES_WITH_SPECIFIC_COLLECTION")) {

            // Picture, movie and their favorites or collections search the name field twice, so
            // the result is a prefix match OR an exact phrase on the name.
            searchType = new String[]{apiConfigManager.getNameParam(),
                    apiConfigManager.getNameParam()};
        } else if (query.getTypeOfItem().equals("MOVIES_WITH_SPECIFIC_TIMELINE")
                || query.getTypeOfItem().equals("PICTURES_WITH_SPECIFIC_TIMELINE")) {
            // Timeline lists search the title field and the literal field "name"; an exact-phrase
            // clause appears only if both entries equal getNameParam().
            searchType = new String[]{apiConfigManager.getTitleParam(), "name"};
        } else if (query.getTypeOfItem().equals("DOCUMENT")
                || query.getTypeOfItem().equals("DOCUMENT_FAVORITES")) {
            searchType = new String[]{apiConfigManager.getNameParam(),
                    apiConfigManager.getNameParam()};
        } else {
            // Any other type searches title, then name twice. When the title and name params
            // differ, this gives (<title>:x*<OR><name>:x*<OR><name>:%22x%22) for a search name x.
            searchType = new String[]{apiConfigManager.getTitleParam(),
                    apiConfigManager.getNameParam(), apiConfigManager.getNameParam()};
        }

        if (searchType.length > 1) {
            sb.append("(");
        }

        String wildcardName = searchName + "*";
        int count = 0;
        int length = searchType.length;
        // Counts the name fields seen: 0 before the first, 1 after it, and 2 once the exact phrase
        // is written. Example for SONG with query x: the first name field gives <name>:x*, the
        // second <name>:%22x%22 and the title <title>:x*, joined as
        // (<name>:x*<OR><name>:%22x%22<OR><title>:x*).
        int numberOfSignInName = 0;
        for (String mType : searchType) {
            count++;
            // While the count is 1, a field that is not the name field writes nothing, though its
            // separator is still appended below. Every shown list places the second name field
            // directly after the first.
            if (numberOfSignInName == 1) {
                // The second name field matches the exact phrase
                if (mType.equals(apiConfigManager.getNameParam())) {
                    String exactName = "%22" + searchName + "%22";
                    sb.append(mType).append(":").append(exactName);
                    numberOfSignInName++;
                }
            } else {
                if (numberOfSignInName == 0 && mType.equals(apiConfigManager.getNameParam())) {
                    numberOfSignInName++;
                }
                sb.append(mType).append(":").append(wildcardName);
            }
            // The OR separator goes between fields only, not after the last.
            if (count < length) {
                sb.append(apiConfigManager.getOrOperator());
            }
        }
        if (searchType.length > 1) {
            sb.append(")");
        }

        return sb.toString();
    }

    @Override
    public final PlaylistDefinitionParameters toPlaylistDefinitionParameters(
            ListQueryDto query) {
        // Builds playlist requests. An album thumbnail query needs only one item, so its count is
        // forced to 1 whatever PageCountHelper resolved.
        PlaylistDefinitionParameters playlistDefinitionParameters =
                new PlaylistDefinitionParameters();
        int count = pageCountHelper.resolvePageCount(query);
        if (query.isAlbumThumbnailQuery()) {
            count = 1;
        }

    	/* Playlists shared by or with the user */
        if ("PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME"
                .equals(query.getTypeOfItem())
                || "PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME"
                .equals(query.getTypeOfItem())
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME"
                .equals(query.getTypeOfItem())
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME"
                .equals(query.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME"
                .equals(query.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME"
                .equals(query.getTypeOfItem())) {

            // The shared-playlist types require the DTO to be a ShareResourcesQueryDto, otherwise
            // each cast throws ClassCastException. Its server, media-server and share details
            // locate the share.
            playlistDefinitionParameters
                    .setServer(((ShareResourcesQueryDto) query).getServer());
            playlistDefinitionParameters.setDvServer(((ShareResourcesQueryDto) query)
                    .getDvServer());
            playlistDefinitionParameters.setShareUid(((ShareResourcesQueryDto) query).getShareUid());
            playlistDefinitionParameters.setShareLocation(
                    ((ShareResourcesQueryDto) query).getShareLocation());
            playlistDefinitionParameters.setMediaServer(
                    ((ShareResourcesQueryDto) query).getMediaServer());
            playlistDefinitionParameters.setCount(count);
            playlistDefinitionParameters.setStart(1); // Always In the First Page
        } else if ("MOVIES_WITH_SPECIFIC_COLLECTION".equals(query.getTypeOfItem())
                || "MOVIES_WITH_SPECIFIC_TIMELINE".equals(query.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_PLAYLIST".equals(query.getTypeOfItem())
                || "PICTURES_WITH_SPECIFIC_ALBUM".equals(query.getTypeOfItem()) || "PICTURES_WITH_SPECIFIC_TIMELINE".equals(query.getTypeOfItem())
                || "PICTURE_ITEM_FROM_PLAYLIST".equals(query.getTypeOfItem())) {

            // A specific playlist or collection is identified by the DTO's collection name and is
            // always read from the first page, whatever the start item.
            playlistDefinitionParameters.setSpecificPlaylistUID(query.getCollectionName());
            playlistDefinitionParameters.setCount(count);
            playlistDefinitionParameters.setStart(1);
        } else if ("SONG_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(query.getTypeOfItem())
                || "PICTURE_WITH_SPECIFIC_ALBUM_SELECTED".equals(query.getTypeOfItem())
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(query.getTypeOfItem())) {

            // The selected-item types fill the same fields as the branch above.
            playlistDefinitionParameters.setSpecificPlaylistUID(query.getCollectionName());
            playlistDefinitionParameters.setCount(count);
            playlistDefinitionParameters.setStart(1);
        } else {
            //Default playlist request
            int startPage = ceilDivide(query.getStartItem(), count);
            // Only the default request pages by start item. Its type is the resolveFieldName
            // field, e.g. music for PLAYLISTS, or the summary or capture-date field for
            // MONTH_TIMELINE_IMAGES; an unmatched type gives the empty string.
            playlistDefinitionParameters.setCount(count);
            playlistDefinitionParameters.setStart(startPage);
            playlistDefinitionParameters.setType(
                    resolveFieldName(query.getTypeOfItem(), query.getSummaryField()));
        }
        // Sort is applied in every branch.
        playlistDefinitionParameters.setSort(query.getSorting());

        return playlistDefinitionParameters;
    }

    @Override
    public final FolderDetailQueryParameters toFolderPageQueryParameters(ListQueryDto query) {
        // Builds a folder listing request with the same paging and encoded path branch as
        // toFolderDetailQueryParameters, but without a search clause or share fields. A
        // ShareResourcesQueryDto therefore contributes only its repo name, type and sort here.
        int count = pageCountHelper.resolvePageCount(query);
        FolderDetailQueryParameters folderQueryParameter = new FolderDetailQueryParameters();
        folderQueryParameter.setRepoName(query.getRepoName());
        folderQueryParameter.setTypeOfItem(query.getTypeOfItem());

        int startPage = ceilDivide(query.getStartItem(), count);

        folderQueryParameter.setSort(query.getSorting());

        if (query instanceof PathListQueryDto) {
            PathListQueryDto pathFileDetailQuery = (PathListQueryDto) query;
            List<Path> branches = new ArrayList<Path>();
            Path branch = new Path(converter.encode(pathFileDetailQuery.getPath()));
            branches.add(branch);
            folderQueryParameter.setListOfBranches(branches);
        }

        folderQueryParameter.setCount(count);
        folderQueryParameter.setPage(startPage);
        return folderQueryParameter;
    }
}
