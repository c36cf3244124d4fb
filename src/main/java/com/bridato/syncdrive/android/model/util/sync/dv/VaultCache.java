/*
 * Answers file, folder, search and summary requests from a local content-provider table of vault
 * items, returning the same result types as the datalayer API. Queries arrive as a text search
 * string, and its field:value tokens are parsed into SQL selection clauses. Repeated tokens for
 * one field are ORed, and the field groups are ANDed together. readFileNode turns every row into a
 * FileNode or FolderNode, running an extra aggregate query over all descendants to give a folder
 * its size and permissions. search serves searchFolder, searchDocuments and the folder listings,
 * while summarize groups items by one column or by month; permission columns hold enum ordinals,
 * and when rows are combined the highest ordinal wins.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import android.content.ContentResolver;
import android.database.Cursor;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.SummaryResult;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.SearchQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.query.SearchQueryItem;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.RepositoryItem;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.SearchResult;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.SummaryResultHolder;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.gui.description.dto.ContentPermission;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultContract;

import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Keeps no mutable state beyond its injected collaborators, so each public call stands alone and
 * builds its own selection lists.
 */
public class VaultCache implements SystemAttributeKeys {
    /**
     * Projection for every item query that readFileNode reads. readFileNode reads columns by
     * position: index 0 is file, 19 is size, and 20 and 21 are the permission ordinals. Reordering
     * or inserting entries here must be matched there.
     */
    private static final String[] columns = new String[]{"file", "parentPath",
            "name", "extension", "repository", "contentToken",
            "checksum", "mimeType", "versionCreated", "timelineDate",
            "favorite", "width", "height", "album", "artist",
            "title", "track", "genre", "duration",
            "size", "contentPermissions", "contentPermissionsDetail"};

    private final Log log;
    private final ContentResolver contentResolver;
    private final Converter converter;
    /**
     * Contract whose content URI points at the repository table; only listRepositories queries it.
     */
    private final VaultContract.Repository resourceReqType;
    /**
     * Contract for the item table that every other query in this class goes to.
     */
    private final VaultContract.File contract;
    /**
     * Supplies a Calendar for each month-boundary computation in addDateRangeFilter and summarize,
     * fetched at each use rather than stored.
     */
    private final Provider<Calendar> calendarProvider;

    @Inject
    public VaultCache(Log log, ContentResolver contentResolver, Converter converter,
            VaultContract.Repository resourceReqType, VaultContract.File contract,
            Provider<Calendar> calendarProvider){
        this.log = log;
        this.contentResolver = contentResolver;
        this.converter = converter;
        this.resourceReqType = resourceReqType;
        this.contract = contract;
        this.calendarProvider = calendarProvider;
    }


    /**
     * A provider query may return a null cursor, so every finally block closes through this null
     * check.
     */
    private static void closeCursor(Cursor cursor) {
        if (cursor != null) cursor.close();
    }

    /**
     * Builds one node from the current cursor row, which must come from a query using columns; the
     * file column being 1 selects FileNode, and any other value selects FolderNode. Each folder
     * row triggers one extra aggregate query, so a page of many folders costs one query per
     * folder. Optional columns are set only when non-null, leaving the node's defaults otherwise.
     */
    private FileNode readFileNode(Cursor cursor){
        boolean isFile = cursor.getInt(0) == 1;
        FileNode node;
        if (isFile) {
            node = new FileNode();
        } else {
            node = new FolderNode();
        }
        String parentPath = cursor.getString(1);
        node.setParentPath(new Path(parentPath));
        String name = cursor.getString(2);
        node.setName(name);
        node.setExtension(cursor.getString(3));
        String repository = cursor.getString(4);
        node.setRepository(repository);

        long size;
        String perm = null;
        String permDetail = null;
        // Files take size and permission ordinals straight from their row; an ordinal indexes the
        // enum's values(), so it must lie within that enum's range.
        if (isFile){
            size = cursor.getLong(19);
            if (!cursor.isNull(20))
                perm = ContentPermission.Permission.values()[cursor.getInt(20)].name();
            if (!cursor.isNull(21))
                permDetail = ContentPermission.Detail.values()[cursor.getInt(21)].name();
        }else {
            // A folder's size and permissions are aggregated from everything below it
            if (!parentPath.endsWith("/")) parentPath += "/";
            String path = parentPath + name;
            Cursor child = null;
            try {
                child = contentResolver.query(contract.getContentUri(),
                        new String[]{"SUM(size)", "MAX(contentPermissions)", "MAX(contentPermissionsDetail)"},
                        "(parentPath=? OR parentPath GLOB ?) AND repository=?",
                        new String[]{path, path + "/*", repository},
                        null);
                if (child != null && child.moveToFirst()){
                    // Adds a fixed 1024 to the descendants' total: descendants summing to 3000
                    // give 4024. When the query returns no row at all, the size is 0.
                    size = child.getLong(0) + 1024L;
                    log.debug("VaultCache", "Folder size = %d", size);
                    // MAX over ordinals picks the highest permission among descendants; a NULL
                    // result leaves the folder's permission unset.
                    if (!child.isNull(1))
                        perm = ContentPermission.Permission.values()[child.getInt(1)].name();
                    if (!child.isNull(2))
                        permDetail = ContentPermission.Detail.values()[child.getInt(2)].name();
                    log.debug("VaultCache", "Folder permissions: %s, %s", perm, permDetail);
                }else
                    size = 0;
            }finally {
                closeCursor(child);
            }
        }
        node.setSize(size);
        node.setContentPermission(perm);
        node.setContentPermissionDetail(permDetail);
        String v;
        // v holds each string column so it is read once, and a null value keeps the node's
        // default.
        if((v = cursor.getString(5)) != null) node.setContentToken(v);
        if((v = cursor.getString(6)) != null) node.setChecksum(v);
        if((v = cursor.getString(7)) != null) node.setMimeType(v);
        if(!cursor.isNull(8)) node.setVersionCreated(new Date(cursor.getLong(8)));
        if(!cursor.isNull(9)) node.setTimelineDate(new Date(cursor.getLong(9)));
        if(!cursor.isNull(10)) node.setFavorite(cursor.getInt(10) == 1);
        if(!cursor.isNull(11)) node.setWidth(cursor.getString(11));
        if(!cursor.isNull(12)) node.setHeight(cursor.getString(12));
        if((v = cursor.getString(13)) != null) node.setAlbum(v);
        if((v = cursor.getString(14)) != null) node.setArtist(v);
        if((v = cursor.getString(15)) != null) node.setMediaTitle(v);
        if(!cursor.isNull(16)) node.setTrack(cursor.getString(16));
        if((v = cursor.getString(17)) != null) node.setGenre(v);
        if(!cursor.isNull(18)) node.setDuration(cursor.getString(18));

        return node;
    }

    /**
     * Looks up one item by repository, parent path and name, returning null when no row matches.
     * The path is normalized and split first; an empty parent becomes "/" so a top-level item is
     * looked up under the root.
     */
    public final FileNode getFile(String repository, Path path) {
        log.debug("VaultCache", "Get file: %s:%s", repository, path);

        String p = converter.normalizePath(path.getPath());
        String parent = Path.retrieveParentFromPath(p);
        if (parent.length() == 0){
            parent = "/";
        }
        String name = Path.retrieveFileNameFromPath(p);
        Cursor cursor = null;
        try{
            cursor = contentResolver.query(contract.getContentUri(), columns,
                            "repository=? and parentPath=? and name=?",
                            new String[]{repository, parent, name},
                            null);
            // Only the first matching row is read, and the finally block closes the cursor even
            // after the return.
            if(cursor != null && cursor.moveToFirst()) {
                return readFileNode(cursor);
            }else {
                return null;
            }
        }finally {
            closeCursor(cursor);
        }
    }

    /**
     * Delegates to search with no repository restriction.
     */
    public final SearchResult searchFolder(FolderDetailQueryParameters params){
        return search(null, params);
    }

    /**
     * Builds SQLite's "offset,count" limit from a 1-based page: page 3 with count 20 gives
     * "40,20", which skips 40 rows and returns 20. If either argument is null, the result is null.
     * summarize passes its start value in the page position.
     */
    private static String toLimitClause(Integer page, Integer count){
        if (page == null || count == null) {
            return null;
        }
        return (page - 1) * count + "," + count;
    }

    /**
     * Behaves exactly like search and only adds the repository name to the debug log.
     */
    public final SearchResult searchDocuments(ItemRepositoryQuery query, FolderDetailQueryParameters params){
        log.debug("VaultCache", "Document search: %s, %s", query !=null? query.getRepoName() : "null",
                params);
        return search(query, params);
    }

    /**
     * Decodes the search string once, then each filter helper scans it for its own tokens and
     * appends a clause plus positional arguments. This keeps selectionArgs in the same order as
     * the ? markers in the joined selection. The page query and the COUNT query share that
     * selection, so totalCount covers every match while files holds one page. The interrupt flag
     * is checked before each query and between rows, so an interrupted call returns whatever was
     * gathered, possibly no files and no total.
     */
    public final SearchResult search(ItemRepositoryQuery query, FolderDetailQueryParameters params){
        long startTime = System.currentTimeMillis();
        SearchResult res = new SearchResult();
        ArrayList<FileNode> result = new ArrayList<>();
        String search = params.getSearchQuery().getQuery();
        // Turns %XX escapes and plus signs into characters; appendFieldClause decodes each
        // extracted value again.
        search = URLDecoder.decode(search);

        ArrayList<String> selections = new ArrayList<>();
        ArrayList<String> selectionArgs = new ArrayList<>();

        addContentTypeFilter(search, selections, selectionArgs);
        addDateRangeFilter(search, selections, selectionArgs, "timelineDate:[", "timelineDate");
        addDateRangeFilter(search, selections, selectionArgs, "versionCreated:[", "versionCreated");
        // album values get an extra converter.decodeUrl pass before URL decoding, while file and
        // favorite are boolean tokens bound as 1 or 0.
        addFieldFilters(search, "genre", selections, selectionArgs, false, false);
        addFieldFilters(search, "album", selections, selectionArgs, false, true);
        addFieldFilters(search, "artist", selections, selectionArgs, false, false);
        addFieldFilters(search, "parentPath", selections, selectionArgs, false, false);
        addFieldFilters(search, "file", selections, selectionArgs, true, false);
        addFieldFilters(search, "favorite", selections, selectionArgs, true, false);

        // A null query, or one without a repository name, searches across all repositories.
        if(query !=null && query.getRepoName() != null){
            selections.add("repository=?");
            selectionArgs.add(query.getRepoName());
        }

        // Only a search string that begins with file:true adds this mediaType restriction with
        // value 4; a file:true token later in the string gets only the file=1 clause.
        if (search.startsWith("file:true")){
            selections.add("mediaType=?");
            selectionArgs.add(String.valueOf(4));
        }
        // An empty selection list joins to an empty string, which selects every row.
        String selection = joinClauses(selections);

        String limit = toLimitClause(params.getPage(), params.getCount());
        String sortKey = buildOrderBy(params);

        // isInterrupted reads the flag without clearing it, so a caller can cancel a long search
        // and the later checks still see it.
        if (!Thread.currentThread().isInterrupted()) {
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(contract.getContentUri(), columns, selection,
                        selectionArgs.toArray(new String[selectionArgs.size()]), sortKey + " LIMIT " + limit);
                log.debug("VaultCache", "search, after query 1, took: %dms", System.currentTimeMillis() - startTime);
                if (cursor != null) {
                    // Stops reading early when interrupted, which leaves a partial page in result.
                    while (cursor.moveToNext() && !Thread.currentThread().isInterrupted()){
                        result.add(readFileNode(cursor));
                    }
                }
            }finally {
                closeCursor(cursor);
            }
            // Runs after the SQL ordering because readFileNode computes folder sizes instead of
            // reading the size column; it reorders only the rows already in this page.
            sortNodes(result, params.getSort());
            res.setFiles(result);

            if (!Thread.currentThread().isInterrupted()) {
                Cursor count = null;
                try{
                    // Counts the same selection with the same arguments and no limit, giving the
                    // total the caller needs to page.
                    count = contentResolver.query(contract.getContentUri(), new String[]{"COUNT(*)"}, selection,
                            selectionArgs.toArray(new String[selectionArgs.size()]), null);
                    if (count != null && count.moveToFirst()){
                        res.setTotalCount(count.getInt(0));
                    }
                }finally {
                    closeCursor(count);
                }
            }
        }
        log.debug("VaultCache", "Search, took: %dms: %s, %s,", System.currentTimeMillis() - startTime, query, params);
        return res;
    }

    /**
     * Compares nodes by a derived key in which every file is 0 and every folder is negative, so
     * folders always come before files. Collections.sort is stable, so files keep their SQL order
     * among themselves.
     */
    private static class FileNodeSizeComparator implements Comparator {
        public enum Ordering {
            ASC,
            DESC
        }

        private final Ordering ordering;

        public FileNodeSizeComparator(Ordering ordering) {
            this.ordering = ordering;
        }

        @Override
        public int compare(Object o1, Object o2) {
            FileNode n1 = (FileNode) o1;
            FileNode n2 = (FileNode) o2;
            return sortKey(n1).compareTo(sortKey(n2));
        }

        // Only folders are ordered by size; files all share the same key
        private Long sortKey(FileNode n) {
            Long sz;
            if (!(n instanceof FolderNode)) {
                sz = 0L;
            } else {
                // ASC shifts sizes into the negative range: folders of 2048 and 5120 give
                // MIN_VALUE+2048 < MIN_VALUE+5120 < 0, smallest first. DESC negates: -5120 < -2048
                // < 0, largest first. Under DESC a folder of size 0 gets key 0 and ties with the
                // files.
                switch (ordering) {
                    case ASC:
                        sz = n.getSize() + Long.MIN_VALUE;
                        break;
                    case DESC:
                        sz = -n.getSize();
                        break;
                    default:
                        sz = n.getSize();
                        break;
                }
            }
            return sz;
        }
    }

    /**
     * Finds the first size entry among the comma-separated sort fields and takes the direction at
     * the same position; the SQL ORDER BY handles all other fields. For example, field "name,size"
     * with type "asc,desc" picks DESC. A direction other than asc or desc leaves the list unsorted
     * here.
     */
    private static void sortNodes(ArrayList<FileNode> res, SortInfoDto sort){
        if (sort == null) {
            return;
        }
        String[] fields = sort.getField().split(",");
        String[] types = sort.getSortType().split(",");
        FileNodeSizeComparator.Ordering ordering = null;
        for (int i = 0; i < fields.length; i++) {
            if("size".compareToIgnoreCase(fields[i]) == 0){
                if("asc".compareToIgnoreCase(types[i]) == 0) {
                    ordering = FileNodeSizeComparator.Ordering.ASC;
                }else if("desc".compareToIgnoreCase(types[i]) == 0){
                    ordering = FileNodeSizeComparator.Ordering.DESC;
                }
                break;
            }
        }
        if (ordering != null){
            Collections.sort(res, new FileNodeSizeComparator(ordering));
        }
    }

    /**
     * Pairs each comma-separated field with the direction at the same index, so types must have at
     * least as many entries as fields. For example, "name,size" with "asc,desc" gives "name
     * COLLATE NOCASE asc, size COLLATE NOCASE desc". Returns null when there is no sort, and
     * rejects any non-empty query type.
     */
    private static String buildOrderBy(FolderDetailQueryParameters params){
        String sortKey = null;
        SortInfoDto sort = params.getSort();
        if(sort != null){
            String[] fields = sort.getField().split(",");
            String[] types = sort.getSortType().split(",");
            StringBuilder order = new StringBuilder();
            for(int i = 0; i < fields.length; i++){
                if (i > 0) order.append(", ");
                order.append(fields[i]).append(" COLLATE NOCASE ").append(types[i]);
            }
            sortKey = order.toString();
            if (!TextUtils.isEmpty(params.getSort().getQueryType())){
                throw new UnsupportedOperationException("Unsupported query type: " +
                        params.getSort().getQueryType());
            }
        }
        // A lone descending timeline sort is replaced so items with equal timelineDate fall back
        // to versionCreated, newest first.
        if ("timelineDate COLLATE NOCASE desc".equals(sortKey)){
            sortKey = "timelineDate desc, versionCreated desc";
        }
        return sortKey;
    }

    /**
     * Collects every field:value token for one field into an OR group, so genre:Rock genre:Jazz
     * gives (genre=? OR genre=?). The group is added only when at least one token was found.
     */
    private void addFieldFilters(String search, String field, List<String> selections,
                                 List<String> selectionArgs, boolean exact, boolean unescape){
        int index = 0;
        StringBuilder selection = new StringBuilder();
        do {
            index = appendFieldClause(search, field, selection, selectionArgs, exact, unescape, index);
        }while(index != -1);
        String clause = selection.toString();
        if (clause.length() > 0){
            clause = "("+clause+")";
            selections.add(clause);
        }
    }

    /**
     * Finds the next field: token at or after index, appends one field=? clause with its argument,
     * and returns the position just after the match start, or -1 when no token remains. The value
     * runs from just after the colon through the next double quote, else through the next space,
     * else to the end. For parentPath:"/Music" the raw value is "/Music" with its quotes, which
     * decoding, trimming and stripQuotes reduce to /Music.
     */
    private int appendFieldClause(String search, String field,
                                  StringBuilder selection, List<String> selectionArgs,
                                  boolean exact, boolean unescape, int index){
        index = search.indexOf(field+":", index);
        if(index != -1){
            int start = index + field.length() + 1;
            String value;
            // Searching from start + 1 skips an opening quote at start, so a quoted value ends at
            // its closing quote, spaces included.
            int endIndex = search.indexOf("\"", start + 1);
            if (endIndex != -1){
                value = search.substring(start, endIndex + 1);
            }else{
                endIndex = search.indexOf(" ", start + 1);
                if (endIndex != -1){
                    value = search.substring(start, endIndex + 1);
                }else {
                    value = search.substring(start);
                }
            }
            if (!TextUtils.isEmpty(value)) {
                if (unescape) {
                    value = converter.decodeUrl(value);
                }
                // A malformed escape makes this second decode throw. Fields without unescape let
                // it propagate, while album values, already decoded once, keep the first result.
                try {
                    value = URLDecoder.decode(value);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    if (!unescape) {
                        throw e;
                    }
                    log.debug("VaultCache", "Ignoring exception in second decoding phase");
                }

                value = unescapeSpaces(value);
                value = value.trim();
                value = stripQuotes(value);
            }

            if (selection.length() != 0){
                selection.append(" OR ");
            }
            selection.append(field + "=?");

            // Boolean tokens bind "1" for true in any letter case and "0" for anything else.
            if (exact) {
                selectionArgs.add(Boolean.parseBoolean(value) ? "1" : "0");
            }else {
                selectionArgs.add(value);
            }

            // Moving one past the match start lets the next scan find a later token of the same
            // field.
            index++;
        }
        return index;
    }

    private String addContentTypeFilter(String search, List<String> selections,
                                       List<String> selectionArgs) {
        String contentType = null;
        int index = search.indexOf("contentType:");
        if(index != -1){
            // 11 plus 1 is the length of "contentType:", so index lands on the first character of
            // the value.
            final int prefixLen = 11;
            index += prefixLen + 1;
            // The substring keeps the asterisk itself, so the value stays usable as a GLOB
            // pattern.
            int endIndex = search.indexOf("*",index);
            contentType = search.substring(index, endIndex + 1);
            contentType = URLDecoder.decode(contentType);
            contentType = unescapeSpaces(contentType);
            contentType = contentType.trim();
            contentType = stripQuotes(contentType);

            int mediaType = 0;
            if (contentType.startsWith("image/*")) {
                mediaType = 1;
            } else if (contentType.startsWith("video/*")) {
                mediaType = 3;
            } else if (contentType.startsWith("audio/*")) {
                mediaType = 2;
            }

            if (mediaType != 0) {
                selections.add("mediaType=?");
                selectionArgs.add(String.valueOf(mediaType));
            }
        }
        return contentType;
    }

    /**
     * Replaces each backslash followed by a space with a space: Rock\ Pop becomes Rock Pop.
     */
    private static String unescapeSpaces(String s){
        return s.replaceAll("\\\\ ", " ");
    }
    /**
     * Turns each occurrence of pattern, such as timelineDate:[15/03/2021 ...], into a one-month
     * window starting at its date. Only the text before the first space is used; backslashes are
     * dropped, and the rest is read as day/month/year. 15/03/2021 gives field >= local midnight of
     * 15 March 2021 and field < 15 April 2021, both in epoch milliseconds. Years before 1970 match
     * every negative value instead, and several occurrences are ORed.
     */
    private void addDateRangeFilter(String search,
                                    List<String> selections,
                                    List<String> selectionArgs, String pattern, String field) {
        int index  = 0;
        StringBuilder selection = new StringBuilder();
        do {
            index = search.indexOf(pattern, index);
            if(index != -1) {
                int endIndex = search.indexOf("]", index + pattern.length());
                String range = search.substring(index + pattern.length(), endIndex);
                range = URLDecoder.decode(range);
                // Advances past this range so the next indexOf finds a later occurrence.
                index = index + pattern.length() + range.length();
                log.debug("VaultCache", "range = %s", range);
                String from = range.split(" ")[0];
                from = from.replaceAll("\\\\", "");
                log.debug("VaultCache", "from = %s", from);

                String[] split = from.split("/");
                String year = split[2];
                String month = split[1];
                String day = split[0];
                if (selection.length() != 0) {
                    selection.append(" OR ");
                }
                if (Integer.parseInt(year) < 1970){
                    selection.append("(").append(field).append(" < 0)");
                } else {
                    // This Date constructor takes years since 1900 and a zero-based month and uses
                    // the default time zone.
                    Date start = new Date(Integer.parseInt(year) - 1900, Integer.parseInt(month) - 1 /* base zero */, Integer.parseInt(day));
                    Calendar cal = calendarProvider.get();
                    cal.setTime(start);
                    // Adding one calendar month keeps the day of month, so the window ends on the
                    // same day of the next month.
                    cal.add(Calendar.MONTH, 1);
                    Date end = cal.getTime();
                    selection.append("(").append(field).append(" >= ?)").append(" AND ");
                    selectionArgs.add(String.valueOf(start.getTime()));
                    selection.append(field).append(" < ?");
                    selectionArgs.add(String.valueOf(end.getTime()));
                }
            }
        }while(index != -1);
        String clause = selection.toString();
        if (clause.length() > 0){
            clause = "("+clause+")";
            selections.add(clause);
        }
    }

    /**
     * Removes one enclosing pair of double quotes; any other value is returned unchanged.
     */
    private static String stripQuotes(String value) {
        if (value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1,value.length() - 1);
        }else {
            return value;
        }
    }

    /**
     * ANDs the clause groups in list order, and an empty list gives an empty string.
     */
    private static String joinClauses(ArrayList<String> selections) {
        StringBuilder selection = new StringBuilder();
        boolean first = true;
        for (String part:selections){
            if (!first) {
                selection.append(" AND ");
            }
            first = false;
            selection.append(part);
        }

        return selection.toString();
    }

    /**
     * Lists the distinct non-null values of params.getField(), or its distinct local months for
     * timelineDate and versionCreated, under the content type, genre, artist, album, file and
     * repository filters. For each value it runs two more queries: one for the count and highest
     * permission ordinals, and one for a single contentToken. Those follow-up queries filter only
     * by mimeType GLOB and the value or month, not by the other filters. totalCount counts the
     * distinct values under the full selection so callers can page.
     */
    public final SummaryResultHolder summarize(ItemRepositoryQuery repo, SearchQueryParameters params){
        log.debug("VaultCache", "summary: %s, %s", repo != null? repo.getRepoName() : "null", params);

        SummaryResultHolder list = new SummaryResultHolder();
        ArrayList<SummaryResult> result = new ArrayList<>();

        ArrayList<String> selections = new ArrayList<>();
        ArrayList<String> selectionArgs = new ArrayList<>();

        String search = params.getQuery();
        String contentType = addContentTypeFilter(search, selections, selectionArgs);
        addFieldFilters(search, "genre", selections, selectionArgs, false, false);
        addFieldFilters(search, "artist", selections, selectionArgs, false, false);
        addFieldFilters(search, "album", selections, selectionArgs, false, false);
        addFieldFilters(search, "file", selections, selectionArgs, true, false);

        if(repo != null && repo.getRepoName() != null){
            selections.add("repository=?");
            selectionArgs.add(repo.getRepoName());
        }

        // getStart fills the 1-based page position here, as page does in search.
        String offset = toLimitClause(params.getStart(), params.getCount());
        String sortOrder = null;
        // Only sorting by name is accepted, and name is the alias given to the grouped column in
        // the query below.
        if (params.getSort() != null) {
            if (!"name".equals(params.getSort().getField())) {
                throw new UnsupportedOperationException("Unsupported sort field: " +
                        params.getSort().getField());
            }
            sortOrder = params.getSort().getField() + " COLLATE NOCASE";
            // For date fields an asc request is inverted: the order becomes name COLLATE NOCASE
            // desc, so newer YYYY-MM groups come first. A desc request is kept as given.
            if(
                (!params.getField().equals("timelineDate")) &&
                        (!params.getField().equals("versionCreated"))
            ) {
                sortOrder += " " + params.getSort().getSortType();
            }else if ("asc".equals(params.getSort().getSortType())){
                sortOrder += " desc";
            }else{
                sortOrder += " " + params.getSort().getSortType();
            }
            if (!TextUtils.isEmpty(params.getSort().getQueryType())){
                throw new UnsupportedOperationException("Unsupported query type: " +
                        params.getSort().getQueryType());
            }
        }
        // Excludes rows without the grouped value so no null group appears; the same selection is
        // reused for the total count.
        selections.add(params.getField() + " IS NOT NULL");
        String selection = joinClauses(selections);
        Cursor cursor = null;
        try{
            // Timestamps are stored in milliseconds, so the month query divides by 1000 before
            // strftime turns them into local YYYY-MM keys.
            if ((!params.getField().equals("timelineDate")) &&
                    (!params.getField().equals("versionCreated"))){
                cursor = contentResolver.query(contract.getContentUri(),
                        new String[]{"DISTINCT " + params.getField() + " as name"}, selection,
                        selectionArgs.toArray(new String[selectionArgs.size()]),
                        sortOrder + " LIMIT " + offset);
            }else {
                // Date fields are grouped by month
                cursor = contentResolver.query(contract.getContentUri(),
                        new String[]{"DISTINCT strftime('%Y-%m', " +
                                params.getField() + "/1000, 'unixepoch', 'localtime') as name"}, selection,
                        selectionArgs.toArray(new String[selectionArgs.size()]),
                        sortOrder + " LIMIT " + offset);
            }
            if(cursor != null){
                while (cursor.moveToNext()) {
                    SummaryResult r = new SummaryResult();
                    String name = cursor.getString(0);
                    log.debug("VaultCache", "Name: %s", name);
                    if(name != null) {

                        String pathFilter = params.getField();
                        Date day = null;
                        Date end = null;
                        if (pathFilter.equals("timelineDate") ||
                                pathFilter.equals("versionCreated")){
                            // Parses the key around its last hyphen, so 2021-03 gives day = 1
                            // March 2021 local midnight and end = 1 April 2021.
                            int year = Integer.parseInt(name.substring(0, name.lastIndexOf("-")));
                            int month = Integer.parseInt(name.substring(name.lastIndexOf("-") + 1));
                            day = new Date(year - 1900, month - 1, 1);
                            DateFormat format = new SimpleDateFormat("dd/MM/yyyy hh:mm aa", Locale.US);
                            Calendar cal = calendarProvider.get();
                            cal.setTime(day);
                            cal.add(Calendar.MONTH, 1);
                            end = cal.getTime();
                            // The value is the month's first day formatted in US locale, for
                            // example 01/03/2021 12:00 AM.
                            r.setValue(format.format(day));
                        }else {
                            r.setValue(name);
                        }
                        Cursor itemCnt = null;
                        log.debug("VaultCache", "value: %s", r.getValue());
                        try{
                            if ((!pathFilter.equals("timelineDate")) &&
                                    (!pathFilter.equals("versionCreated"))){
                                // The grouped column name is concatenated into the SQL, while the
                                // value and content type are bound as arguments.
                                itemCnt = contentResolver.query(contract.getContentUri(),
                                        new String[]{"COUNT(*)",
                                                "MAX(contentPermissions)",
                                                "MAX(contentPermissionsDetail)"},
                                        "mimeType GLOB ? AND "+pathFilter+"=?",
                                        new String[]{contentType, name}, null);
                            }else {
                                // A month before the epoch, such as 1969-12, starts at a negative
                                // time. It then counts every negative timestamp in one bucket
                                // instead of that month alone.
                                if(day.getTime() < 0L){
                                    itemCnt = contentResolver.query(contract.getContentUri(),
                                            new String[]{"COUNT(*)",
                                                    "MAX(contentPermissions)",
                                                    "MAX(contentPermissionsDetail)"},
                                            "mimeType GLOB ? AND "+pathFilter + " < 0",
                                            new String[]{contentType}, null);
                                }else {
                                    itemCnt = contentResolver.query(contract.getContentUri(),
                                            new String[]{"COUNT(*)",
                                                    "MAX(contentPermissions)",
                                                    "MAX(contentPermissionsDetail)"},
                                            "mimeType GLOB ? AND " + pathFilter + " >= ? AND " + pathFilter + " < ?",
                                            new String[]{contentType, String.valueOf(day.getTime()), String.valueOf(end.getTime())}, null);
                                }
                            }
                            // Maps permission ordinals to enum names the same way readFileNode
                            // does.
                            if (itemCnt != null && itemCnt.moveToFirst()) {
                                r.setCount(itemCnt.getInt(0));
                                if(!itemCnt.isNull(1))
                                    r.setContentPermission(ContentPermission.Permission.values()[itemCnt.getInt(1)].name());
                                if(!itemCnt.isNull(2))
                                    r.setContentPermissionDetail(ContentPermission.Detail.values()[itemCnt.getInt(2)].name());
                            }
                        }finally {
                            closeCursor(itemCnt);
                        }
                        Cursor token = null;
                        try {
                            if ((!pathFilter.equals("timelineDate")) &&
                                    (!pathFilter.equals("versionCreated"))) {
                                // Ordering by the grouped field and limiting to one row returns a
                                // single token. Within a value group every row ties on that field,
                                // so the database decides which item is returned.
                                token = contentResolver.query(contract.getContentUri(),
                                        new String[]{"contentToken"},
                                        "mimeType GLOB ? AND " + pathFilter + "=?",
                                        new String[]{contentType, name}, pathFilter + " ASC LIMIT 1");
                            } else {
                                if (day.getTime() < 0L) {
                                    token = contentResolver.query(contract.getContentUri(),
                                            new String[]{"contentToken"},
                                            "mimeType GLOB ? AND " + pathFilter + " < 0",
                                            new String[]{contentType}, pathFilter + " ASC LIMIT 1");
                                } else {
                                    token = contentResolver.query(contract.getContentUri(),
                                            new String[]{"contentToken"},
                                            "mimeType GLOB ? AND " + pathFilter + " >= ? AND " + pathFilter + " < ?",
                                            new String[]{contentType, String.valueOf(day.getTime()), String.valueOf(end.getTime())}, pathFilter + " ASC LIMIT 1");
                                }
                            }
                            if (token != null && token.moveToFirst()) {
                                r.setContentToken(token.getString(0));
                            }
                        }finally{
                            closeCursor(token);
                        }
                        result.add(r);
                    }
                }
            }
        }finally {
            closeCursor(cursor);
        }
        list.setSummaryResults(result);
        Cursor countCursor = null;
        try{
            if((!params.getField().equals("timelineDate")) &&
                    (!params.getField().equals("versionCreated"))){
                // Uses the grouping query's selection and arguments without a limit, so the total
                // counts every distinct value or month.
                countCursor = contentResolver.query(contract.getContentUri(),
                        new String[]{"COUNT(DISTINCT " + params.getField() + ")"}, selection,
                        selectionArgs.toArray(new String[selectionArgs.size()]), null);
            }else {
                countCursor = contentResolver.query(contract.getContentUri(),
                        new String[]{"COUNT(DISTINCT strftime('%Y-%m', " +
                                params.getField() + "/1000, 'unixepoch', 'localtime'))"}, selection,
                        selectionArgs.toArray(new String[selectionArgs.size()]), null);
            }
            if(countCursor != null && countCursor.moveToFirst()){
                list.setTotalCount(countCursor.getInt(0));
            }
        }finally {
            closeCursor(countCursor);
        }
        return list;
    }

    /**
     * getFolder and getFolderEx differ only in their log text; both return getFolderInternal's
     * result.
     */
    public final FolderNode getFolder(ItemRepositoryQuery repo, FolderDetailQueryParameters params){
        log.debug("VaultCache", "getFolder: %s, %s", repo != null? repo.getRepoName() : "null", params);
        return getFolderInternal(repo, params);
    }


    public final FolderNode getFolderEx(ItemRepositoryQuery repo, FolderDetailQueryParameters params){
        log.debug("VaultCache", "getFolderEx: %s, %s", repo != null? repo.getRepoName() : "null", params);
        return getFolderInternal(repo, params);
    }

    /**
     * Lists one folder's direct children by running search with an exact parentPath token, then
     * splits the page into subfolders and files. Exactly one branch is accepted, and params must
     * carry a sort. The returned node gets only its parent, name, lists and item count; its own
     * size and permissions are not computed.
     */
    private FolderNode getFolderInternal(ItemRepositoryQuery repo, FolderDetailQueryParameters params){
        log.debug("VaultCache", "getFolderInternal: %s, %s", repo != null? repo.getRepoName() : "null", params);
        if (params.getListOfBranches().size() != 1){
            throw new UnsupportedOperationException("Only one path supported");
        }
        Path path = params.getListOfBranches().get(0);
        String p = converter.normalizePath(path.getPath());
        // Drops a trailing slash except on the root, so /Music/ and /Music both list rows whose
        // parentPath is /Music.
        if(!p.equals("/") && p.endsWith("/")){
            p = p.substring(0, p.length() - 1);
        }
        String parent = Path.retrieveParentFromPath(p);
        if (parent.length() == 0){
            parent = "/";
        }
        String name = Path.retrieveFileNameFromPath(p);
        FolderNode node = new FolderNode();
        node.setParentPath(new Path(parent));
        node.setName(name);
        node.setFiles(new ArrayList<FileNode>());
        node.setSubFolders(new ArrayList<FolderNode>());

        FolderDetailQueryParameters pars = new FolderDetailQueryParameters();
        // A sort field containing type is rewritten to use file, the column that tells files from
        // folders. This changes the caller's sort object too, since pars is given that same
        // object.
        if (params.getSort().getField().contains("type")){
            params.getSort().setField(params.getSort().getField().replace("type", "file"));
        }
        pars.setSort(params.getSort());
        pars.setPage(params.getPage());
        pars.setCount(params.getCount());
        // Quoting the path makes appendFieldClause take it whole, spaces included, and equality on
        // parentPath selects only direct children.
        SearchQueryItem query = new SearchQueryItem("parentPath:\"" + p + "\"");
        pars.setSearchQuery(query);
        SearchResult result = search(repo, pars);
        for (FileNode n: result.getFiles()) {
            if (n instanceof FolderNode){
                node.getSubFolders().add((FolderNode) n);
            }else {
                node.getFiles().add(n);
            }
        }
        // itemCount is the total of matching children across all pages, not the size of this page.
        node.setItemCount(result.getTotalCount());
        return node;
    }

    /**
     * Reads every repository name from the repository table, in provider order.
     */
    public final ArrayList<RepositoryItem> listRepositories(){
        log.debug("VaultCache", "listRepositories");
        ArrayList<RepositoryItem> repositories = new ArrayList<>();
        Cursor cursor = null;

        try{
            cursor = contentResolver.query(resourceReqType.getContentUri(),
                    new String[]{"name"}, null, null, null);
            if(cursor != null){
                while (cursor.moveToNext()) {
                    RepositoryItem r = new RepositoryItem();
                    r.setName(cursor.getString(0));
                    repositories.add(r);
                }
            }
        }finally {
            closeCursor(cursor);
        }
        return repositories;
    }

    /**
     * Combines the permissions of items named by ids of the form repository:path, split at the
     * first colon, so every id must contain one. The highest ordinal seen in each column wins, and
     * ids with no row or null columns add nothing. Because both values start at 0, an empty list
     * or no matches returns each enum's first constant.
     */
    public final ContentPermission computePermission(List<String> idList) {
        int perm = 0;
        int permDet = 0;
        ContentPermission permission;
        for (String id: idList) {
            Cursor c = null;
            try {
                int index = id.indexOf(':');
                String repository = id.substring(0, index);
                String p = converter.normalizePath(id.substring(index + 1));
                String parent = Path.retrieveParentFromPath(p);
                if (parent.length() == 0){
                    parent = "/";
                }
                String name = Path.retrieveFileNameFromPath(p);
                c = contentResolver.query(contract.getContentUri(),
                        new String[]{"contentPermissions", "contentPermissionsDetail"},
                        "repository=? AND parentPath=? AND name=?",
                        new String[]{repository, parent, name},
                        null);
                if (c != null && c.moveToFirst()){
                    if (!c.isNull(0)){
                        int p1 = c.getInt(0);
                        if (p1 > perm) perm = p1;
                    }
                    if (!c.isNull(1)){
                        int p2 = c.getInt(1);
                        if (p2 > permDet) permDet = p2;
                    }
                }
            }finally {
                closeCursor(c);
            }
        }
        permission = new ContentPermission();
        permission.setPermission(ContentPermission.Permission.values()[perm].name());
        permission.setDetail(ContentPermission.Detail.values()[permDet].name());

        return permission;
    }
}
